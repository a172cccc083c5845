package cn.rongcloud.rtc.signal;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.DataResult;
import cn.rongcloud.rtc.base.RCAttributeType;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RTCStatusDate;

import java.util.List;
import java.util.Map;

/**
 * The engine's one entry to signalling. Room calls (join, leave, ping, user data and attributes,
 * resource data, IM messages, the RTC configuration) go through the IMSignalWrapper to the IM
 * library; media calls (SDP exchange, subscribe, resolution, live, MCU config, leaving the media
 * server) go through the MediaSignalWrapper to the media server. The sync methods block and are
 * called on the pub/sub task thread; the others answer through their callback.
 *
 * It is the obfuscation key listener of its MediaSignalWrapper and passes each key on to the
 * listener set with setObfuscationKeyListener (WebRTCCoreImpl's factory holder).
 */
public class SignalManager implements IUpdateUdpObfuscationKeyListener {
    private static final String TAG = "SignalManager";
    private static final SignalManager sInstance = new SignalManager();

    private final IMSignalWrapper mIMSignal;
    private final MediaSignalWrapper mMediaSignal;
    private volatile IUpdateUdpObfuscationKeyListener mObfuscationKeyListener;

    private SignalManager() {
        mIMSignal = new IMSignalWrapper();
        mMediaSignal = new MediaSignalWrapper(mIMSignal, this);
    }

    public static SignalManager getInstance() {
        return sInstance;
    }

    /*============================ media server settings ============================*/

    public int getMaxStreamCount() {
        return mMediaSignal.getMaxStreamCount();
    }

    public void setRtcToken(String token) {
        mMediaSignal.setRtcToken(token);
    }

    /**
     * For RCRTCEngine.setMediaServerUrl.
     */
    public void setMediaServerUrl(String url) {
        mMediaSignal.setMediaServerUrl(url);
    }

    /**
     * IM connection changes (RTCEngineImpl.onIMConnectChanged): the media server list is built on
     * the first connect and a sniff may start.
     */
    public void onIMConnectChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus status) {
        mMediaSignal.onIMConnectChanged(status);
    }

    public void setObfuscationKeyListener(IUpdateUdpObfuscationKeyListener listener) {
        mObfuscationKeyListener = listener;
    }

    @Override
    public void onUpdate(String value) {
        IUpdateUdpObfuscationKeyListener listener = mObfuscationKeyListener;
        if (listener != null) {
            listener.onUpdate(value);
        }
    }

    /*================================== room ==================================*/

    public void getRTCConfig(String model, String osVersion, long timestamp, String sdkVersion, IRCRTCResultDataCallback<String> callback) {
        mIMSignal.getRTCConfig(model, osVersion, timestamp, sdkVersion, callback);
    }

    /**
     * The callback gets the members the room service lists (the other members, and this user when
     * the service still had it) with their data, and {RTC token, session id}. broadcast is passed
     * to the IM library's join as is.
     */
    public void joinRoom(String roomId, RCRTCRoomType roomType, boolean broadcast, IRongCallback.IRTCJoinRoomCallbackEx<String[]> callback) {
        mIMSignal.joinRoom(roomId, roomType.getRoomType(), broadcast, callback);
    }

    /**
     * Leaves the media server (/exit), then the IM room, whatever the media server answered. The
     * callback hears the IM failure if there is one, else the media server's failure if there is
     * one, else success.
     */
    public void leaveRoom(final String roomId, RCRTCRoomType roomType, String clientSessionId, final IRCRTCResultCallback callback) {
        mMediaSignal.quit(roomId, roomType, clientSessionId, new IRCRTCResultCallback() {
            @Override
            public void onSuccess() {
                mIMSignal.leaveRoom(roomId, callback);
            }

            @Override
            public void onFailed(final RTCErrorCode mediaError) {
                FinLog.e(TAG, "leaveRoom: media server exit failed: " + mediaError);
                mIMSignal.leaveRoom(roomId, new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        if (callback != null) {
                            callback.onFailed(mediaError);
                        }
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        if (callback != null) {
                            callback.onFailed(errorCode);
                        }
                    }
                });
            }
        });
    }

    /**
     * Fails when the user is no longer in the room or IM is not connected (RTCPingManager).
     */
    public void rtcPing(String roomId, IRCRTCResultCallback callback) {
        mIMSignal.ping(roomId, callback);
    }

    /**
     * A user attribute is kept by the room service as the user's data in the room.
     */
    public void setAttributeValue(String roomId, RCAttributeType type, String key, String value, MessageContent message, IRCRTCResultCallback callback) {
        mIMSignal.setUserData(roomId, key, value, message, callback);
    }

    public void deleteAttributes(String roomId, RCAttributeType type, List<String> keys, MessageContent message, IRCRTCResultCallback callback) {
        mIMSignal.deleteUserData(roomId, keys, message, callback);
    }

    public void getAttributes(String roomId, RCAttributeType type, List<String> keys, IRCRTCResultDataCallback<Map<String, String>> callback) {
        mIMSignal.getUserData(roomId, keys, callback);
    }

    public void sendIMSignal(String roomId, MessageContent message, IRongCallback.ISendMessageCallback callback) {
        mIMSignal.sendMessage(roomId, message, callback);
    }

    /**
     * Sets one entry of the user's data (e.g. "uris", the role); the message goes to the other
     * members. The callback may be null.
     */
    public void rtcPutInnerData(String roomId, RCAttributeType type, String key, String value, MessageContent message, IRCRTCResultCallback callback) {
        mIMSignal.setUserData(roomId, key, value, message, callback);
    }

    public void rtcSetUserResource(String roomId, RTCStatusDate[] totalResources, String objectName, RTCStatusDate[] content, IRCRTCResultCallback callback) {
        mIMSignal.setUserResource(roomId, totalResources, objectName, content, callback);
    }

    public DataResult syncRTCSetUserResource(String roomId, RTCStatusDate[] totalResources, String objectName, RTCStatusDate[] content) {
        return mIMSignal.syncSetUserResource(roomId, totalResources, objectName, content);
    }

    /*================================== media ==================================*/

    /**
     * Data: {answer SessionDescription, List of MediaResourceInfo published, "urls" JSONObject or null}.
     */
    public DataResult<Object[]> syncSendSDPOffer(String roomId, SessionDescription offer, String clientSessionId, List<? extends IStreamResource> pubResources, List<? extends IStreamResource> subResources, RCRTCRoomType roomType) {
        return mMediaSignal.sendSDPOffer(roomId, offer, clientSessionId, pubResources, subResources, roomType);
    }

    public DataResult<SessionDescription> syncSubscribeSDP(String roomId, RCRTCRoomType roomType, String clientSessionId, List<? extends IStreamResource> subResources, List<? extends IStreamResource> pubResources) {
        return mMediaSignal.subscribeSDP(roomId, roomType, clientSessionId, subResources, pubResources);
    }

    public DataResult<SessionDescription> syncSubscribeLive(SessionDescription offer, String liveUrl, RCRTCAVStreamType avStreamType) {
        return mMediaSignal.subscribeLive(offer, liveUrl, avStreamType);
    }

    public DataResult syncResolutionChanged(String roomId, RCRTCRoomType roomType, String clientSessionId, List<? extends IStreamResource> localStreams) {
        return mMediaSignal.onResolutionChanged(roomId, roomType, clientSessionId, localStreams);
    }

    public void quitLive(String liveUrl, int roomType, IRCRTCResultCallback callback) {
        mMediaSignal.quitLive(liveUrl, roomType, callback);
    }

    public void setMCUConfig(String baseUrl, String roomId, String sessionId, String body, IRCRTCResultDataCallback<String> callback) {
        mMediaSignal.setMCUConfig(baseUrl, roomId, sessionId, body, callback);
    }
}
