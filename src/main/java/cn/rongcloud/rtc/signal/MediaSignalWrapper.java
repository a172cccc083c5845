/*
 * Sends JSON POST requests to the RTC media server and turns the replies into SDP answers, publish
 * lists and error codes, covering the SDP exchange, stream and live subscription, resolution
 * changes, leaving a room or live session, and mixing config. It keeps an ordered list of server
 * addresses, built lazily from a set URL or navigation data and expanded into http and https
 * forms. Sniff results can reorder that list, and a cluster id from a successful reply is put in
 * front of it. getMediaServer picks the first address, and most failing HTTP or parse paths then
 * walk forward through the list by index. Room and live tokens are held here and, when the server
 * rejects them, refreshed once through the IM signal wrapper under the shared retry counter; reset
 * clears tokens and servers so the next call re-reads the configuration.
 */
package cn.rongcloud.rtc.signal;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.DataResult;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.live.LiveSubscribeTools;
import cn.rongcloud.rtc.media.http.HttpClient;
import cn.rongcloud.rtc.media.http.Request;
import cn.rongcloud.rtc.media.http.Response;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.sniffer.SnifferInfo;
import cn.rongcloud.rtc.sniffer.SnifferListener;
import cn.rongcloud.rtc.sniffer.SnifferManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;
import cn.rongcloud.rtc.webrtc.ILocalVideoStreamResource;
import cn.rongcloud.rtc.webrtc.IRemoteVideoStreamResource;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import io.rong.common.RLog;
import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaSignalWrapper {
	private static final String TAG = "MediaSignalWrapper";
	/**
	 * Only used by parseVoIPInfo, which takes it as the media server when it contains "http".
	 */
	private static String RONG_RTC_CONFIG_SERVER_URL = "MESERVER";
	/**
	 * 直呼发起请求SDP
	 */
	private static String EXCHANGE_SDP = "/exchange";
	private static String CHANGERESOLUTION = "/server/resolution/change";
	/**
	 * Static, so a URL set through setMediaServerUrl applies to every instance. When non-empty it
	 * wins over navigation data in both getMediaServer and parseVoIPInfo.
	 */
	private static String RONG_RTC_MEDIA_SERVER_URL = "";
	private static String EXIT = "/exit";
	private String rtcToken;
	private String liveRtcToken;
	/**
	 * Static host chosen by parseVoIPInfo. After solveAddress it holds the first expanded entry of
	 * the list, and onIMConnectChanged sniffs from it.
	 */
	private static String mediaServer;
	/**
	 * Ordered server addresses tried in turn. Index 0 is the first choice and later entries are
	 * backups; null means the list has not been built, or was cleared by reset.
	 */
	private String[] mOrderedMediaServer;
	/**
	 * Read only by the sniff handler, as the first entry to keep after the sniffed hosts are put
	 * in front.
	 */
	private int mediaServerIndex;
	private IMSignalWrapper mImSignal;
	/**
	 * Shared by sendSDPOffer and subscribeLive, so one token refresh in either flow counts against
	 * the other until something resets it to 0.
	 */
	private int retry = 0;
	private static final String HTTP = "http";
	private static final int ENGINE_RTC = 4;
	private static final String PREFIX_HTTP = "http://";
	private static final String PREFIX_HTTPS = "https://";
	private int maxStreamCount;
	/**
	 * Address prefix returned by the server after a successful exchange, already passed through
	 * solveAddress. When non-empty it is the first choice in getMediaServer.
	 */
	private String clusterId;
	private static final String HEAD_CLIENT_SESSION_ID = "Client-Session-Id";
	private static final String HEAD_REQUEST_ID = "Request-Id";
	/**
	 * 直播服务
	 */
	private static final int LIVE_ROOM_TYPE = 2;

	/**
	 * resultCode value that the server sends on success. quit and quitLive compare the same value
	 * as the string "10000".
	 */
	private static final int RESPONSE_OK = 10000;
	private final String SUBSCRIBE_SDP = "/subscribe";
	private final String SUBSCRIBE_LIVE_SDP = "/broadcast/subscribe";
	private final String EXIT_LIVE = "/broadcast/exit";
	private IUpdateUdpObfuscationKeyListener mObfuscationKeyListener;

	public String getLiveRtcToken() {
		return liveRtcToken;
	}

	public String getRtcToken() {
		return rtcToken;
	}

	public void setRtcToken(String token) {
		// The token itself is never logged, only whether it is empty.
		FinLog.i(TAG, "setRtcToken :: " + (TextUtils.isEmpty(token) ? "empty" : "set"));
		this.rtcToken = token;
	}

	/**
	 * Also static, so it affects every instance. It does not rebuild a list that has already been
	 * parsed: getMediaServer returns this URL straight away, before it looks at
	 * mOrderedMediaServer.
	 */
	public void setMediaServerUrl(String serverUrl) {
		RONG_RTC_MEDIA_SERVER_URL = serverUrl;
		FinLog.d(TAG, "setMediaServerUrl as:: " + serverUrl);
	}

	/**
	 * Order of choice: cluster id, then the set URL, then the first non-empty list entry. The list
	 * is parsed lazily on first need, and null is returned only if it is still empty after that.
	 * If every entry is empty the result is "", not null.
	 */
	private String getMediaServer() {
		if (!TextUtils.isEmpty(clusterId)) {
			return clusterId;
		}
		if (!TextUtils.isEmpty(RONG_RTC_MEDIA_SERVER_URL)) {
			return RONG_RTC_MEDIA_SERVER_URL;
		}
		if (mOrderedMediaServer == null || mOrderedMediaServer.length == 0) {
			FinLog.i(TAG, "getMediaServer() return null !");
			parseVoIPInfo();
			if (mOrderedMediaServer == null || mOrderedMediaServer.length == 0) {
				return null;
			}
		}

		String server = "";
		for (int i = 0; i < mOrderedMediaServer.length; i++) {
			if (!TextUtils.isEmpty(mOrderedMediaServer[i])) {
				server = mOrderedMediaServer[i];
				break;
			}
		}

		FinLog.i(TAG, "Valid media server address :" + server);
		return server;
	}

	private boolean isSniffing;
	private long lastSnifferTime = 0L;
	/**
	 * 7,200,000 ms. An int is enough because the value is far below Integer.MAX_VALUE.
	 */
	private final int TWO_HOURS = 2 * 60 * 60 * 1000;

	public MediaSignalWrapper(IMSignalWrapper signal, IUpdateUdpObfuscationKeyListener listener) {
		this.mObfuscationKeyListener = listener;
		this.mImSignal = signal;
	}

	/**
	 * Builds the server list on the first CONNECTED event if it is still null. It then starts a
	 * background sniff of mediaServer only when it is connected, not in a room, has a known host
	 * and has not sniffed in the last two hours.
	 */
	public void onIMConnectChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus status) {
		RLog.i(TAG, "onIMConnectChanged status " + status);
		if (mOrderedMediaServer == null && status == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
			parseVoIPInfo();
		}
		// sniffedRecently is true while less than two hours have passed since the last sniff, so a sniff
		// starts at most once per two hours. lastSnifferTime starts at 0, so the first CONNECTED
		// event qualifies.
		boolean sniffedRecently = (System.currentTimeMillis() - lastSnifferTime) < TWO_HOURS;
		boolean sniff = !sniffedRecently
				&& (status == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED)
				&& !RTCEngineImpl.getInstance().isInRoom()
				&& !TextUtils.isEmpty(mediaServer);
		if (sniff) {
			RLog.i(TAG, "onIMConnectChanged sniff ");
			isSniffing = true;
			// The time is stamped before the sniff completes, so a failed sniff also blocks
			// another one for two hours.
			lastSnifferTime = System.currentTimeMillis();
			SnifferManager.getInstance().snifferServer(mediaServer, new SnifferListener() {
				@Override
				public void onSuccess(SnifferInfo info) {
					RLog.i(TAG, "sniff success() :");
					printOrderedServer("before sniff host add ", mOrderedMediaServer);
					try {
						// Keeps the entries from mediaServerIndex onward and puts the sniffed
						// hosts in front of them. For [a, b, c] with mediaServerIndex 1 and
						// sniffed hosts [x, y], keptCount is 2 and the list becomes [x, y, b, c].
						// Entries before mediaServerIndex are dropped.
						int keptCount = mOrderedMediaServer.length - mediaServerIndex;
						String[] orderedServer = new String[info.getOrderedHosts().size() + keptCount];

						String[] sniffedHosts = info.getOrderedHosts().toArray(new String[0]);
						System.arraycopy(sniffedHosts, 0, orderedServer, 0, sniffedHosts.length);
						System.arraycopy(mOrderedMediaServer, mediaServerIndex, orderedServer, sniffedHosts.length, keptCount);
						mediaServerIndex = sniffedHosts.length;
						mOrderedMediaServer = orderedServer;
					} catch (Exception e) {
						FinLog.e(TAG, "handle sniffer result error: " + e.getMessage());
					}
					printOrderedServer("after sniff host add ", mOrderedMediaServer);
					isSniffing = false;
				}

				@Override
				public void onFailed() {
					isSniffing = false;
					RLog.i(TAG, "sniff failed()");
				}
			});
		}
	}

	/**
	 * 解析高可用配置
	 */
	private void parseVoIPInfo() {
		if (RONG_RTC_CONFIG_SERVER_URL.contains(HTTP)) {
			mediaServer = RONG_RTC_CONFIG_SERVER_URL;
			FinLog.i(TAG, "Change mediaServer as configured: " + mediaServer);
		}

		if (!TextUtils.isEmpty(RONG_RTC_MEDIA_SERVER_URL)) {
			mediaServer = RONG_RTC_MEDIA_SERVER_URL;
			FinLog.i(TAG, "Change mediaServer as set: " + mediaServer);
		}

		if (!TextUtils.isEmpty(mediaServer)) {
			mOrderedMediaServer = new String[1];
			mOrderedMediaServer[0] = mediaServer;
			mediaServer = solveAddress();
			return;
		}

		try {
			// The navigation JSON is expected to hold a "callEngine" array. Only entries whose
			// engineType is 4 are used, and if several match, the last one overwrites the earlier
			// ones.
			String nav = IMLibRTCClient.getInstance().getVoIPInfo();
			if (TextUtils.isEmpty(nav)) {
				FinLog.e(TAG, "Can't get VoIP info: please check whether is VoIP service available!!");
				return;
			}
			ReportUtil.libStatus(ReportUtil.TAG.RTCNAVIDATA, "navi", nav);
			JSONObject jsonObject = new JSONObject(nav);
			JSONArray voIPEngines = jsonObject.getJSONArray("callEngine");
			boolean hasIdentifyRTC = false;
			for (int i = 0; i < voIPEngines.length(); i++) {
				JSONObject mediaServerInfo = (JSONObject) voIPEngines.get(i);
				if (mediaServerInfo.getInt("engineType") == ENGINE_RTC) {
					mediaServer = mediaServerInfo.getString("mediaServer");
					mOrderedMediaServer = new String[1];
					mOrderedMediaServer[0] = mediaServer;
					// getInt throws if maxStreamCount is missing. The catch below then abandons
					// the parse, even though mOrderedMediaServer has already been set to the
					// single main server.
					maxStreamCount = mediaServerInfo.getInt("maxStreamCount");
					JSONArray backupServers = mediaServerInfo.optJSONArray("backupMediaServer");
					FinLog.i(TAG, "backupMediaServers::" + backupServers);
					// Backups go after the main server in their JSON order, for example main "a"
					// with backups ["b", "c"] gives [a, b, c]. optString gives "" for a non-string
					// entry.
					if (backupServers != null) {
						int tmpBackupSize = backupServers.length();
						int mediaServerSize = mOrderedMediaServer.length;
						String[] orderedServer = new String[mediaServerSize + tmpBackupSize];
						for (int index = 0; index < mediaServerSize; index++) {
							orderedServer[index] = mOrderedMediaServer[index];
						}
						for (int index = 0; index < tmpBackupSize; index++) {
							orderedServer[mediaServerSize + index] = backupServers.optString(index);
						}
						mOrderedMediaServer = orderedServer;
					}
					if (mediaServerInfo.has("timeOut")) {
						int timeout = mediaServerInfo.optInt("timeOut");
						if (timeout > 0) {
							FinLog.d(TAG, "change timeOut as nav config : " + timeout);
							// timeOut is taken in seconds and stored in milliseconds, so 5 becomes
							// 5000. The value is stored in the shared HttpClient, so it applies to
							// every later request.
							HttpClient.getDefault().CONNECT_TIME_OUT = timeout * 1000;
						}
					}
					// Expands the list into http and https forms and puts the first expanded entry
					// back into mediaServer.
					mediaServer = solveAddress();
					hasIdentifyRTC = true;
					printOrderedServer("nav parseVoIPInfo end ", mOrderedMediaServer);
				}
			}
			if (!hasIdentifyRTC) {
				FinLog.e(TAG, "Current selection is not RTC Engine. Please check navigation settings:: " + nav);
			}
		} catch (Exception e) {
			FinLog.e(TAG, "parseVoIPInfo error: " + e.getMessage());
		}
	}

	/**
	 * Logs the hosts joined by ", " and drops the trailing separator. An empty array would make
	 * substring throw, because sb.length() - 2 is -1.
	 */
	private void printOrderedServer(String tag, String[] orderedServer) {
		if (orderedServer == null) {
			FinLog.i(TAG, "printOrderedServer orderedServer is null!");
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (String host : orderedServer) {
			sb.append(host).append(", ");
		}
		FinLog.i(TAG, tag + "printOrderedServer: " + sb.substring(0, sb.length() - 2));
	}

	private String solveAddress() {

		String result = mediaServer;

		if (mOrderedMediaServer != null) {

			List<String> items = new ArrayList<>();
			for (int i = 0; i < mOrderedMediaServer.length; i++) {
				String tempAddr = mOrderedMediaServer[i];
				// This is a substring test, so any address that contains "http" anywhere is kept
				// exactly as written.
				if (!tempAddr.contains(HTTP)) {
					String addrHttp = PREFIX_HTTP + tempAddr;
					if (!items.contains(addrHttp)) {
						items.add(addrHttp);
					}

					String addrHttps = PREFIX_HTTPS + tempAddr;
					if (!items.contains(addrHttps)) {
						items.add(addrHttps);
					}

				} else {
					if (!items.contains(tempAddr)) {
						items.add(tempAddr);
					}

				}
			}

			mOrderedMediaServer = new String[items.size()];
			for (int i = 0; i < mOrderedMediaServer.length; i++) {
				mOrderedMediaServer[i] = items.get(i);
			}

			FinLog.d(TAG, "mOrderedMediaServer = " + Arrays.toString(mOrderedMediaServer));

			result = mOrderedMediaServer[0];
		}

		return result;
	}

	/**
	 * 发送SDP OFFER
	 *
	 * @param sdp
	 * @return
	 */
	@SuppressLint("DefaultLocale")
	public DataResult<Object[]> sendSDPOffer(String roomId, SessionDescription sdp, String clientSessionId, List<? extends IStreamResource> pubResources, List<? extends IStreamResource> subResources, RCRTCRoomType type) {
		// Starts at getMediaServer with backup index 0. A failure then moves on to
		// mOrderedMediaServer[1], because getBackupMediaServerIndex returns 0.
		return sendSDPOffer(roomId, sdp, getMediaServer(), false, clientSessionId, getBackupMediaServerIndex(), pubResources, subResources, type.getRoomType(), type.getMediaType());
	}

	@SuppressLint("DefaultLocale")
	private DataResult<Object[]> sendSDPOffer(String roomId,
											  SessionDescription sdp,
											  String mediaUrl,
											  boolean isRetry,
											  String clientSessionId,
											  int backupIndex,
											  List<? extends IStreamResource> pubResources,
											  List<? extends IStreamResource> subResources, int roomType, int mediaType) {
		// An empty room id or empty token returns an error before any JSON is built or any request
		// is sent.
		if (TextUtils.isEmpty(roomId)) {
			return DataResult.create(RTCErrorCode.RongRTCCodeNotInRoom).getResult();
		}
		if (TextUtils.isEmpty(rtcToken)) {
			ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE, "roomId|code|desc", roomId, RTCErrorCode.RongRTCCodeRTCTokenIsNull.getValue(), RTCErrorCode.RongRTCCodeRTCTokenIsNull.getReason());
			return DataResult.create(RTCErrorCode.RongRTCCodeRTCTokenIsNull).getResult();
		}
		JSONObject jsonObj = new JSONObject();
		try {
			JSONObject sessionDescriptionInfo = new JSONObject();

			JSONObject extent = getExtentInfo(pubResources);
			// parseSubscribeList walks subResources directly, so a null list throws here. That
			// exception is outside the JSONException catch.
			JSONArray subScribeList = parseSubscribeList(subResources);
			ReportUtil.libTask(ReportUtil.TAG.SDPEXCHANGE, "roomId|mediaUrl|isRetry|subList|sdp", roomId, mediaUrl, isRetry, subScribeList.toString(), sdp.toJsonString());
			sessionDescriptionInfo.put("type", sdp.type.name().toLowerCase());
			sessionDescriptionInfo.put("sdp", sdp.description);
			/*
			 * sdp
			 */
			jsonObj.put("sdp", sessionDescriptionInfo);
			/*
			 * 订阅的流
			 */
			jsonObj.put("subscribeList", subScribeList);
			/*
			 * 视频分辨率
			 */
			jsonObj.put("resolutionInfo", getResolutionInfo(pubResources));
			/*
			 * rtcToken
			 */
			jsonObj.put("token", rtcToken);
			/*
			 * 扩展字段
			 */
			jsonObj.put("extend", extent);
			FinLog.i(TAG, "sendSDPOffer extend: " + extent);
		} catch (JSONException e) {
			e.printStackTrace();
			ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE, "roomId|code|desc", roomId, RTCErrorCode.RongRTCCodeParameterError.getValue(), e.getMessage());
			return DataResult.create(RTCErrorCode.RongRTCCodeParameterError).getResult();
		}
		// The request goes synchronously to mediaUrl + "/exchange" and blocks the calling thread
		// until HttpClient answers.
		Request request = getRequest(roomId, roomType, clientSessionId, EXCHANGE_SDP, mediaUrl, jsonObj);
		Response<String> response = HttpClient.getDefault().syncRequest(request);
		// An HTTP failure moves on to the next backup server with the same body. Once the list
		// runs out, the HTTP status becomes the error code.
		if (!response.isSuccess()) {
			ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE, 2, "roomId|code|desc", roomId, response.getResponseCode(), "sendSDPOffer onFailure");
			return retrySendSDPOffer(roomId, sdp, clientSessionId, backupIndex, RTCErrorCode.valueOf(response.getResponseCode()), pubResources, subResources, roomType, mediaType);
		}
		String resultString = response.getData();
		try {
			JSONObject result = new JSONObject(resultString);
			// resultCode arrives as a string. If it is not numeric, parseInt throws
			// NumberFormatException, which the generic catch reports as UnknownError without a
			// retry.
			int code = Integer.parseInt(result.getString("resultCode"));
			if (code == RESPONSE_OK) {
				retry = 0;
				// Must run before the answer is returned so that later calls, through
				// getMediaServer, go to the cluster that handled this exchange.
				changeMediaServer2ClusterId(result);
				JSONObject sdpJson = result.getJSONObject("sdp");
				String sdpContent = sdpJson.getString("sdp");

				String type = sdpJson.getString("type");
				// Any type other than "answer" or "offer", empty included, falls back to ANSWER.
				SessionDescription.Type sdpType = SessionDescription.Type.ANSWER;
				if (!TextUtils.isEmpty(type)) {
					if (type.equals("answer")) {
						sdpType = SessionDescription.Type.ANSWER;
					} else if (type.equals("offer")) {
						sdpType = SessionDescription.Type.OFFER;
					}
				}
				SessionDescription answer = new SessionDescription(sdpType, sdpContent);

				// publishList is required, and getJSONArray throws if it is absent, which leads to
				// the parse-error retry below. "urls" is optional, so the third element of the
				// result may be null.
				JSONArray list = result.getJSONArray("publishList");
				FinLog.d(TAG, "sendSDPOffer success res = " + "\n" + list.toString());
				String liveInfo = "";
				JSONObject urls = null;
				if (result.has("urls")) {
					urls = result.optJSONObject("urls");
					if (urls == null) {
						liveInfo = "";
					} else {
						liveInfo = urls.toString();
					}
				}
				parseUDPObfuscation(result);
				List<MediaResourceInfo> publishList = parsePublishList(list);
				ReportUtil.libRes(ReportUtil.TAG.SDPEXCHANGE, "roomId|liveInfo|clusterId|code|pubList|sdp", roomId, liveInfo, clusterId, 0, list.toString(), answer.toJsonString());
				// The result array is {SessionDescription answer, List<MediaResourceInfo>
				// publishList, JSONObject urls}, and callers index it in that order.
				return DataResult.create(new Object[]{answer, publishList, urls}).getResult();
			} else {
				RTCErrorCode errorCode = RTCErrorCode.valueOf(code);
				if (errorCode == RTCErrorCode.RongRTCCodeTokenInvalid) {
					ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE, "roomId|code|desc", roomId, errorCode.getValue(), resultString);
					// retry is shared with subscribeLive and limits token refreshes to one per
					// request. It goes back to 0 on success, when giving up or when the token
					// fetch fails.
					if (retry > 0) {
						retry = 0;
						return DataResult.create(RTCErrorCode.RongRTCCodeTokenInvalid).getResult();
					}
					retry++;
					DataResult<String> rtcTokenResult = mImSignal.syncGetRTCToken(roomId, roomType, mediaType);
					if (rtcTokenResult.isFailed()) {
						retry = 0;
						return DataResult.convert(rtcTokenResult);
					}
					rtcToken = rtcTokenResult.getData();
					// The retry goes to the same mediaUrl and backup index with the new token. A
					// second TokenInvalid then ends the flow through the retry > 0 branch.
					return sendSDPOffer(roomId, sdp, mediaUrl, isRetry, clientSessionId, backupIndex, pubResources, subResources, roomType, mediaType);
				} else {
					ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE, "roomId|code|desc", roomId, errorCode.getValue(), resultString);
					return DataResult.create(errorCode).getResult();
				}
			}
		} catch (JSONException e) {
			ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE, "roomId|code|desc", roomId, RTCErrorCode.JsonParseError.getValue(), "Exception: " + e.getMessage() + " , result: " + resultString);
			// A reply that is not valid JSON, or lacks a required key, is treated like a transport
			// failure and goes on to the next server.
			return retrySendSDPOffer(roomId, sdp, clientSessionId, backupIndex, RTCErrorCode.JsonParseError, pubResources, subResources, roomType, mediaType);
		} catch (Exception e) {
			ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE, "roomId|code|desc", roomId, RTCErrorCode.UnknownError.getValue(), "Exception: " + e.getMessage() + " , result: " + resultString);
			return DataResult.create(RTCErrorCode.UnknownError).getResult();
		}
	}

	/**
	 * 订阅SDP
	 *
	 * @param roomId
	 * @param roomType
	 * @param clientSessionId
	 * @param subResources
	 * @param pubResources
	 * @return
	 */
	public DataResult<SessionDescription> subscribeSDP(String roomId, RCRTCRoomType roomType, String clientSessionId, List<? extends IStreamResource> subResources, List<? extends IStreamResource> pubResources) {
		// Unlike sendSDPOffer, subscribe tries only this one server. HTTP and JSON failures are
		// returned to the caller without trying backups.
		return subscribe(roomId, roomType, clientSessionId, getMediaServer(), subResources, pubResources);
	}

	@SuppressLint("DefaultLocale")
	private DataResult<SessionDescription> subscribe(String roomId, RCRTCRoomType roomType, String clientSessionId, String mediaUrl, List<? extends IStreamResource> subResources, List<? extends IStreamResource> pubResources) {
		if (TextUtils.isEmpty(roomId)) {
			return DataResult.create(RTCErrorCode.RongRTCCodeNotInRoom).getResult();
		}
		if (TextUtils.isEmpty(rtcToken)) {
			ReportUtil.libError(ReportUtil.TAG.SUBSCRIBEAVSTREAM, "code|desc", RTCErrorCode.RongRTCCodeRTCTokenIsNull.getValue(), RTCErrorCode.RongRTCCodeRTCTokenIsNull.getReason());
			return DataResult.create(RTCErrorCode.RongRTCCodeRTCTokenIsNull).getResult();
		}
		JSONObject jsonObj = new JSONObject();
		try {
			JSONArray subScribeList = parseSubscribeList(subResources);
			ReportUtil.libTask(ReportUtil.TAG.SUBSCRIBEAVSTREAM, "roomId|mediaUrl|subList", roomId, mediaUrl, subScribeList.toString());
			jsonObj.put("subscribeList", subScribeList);
			jsonObj.put("resolutionInfo", getResolutionInfo(pubResources));
			jsonObj.put("token", rtcToken);
			FinLog.i(TAG, "subscribe subscribeList: " + subScribeList);
		} catch (JSONException e) {
			ReportUtil.libError(ReportUtil.TAG.SUBSCRIBEAVSTREAM, "roomId|code|desc", roomId, RTCErrorCode.RongRTCCodeParameterError.getValue(), e.getMessage());
			e.printStackTrace();
			return DataResult.create(RTCErrorCode.RongRTCCodeParameterError).getResult();
		}
		Request request = getRequest(roomId, roomType.getRoomType(), clientSessionId, SUBSCRIBE_SDP, mediaUrl, jsonObj);
		Response<String> response = HttpClient.getDefault().syncRequest(request);
		if (!response.isSuccess()) {
			RTCErrorCode errorCode = RTCErrorCode.valueOf(response.getResponseCode());
			ReportUtil.libError(ReportUtil.TAG.SUBSCRIBEAVSTREAM, 2, "roomId|code|desc", roomId, errorCode.getValue(), "HttpRequest Failed");
			return DataResult.create(errorCode).getResult();
		}
		try {
			JSONObject result = new JSONObject(response.getData());
			int code = Integer.parseInt(result.getString("resultCode"));
			if (code == RESPONSE_OK) {
				FinLog.d(TAG, "subscribe sdp success");
				JSONObject sdpJson = result.getJSONObject("sdp");
				String sdpContent = sdpJson.getString("sdp");

				String type = sdpJson.getString("type");
				SessionDescription.Type sdpType = SessionDescription.Type.ANSWER;
				if (!TextUtils.isEmpty(type)) {
					if (type.equals("answer")) {
						sdpType = SessionDescription.Type.ANSWER;
					} else if (type.equals("offer")) {
						sdpType = SessionDescription.Type.OFFER;
					}
				}
				SessionDescription answer = new SessionDescription(sdpType, sdpContent);
				ReportUtil.libRes(ReportUtil.TAG.SUBSCRIBEAVSTREAM, "roomId|code|SDP", roomId, 0, sdpJson.toString());
				parseUDPObfuscation(result);
				return DataResult.create(answer).getResult();
			} else {
				RTCErrorCode errorCode = RTCErrorCode.valueOf(code);
				ReportUtil.libError(ReportUtil.TAG.SUBSCRIBEAVSTREAM, "roomId|code|desc", roomId, errorCode.getValue(), response.getData());
				return DataResult.create(errorCode).getResult();
			}
		} catch (JSONException e) {
			ReportUtil.libError(ReportUtil.TAG.SUBSCRIBEAVSTREAM, "roomId|code|desc", roomId, RTCErrorCode.JsonParseError.getValue(), "Exception: " + e.getMessage() + " , result: " + response.getData());
			return DataResult.create(RTCErrorCode.JsonParseError).getResult();
		} catch (Exception e) {
			ReportUtil.libError(ReportUtil.TAG.SUBSCRIBEAVSTREAM, "roomId|code|desc", roomId, RTCErrorCode.UnknownError.getValue(), "Exception: " + e.getMessage() + " , result: " + response.getData());
			return DataResult.create(RTCErrorCode.UnknownError).getResult();
		}
	}

	/**
	 * 上下线分辨率变化
	 *
	 * @param roomId
	 * @param roomType
	 * @param clientSessionId
	 * @param localStreams
	 * @return
	 */
	public DataResult onResolutionChanged(String roomId, RCRTCRoomType roomType, String clientSessionId, List<? extends IStreamResource> localStreams) {
		// The request itself may walk the backup list in syncRequest. This method only interprets
		// the resultCode of the reply body.
		DataResult<String> result = changeResolution(roomId, roomType.getRoomType(), clientSessionId, getMediaServer(), localStreams);
		String resultCode = null;
		if (result.isFailed()) {
			FinLog.v(TAG, "onResolutionChanged() onFailure() errorCode: " + result.getErrorCode());
			return result;
		}
		try {
			JSONObject jsonObject = new JSONObject(result.getData());
			resultCode = jsonObject.getString("resultCode");
		} catch (JSONException e) {
			e.printStackTrace();
			return DataResult.create(RTCErrorCode.JsonParseError).getResult();
		}
		// parseInt is outside the try block, so a non-numeric resultCode throws
		// NumberFormatException to the caller.
		int code = Integer.parseInt(resultCode);
		if (code == RESPONSE_OK) {
			FinLog.v(TAG, "onResolutionChanged() success");
			return DataResult.create().getResult();
		} else {
			RTCErrorCode errorCode = RTCErrorCode.valueOf(code);
			FinLog.v(TAG, "onResolutionChanged() failed errorCode: " + errorCode);
			return DataResult.create(errorCode).getResult();
		}
	}

	private DataResult<String> changeResolution(String roomId, int roomType, String clientSessionId, String mediaUrl, List<? extends IStreamResource> pubResources) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("resolutionInfo", getResolutionInfo(pubResources));
			FinLog.i(TAG, "changeResolution:: " + jsonObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Starts at backup index 0, with the room token because isLiveRequest is false.
		return syncRequest(roomId, roomType, clientSessionId, CHANGERESOLUTION, mediaUrl, jsonObj, false, getBackupMediaServerIndex());
	}

	public void quit(String roomId, RCRTCRoomType type, String clientSessionId, final IRCRTCResultCallback callback) {
		quit(roomId, type.getRoomType(), clientSessionId, getMediaServer(), callback);
	}

	/**
	 * The exit request is asynchronous. The outcome reaches callback from an HttpClient callback,
	 * after backups have been tried on HTTP failure. The parameter mediaServer shadows the static
	 * field.
	 */
	private void quit(final String roomId, int roomType, String clientSessionId, final String mediaServer, final IRCRTCResultCallback callback) {
		if (TextUtils.isEmpty(roomId)) {
			if (callback != null) {
				callback.onFailed(RTCErrorCode.RongRTCCodeNotInRoom);
			}
			return;
		}
		ReportUtil.libTask(ReportUtil.TAG.LEAVEROOM, "roomId|mediaUrl ", roomId, mediaServer);
		JSONObject jsonObj = new JSONObject();
		try {
			// A null token makes put remove the key rather than store null, so the body can be
			// sent without "token".
			jsonObj.put("token", getRtcToken());
		} catch (JSONException e) {
			e.printStackTrace();
			ReportUtil.libError(ReportUtil.TAG.LEAVEROOM, RTCErrorCode.RongRTCCodeParameterError, "roomId", roomId);
			if (callback != null) {
				callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
			}
		}
		request(roomId, roomType, clientSessionId, EXIT, mediaServer, jsonObj, false, getBackupMediaServerIndex(),
				new HttpClient.ResultCallback() {
					@Override
					public void onResponse(String result) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							String code = jsonObject.getString("resultCode");
							// "10000" is RESPONSE_OK compared as a string. A non-numeric code is
							// reported as UnknownError.
							if (code.equals("10000")) {
								ReportUtil.libRes(ReportUtil.TAG.LEAVEROOM, roomId);
								if (callback != null) {
									callback.onSuccess();
								}
							} else {
								ReportUtil.libError(ReportUtil.TAG.LEAVEROOM, "roomId|code|desc", roomId, code, "Server Result: " + result);
								if (callback != null) {
									int intCode = RTCErrorCode.UnknownError.getValue();
									try {
										// Converts the server's string code so it can become an
										// RTCErrorCode. If parsing fails, intCode stays at
										// UnknownError's value.
										intCode = Integer.valueOf(code);
									} catch (Exception e) {
										e.printStackTrace();
									}
									callback.onFailed(RTCErrorCode.valueOf(intCode));
								}
							}
						} catch (JSONException e) {
							ReportUtil.libError(ReportUtil.TAG.LEAVEROOM, "roomId|code|desc", roomId, RTCErrorCode.JsonParseError.getValue(), "JSONException:" + e.getMessage());
							if (callback != null) {
								callback.onFailed(RTCErrorCode.JsonParseError);
							}
						}
					}

					@Override
					public void onFailure(int httpStatus) {
						ReportUtil.libError(ReportUtil.TAG.LEAVEROOM, "roomId|code|desc", roomId, httpStatus, "Http Request Failed");
						if (callback != null) {
							callback.onFailed(RTCErrorCode.valueOf(httpStatus));
						}
					}
				});
	}

	private DataResult<String> syncRequest(String roomId, int roomType, String clientSessionId, String path, String mediaServer, JSONObject body, boolean isLiveRequest, int backupServerIndex) {
		Request request = getRequest(roomId, roomType, clientSessionId, path, mediaServer, body, isLiveRequest);
		Response<String> response = HttpClient.getDefault().syncRequest(request);
		if (response.isSuccess()) {
			return DataResult.create(response.getData()).getResult();
		} else {
			if (needRetry(backupServerIndex)) {
				return syncRequest(roomId, roomType, clientSessionId, path, mOrderedMediaServer[backupServerIndex + 1], body, isLiveRequest, backupServerIndex + 1);
			}
			return DataResult.create(RTCErrorCode.valueOf(response.getResponseCode())).getResult();
		}
	}

	/**
	 * 错误重试机制
	 *
	 * @param roomId
	 * @param roomType
	 * @param clientSessionId
	 * @param path
	 * @param mediaServer
	 * @param body
	 * @param isLiveRequest
	 * @param backupServerIndex
	 * @param callback
	 */
	private void request(final String roomId, final int roomType, final String clientSessionId, final String path, String mediaServer, final JSONObject body, final boolean isLiveRequest, final int backupServerIndex, final HttpClient.ResultCallback callback) {
		Request request = getRequest(roomId, roomType, clientSessionId, path, mediaServer, body, isLiveRequest);
		HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
			@Override
			public void onResponse(String result) {
				if (callback != null) {
					callback.onResponse(result);
				}
			}

			@Override
			public void onFailure(int httpStatus) {
				if (needRetry(backupServerIndex)) {
					request(roomId, roomType, clientSessionId, path, mOrderedMediaServer[backupServerIndex + 1], body, isLiveRequest, backupServerIndex + 1, callback);
				} else {
					if (callback != null) {
						callback.onFailure(httpStatus);
					}
				}
			}
		});
	}

	/**
	 * Returns null for a null array. Entries that fail to parse or convert are logged and skipped,
	 * so the list can be shorter than the array.
	 */
	private List<MediaResourceInfo> parsePublishList(JSONArray list) {
		List<MediaResourceInfo> publishList = null;
		if (list != null) {
			publishList = new ArrayList<>();
			for (int i = 0; i < list.length(); i++) {
				try {
					JSONObject jsonObject = (JSONObject) list.get(i);
					MediaResourceInfo mediaResourceInfo = new MediaResourceInfo(jsonObject, getUserId());
					publishList.add(mediaResourceInfo);
				} catch (JSONException e) {
					FinLog.v(TAG, "e.getMessage() = " + e.getMessage());
				}
			}
			FinLog.v(TAG, "parsePublishList size: " + publishList.size());
		}
		return publishList;
	}

	/**
	 * Maps each local video stream id to a one-element array {simulcast, resolution}, where
	 * resolution is width "X" height with an upper-case X, for example "640X480". Other resource
	 * types are ignored, and a null or empty list gives {}.
	 */
	private JSONObject getResolutionInfo(List<? extends IStreamResource> resources) {
		JSONObject root = new JSONObject();
		if (RongRTCUtils.isEmpty(resources)) {
			return root;
		}
		try {
			for (IStreamResource resource : resources) {
				if (resource instanceof ILocalVideoStreamResource) {
					ILocalVideoStreamResource local = (ILocalVideoStreamResource) resource;
					// extInfo
					JSONObject extInfo = new JSONObject();
					// resolutions
					JSONArray resolutions = new JSONArray();
					/*
					 * 支持设置流的发布类型，例如普清、高清、超清
					 */
					extInfo.put("simulcast", local.getStreamType().getValue());
					extInfo.put("resolution", local.getWidth() + "X" + local.getHeight());
					resolutions.put(extInfo);
					// A repeated stream id replaces the earlier entry, because put overwrites the
					// key.
					root.put(resource.getStreamId(), resolutions);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return root;
	}

	/**
	 * Builds {"resolutionInfo": [{trackId, simulcast, resolution}, ...]} for local video streams
	 * only. An empty or null list returns {} without the key.
	 */
	private JSONObject getExtentInfo(List<? extends IStreamResource> resources) {
		JSONObject root = new JSONObject();
		JSONArray resolutions = new JSONArray();
		try {
			// 遍历发布流资源
			if (RongRTCUtils.isEmpty(resources)) {
				return root;
			}
			for (IStreamResource resource : resources) {
				if (resource instanceof ILocalVideoStreamResource) {
					// 得到流信息
					ILocalVideoStreamResource localVideoStreamResource = (ILocalVideoStreamResource) resource;
					// extInfo
					JSONObject extInfo = new JSONObject();
					extInfo.put("trackId", localVideoStreamResource.getStreamId());
					/*
					 * 支持设置流的发布类型，例如普清、高清、超清
					 */
					extInfo.put("simulcast", localVideoStreamResource.getStreamType().getValue());
					extInfo.put("resolution", localVideoStreamResource.getWidth() + "X" + localVideoStreamResource.getHeight());
					resolutions.put(extInfo);
				}
			}
			root.put("resolutionInfo", resolutions);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return root;
	}

	/**
	 * Each resource becomes {"uri": ...}, and simulcast is added only for remote video resources.
	 * An entry whose put fails is dropped without logging, and the "total / subscribed" log shows
	 * how many were lost.
	 */
	private JSONArray parseSubscribeList(List<? extends IStreamResource> resources) {
		JSONArray list = new JSONArray();
		for (IStreamResource resource : resources) {
			try {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("uri", resource.getUri());
				if (resource instanceof IRemoteVideoStreamResource) {
					jsonObj.put("simulcast", ((IRemoteVideoStreamResource) resource).getStreamType().getValue());
				}
				list.put(jsonObj);
			} catch (JSONException e) {
			}
		}
		FinLog.i(TAG, "subscribe stream total:" + resources.size() + " / subscribed:" + list.length());
		Log.i(TAG, "parseSubscribeList () SubscribeList : " + list.toString());
		return list;
	}

	/**
	 * Moves one step down the list, to backupServerIndex + 1, and marks the call as a retry. When
	 * no entry is left, it returns the error from the failed attempt.
	 */
	private DataResult<Object[]> retrySendSDPOffer(String roomId, SessionDescription sdp,
												   String clientSessionId, int backupServerIndex, RTCErrorCode error,
												   List<? extends IStreamResource> pubResources,
												   List<? extends IStreamResource> subResources, int roomType, int mediaType) {
		if (needRetry(backupServerIndex)) {
			String mediaUrl = mOrderedMediaServer[backupServerIndex + 1];
			FinLog.i(TAG, "sendSDPOffer retry with mOrderedMediaServer: " + mediaUrl);
			return sendSDPOffer(roomId, sdp, mediaUrl, true, clientSessionId, backupServerIndex + 1, pubResources, subResources, roomType, mediaType);
		}
		return DataResult.create(error).getResult();
	}

	/**
	 * True when a next entry exists. For a list of length 3: index 0 gives true, index 1 gives
	 * true (3 > 2) and index 2 gives false. Index -1 gives true for any non-empty list, so the
	 * next attempt goes to entry 0.
	 */
	private boolean needRetry(int backupServerIndex) {
		return mOrderedMediaServer != null && mOrderedMediaServer.length > backupServerIndex + 1;
	}

	/**
	 * A key is passed on only when a listener exists and the reply has the field. JSON errors are
	 * ignored, so a bad key never fails the main request.
	 */
	private void parseUDPObfuscation(JSONObject result) {
		try {
			if (mObfuscationKeyListener != null && result != null && result.has("udpObfuscationKey")) {
				String key = result.getString("udpObfuscationKey");
				mObfuscationKeyListener.onUpdate(key);
			}
		} catch (JSONException e) {
		}
	}

	private Request getRequest(String roomId, int roomType, String clientSessionId, String path, String url, JSONObject body) {
		return getRequest(roomId, roomType, clientSessionId, path, url, body, false);
	}

	/**
	 * 获取请求对象
	 *
	 * @param roomId
	 * @param url
	 * @param body
	 * @param isLiveRequest 是否是直播的请求对象
	 * @return
	 */
	private Request getRequest(String roomId, int roomType, String clientSessionId, String path, String url, JSONObject body, boolean isLiveRequest) {
		return new Request.Builder().url(url + path).method("POST")
				.header("clientVersion", "4.0.4")
				.header("App-Key", getAppKey())
				.header("Token", isLiveRequest ? getLiveRtcToken() : getRtcToken())
				.header("RoomId", roomId)
				.header("clientType", "Android|" + Build.MODEL + "|" + Build.VERSION.RELEASE)
				.header("RoomType", String.valueOf(roomType))
				.header("UserId", getUserId())
				.header("Udp-Obfuscation", "XOR")
				.header(HEAD_CLIENT_SESSION_ID, clientSessionId)
				.header(HEAD_REQUEST_ID, String.valueOf(System.currentTimeMillis()))
				.body(body.toString())
				.build();
	}

	public int getMaxStreamCount() {
		// 0 means navigation data never set the value, either because it has not been parsed or
		// because it was missing, so 30 is used.
		if (maxStreamCount == 0) {
			return 30;
		}
		return maxStreamCount;
	}

	/**
	 * A live token is fetched first if none is held. Either path starts at getMediaServer with
	 * backup index -1, so the first retry goes to mOrderedMediaServer[0].
	 */
	public DataResult<SessionDescription> subscribeLive(SessionDescription sdp, String liveUrl, RCRTCAVStreamType avStreamType) {
		if (TextUtils.isEmpty(getLiveRtcToken())) {
			return getTokenAndSubscribeLive(sdp, liveUrl, avStreamType);
		} else {
			return subscribeLive(sdp, liveUrl, avStreamType, false, getMediaServer(), -1);
		}
	}

	/*
	 * 从信令服务获取直播Token ，Token 是订阅直播的必选参数
	 */
	private DataResult<SessionDescription> getTokenAndSubscribeLive(SessionDescription sdp, String liveUrl, RCRTCAVStreamType avStreamType) {
		RCRTCRoomType roomType = avStreamType.getRoomType();
		// The user id is passed in place of a room id, matching how the live requests use the user
		// id in the RoomId header.
		DataResult<String> result = mImSignal.syncGetRTCToken(getUserId(), roomType.getRoomType(), roomType.getMediaType());
		if (result.isFailed()) {
			retry = 0;
			FinLog.e(TAG, "getTokenAndSubscribeLive Failed: " + result.getErrorCode());
			// Any token failure is reported as RongRTCTokenError, whatever code the IM layer
			// returned.
			return DataResult.create(RTCErrorCode.RongRTCTokenError).getResult();
		}
		liveRtcToken = result.getData();
		FinLog.i(TAG, "get Live token success and subscribe again!  userId = " + getUserId());
		return subscribeLive(sdp, liveUrl, avStreamType, false, getMediaServer(), -1);
	}

	/**
	 * Logged on every call, and the request path calls it several times per request.
	 */
	private String getUserId() {
		String userId = mImSignal.getUserId();
		FinLog.i(TAG, "userId = " + userId);
		return userId;
	}

	/*
	 * 调用订阅直播 API ，并传入本地 sdpInfo
	 */
	@SuppressLint("DefaultLocale")
	private DataResult<SessionDescription> subscribeLive(SessionDescription sdp, String liveUrl, RCRTCAVStreamType avStreamType, boolean isRetry, String mediaUrl, int backupServerIndex) {
		ReportUtil.libTask(ReportUtil.TAG.SUBSCRIBELIVESTREAM, "liveUrl|mediaUrl|userId|isRetry|sdp", liveUrl, mediaUrl, getUserId(), isRetry, sdp.toJsonString());
		JSONObject jsonObj = new JSONObject();
		try {
			JSONObject sessionDescriptionInfo = new JSONObject();
			sessionDescriptionInfo.put("type", sdp.type.name().toLowerCase());
			sessionDescriptionInfo.put("sdp", sdp.description);
			jsonObj.put("sdp", sessionDescriptionInfo);
			jsonObj.put("liveUrl", liveUrl);
			if (avStreamType.getSimulcast() != -1) {
				jsonObj.put("simulcast", avStreamType.getSimulcast());
			}
			jsonObj.put("mediaType", avStreamType.getMediaType());
			FinLog.i(TAG, "subscribeLive sdpInfo: " + jsonObj + "   " + "\nuserId:" + getUserId());
		} catch (JSONException e) {
			e.printStackTrace();
			ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM, "liveUrl|code|desc", liveUrl, RTCErrorCode.RongRTCCodeParameterError.getValue(), "JSONException: " + e.getMessage());
			return DataResult.create(RTCErrorCode.RongRTCCodeParameterError).getResult();
		}
		Request request = getRequest(getUserId(), LIVE_ROOM_TYPE, "", SUBSCRIBE_LIVE_SDP, mediaUrl, jsonObj, true);
		Response<String> response = HttpClient.getDefault().syncRequest(request);
		if (!response.isSuccess()) {
			RTCErrorCode errorCode = RTCErrorCode.valueOf(response.getResponseCode());
			ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM, 2, "liveUrl|code|desc", liveUrl, errorCode.getValue(), "HttpRequest Failed");
			if (needRetry(backupServerIndex)) {
				String tmpMediaUrl = mOrderedMediaServer[backupServerIndex + 1];
				FinLog.i(TAG, "subscribeLive retry with mOrderedMediaServer: " + tmpMediaUrl);
				return subscribeLive(sdp, liveUrl, avStreamType, true, mOrderedMediaServer[backupServerIndex + 1], backupServerIndex + 1);
			}
			return DataResult.create(errorCode).getResult();
		}
		try {
			JSONObject result = new JSONObject(response.getData());
			int code = Integer.parseInt(result.getString("resultCode"));

			if (code == RESPONSE_OK) {
				FinLog.d(TAG, "subscribeLive SDP success");
				retry = 0;
				changeMediaServer2ClusterId(result);
				JSONArray subscribedList = null;
				if (result.has("subscribedList")) {
					subscribedList = result.getJSONArray("subscribedList");
				}
				JSONObject sdpJson = result.getJSONObject("sdp");
				String sdpJsonString = sdpJson.getString("sdp");

				String type = sdpJson.getString("type");
				SessionDescription.Type sdpType = SessionDescription.Type.ANSWER;
				if (!TextUtils.isEmpty(type)) {
					if (type.equals("answer")) {
						sdpType = SessionDescription.Type.ANSWER;
					} else if (type.equals("offer")) {
						sdpType = SessionDescription.Type.OFFER;
					}
				}
				SessionDescription answer = new SessionDescription(sdpType, sdpJsonString);
				String roomId = result.optString("roomId");
				ReportUtil.libRes(ReportUtil.TAG.SUBSCRIBELIVESTREAM, "code|roomId|sdp", 0, roomId, answer.toJsonString());
				// The subscribed list is stored in the LiveSubscribeTools singleton, so later live
				// operations can read what the server confirmed. Replies without the list leave
				// the earlier value in place.
				if (subscribedList != null && !TextUtils.isEmpty(subscribedList.toString())) {
					LiveSubscribeTools.getInstance().setmSubscribedJSON(subscribedList.toString());
				}
				parseUDPObfuscation(result);
				return DataResult.create(answer).getResult();
			} else {
				RTCErrorCode errorCode = RTCErrorCode.valueOf(code);
				// Both codes clear the live token and trigger one refresh through
				// getTokenAndSubscribeLive, which restarts at getMediaServer with index -1 instead
				// of the failing server. A second rejection returns TokenInvalid.
				if (errorCode == RTCErrorCode.RongRTCCodeTokenNotInRoom || errorCode == RTCErrorCode.RongRTCCodeTokenExpired) {
					liveRtcToken = null;
					ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM, "liveUrl|code|desc", liveUrl, errorCode.getValue(), response.getData());
					if (retry > 0) {
						retry = 0;
						return DataResult.create(RTCErrorCode.RongRTCCodeTokenInvalid).getResult();
					}
					retry++;
					return getTokenAndSubscribeLive(sdp, liveUrl, avStreamType);
				} else {
					ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM, "liveUrl|code|desc", liveUrl, errorCode.getValue(), response.getData());
					return DataResult.create(errorCode).getResult();
				}
			}
		} catch (JSONException e) {
			ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM, "liveUrl|code|desc", liveUrl, RTCErrorCode.JsonParseError.getValue(), "JSONException: " + e.getMessage() + " , result: " + response.getData());
			if (needRetry(backupServerIndex)) {
				String tmpMediaUrl = mOrderedMediaServer[backupServerIndex + 1];
				FinLog.i(TAG, "subscribeLive retry with mOrderedMediaServer: " + tmpMediaUrl);
				return subscribeLive(sdp, liveUrl, avStreamType, true, mOrderedMediaServer[backupServerIndex + 1], backupServerIndex + 1);
			}
			return DataResult.create(RTCErrorCode.JsonParseError).getResult();
		} catch (Exception e) {
			ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM, "liveUrl|code|desc", liveUrl, RTCErrorCode.UnknownError.getValue(), "Exception: " + e.getMessage() + " , result: " + response.getData());
			return DataResult.create(RTCErrorCode.UnknownError).getResult();
		}
	}

	private void changeMediaServer2ClusterId(JSONObject result) {
		clusterId = result.optString("clusterId");
		if (!TextUtils.isEmpty(clusterId)) {
			// After reset the list is null until the next parseVoIPInfo: the cluster id stands alone.
			String[] orderedServer = new String[(mOrderedMediaServer == null ? 0 : mOrderedMediaServer.length) + 1];
			if (mOrderedMediaServer != null) {
				System.arraycopy(mOrderedMediaServer, 0, orderedServer, 1, orderedServer.length - 1);
			}
			orderedServer[0] = clusterId;
			mOrderedMediaServer = orderedServer;
			clusterId = solveAddress();
			FinLog.i(TAG, "Change media server to clusterId: " + clusterId);
		}
	}

	public void quitLive(final String liveUrl, int roomType, final IRCRTCResultCallback callback) {
		// The server is chosen once and captured for the failure log, while backups come from the
		// list as it stands when each retry runs.
		final String mediaServer = getMediaServer();
		ReportUtil.libTask(ReportUtil.TAG.LEAVELIVE, "liveUrl|mediaUrl|userId", liveUrl, mediaServer, getUserId());
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("liveUrl", liveUrl);
		} catch (JSONException e) {
			ReportUtil.libError(ReportUtil.TAG.LEAVELIVE, "liveUrl|code|desc", liveUrl, RTCErrorCode.RongRTCCodeParameterError.getValue(), e.getMessage());
			e.printStackTrace();
			if (callback != null) {
				callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
			}
		}
		// Uses the live token and the user id as room id, as subscribeLive does. The room type
		// comes from the caller here instead of LIVE_ROOM_TYPE.
		request(getUserId(), roomType, "", EXIT_LIVE, mediaServer, jsonObject, true, getBackupMediaServerIndex(), new HttpClient.ResultCallback() {
			@Override
			public void onResponse(String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					String code = jsonObject.getString("resultCode");
					if (code.equals("10000")) {
						ReportUtil.libRes(ReportUtil.TAG.LEAVELIVE, "code", 0);
						if (callback != null) {
							callback.onSuccess();
						}
					} else {
						ReportUtil.libError(ReportUtil.TAG.LEAVELIVE, "code|mediaUrl|liveUrl|desc", code, mediaServer, liveUrl, result);
						if (callback != null) {
							int intCode = RTCErrorCode.UnknownError.getValue();
							try {
								intCode = Integer.valueOf(code);
							} catch (Exception e) {
								e.printStackTrace();
							}
							callback.onFailed(RTCErrorCode.valueOf(intCode));
						}
					}
				} catch (JSONException e) {
					ReportUtil.libError(ReportUtil.TAG.LEAVELIVE, "liveUrl|code|desc", liveUrl, RTCErrorCode.JsonParseError.getValue(), "JSONException: " + e.getMessage() + " , result: " + result);
					if (callback != null) {
						callback.onFailed(RTCErrorCode.JsonParseError);
					}
				}
			}

			@Override
			public void onFailure(int httpStatus) {
				ReportUtil.libError(ReportUtil.TAG.LEAVELIVE, "code|mediaUrl|liveUrl|desc", httpStatus, mediaServer, liveUrl, "HttpRequest Failed");
				if (callback != null) {
					callback.onFailed(RTCErrorCode.valueOf(httpStatus));
				}
			}
		});
	}

	/**
	 * 合流接口
	 *
	 * @param baseUrl
	 * @param roomId
	 * @param sessionId
	 * @param body
	 */
	public void setMCUConfig(String baseUrl, String roomId, String sessionId, String body, IRCRTCResultDataCallback<String> callBack) {
		// Goes to baseUrl, not the server list, with its own header names (AppKey, SessionId).
		// There is no backup retry, and any successful HTTP body is handed to onSuccess without
		// checking resultCode.
		Request request = new Request.Builder()
				.url(baseUrl + "/server/mcu/config")
				.method("POST")
				.addHeader("RoomId", roomId)
				.addHeader("UserId", getUserId())
				.addHeader("AppKey", getAppKey())
				.addHeader("SessionId", sessionId)
				.addHeader("Token", getRtcToken())
				.body(body).build();
		HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
			@Override
			public void onResponse(String result) {
				if (callBack != null) {
					callBack.onSuccess(result);
				}
			}

			@Override
			public void onFailure(int httpStatus) {
				if (callBack != null) {
					callBack.onFailed(RTCErrorCode.valueOf(httpStatus));
				}
			}
		});
	}

	private String getAppKey() {
		return RTCEngineImpl.getInstance().getAppKey();
	}

	/**
	 * After this, getMediaServer re-parses the configuration on its next call. lastSnifferTime and
	 * retry are kept, so the two-hour sniff limit still counts from the last sniff.
	 */
	public void reset() {
		rtcToken = null;
		liveRtcToken = null;
		mediaServer = null;
		mOrderedMediaServer = null;
		clusterId = null;
		SnifferManager.getInstance().release();
	}

	/**
	 * Always 0, so the synchronous and asynchronous retry chains begin at the second list entry,
	 * after the server at index 0.
	 */
	private int getBackupMediaServerIndex() {
		return 0;
	}


}
