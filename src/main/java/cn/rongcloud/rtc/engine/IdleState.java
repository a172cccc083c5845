/*
 * Handles requests while the engine is outside any room: joining a room and subscribing to a live
 * stream. Each request starts asynchronous work through SignalManager or the RTC core. Successes
 * come back as engine messages, and their handlers either build the room or record the live
 * parameters, then move the engine to the in-room or observer state. The executing flag lets only
 * one join or subscribe run at a time. Subscribes that arrive meanwhile wait in
 * deferSubLiveMessages until the running request ends. Uninit and several connection and status
 * events are deferred instead of handled here.
 */
package cn.rongcloud.rtc.engine;

import android.os.Message;
import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.base.RCAttributeType;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCLocalUserImpl;
import cn.rongcloud.rtc.center.RCRemoteUserImpl;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.center.stream.RCOutputStreamImpl;
import cn.rongcloud.rtc.module.RTCPingManager;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;
import cn.rongcloud.rtc.webrtc.RTCConnectionEvents;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.RTCUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * 不在房间中,可以加入房间的状态
 */
public class IdleState extends AbstractBaseState {
    private static final String TAG = "IdleState";
    /**
     * Set while a join or live subscribe is running; it blocks a second join and queues further
     * subscribes. Reset on enter and exit, and when a join fails.
     */
    private boolean executing;
    /**
     * True once this state has set up the peer connection, so a subscribe replayed after a failure
     * skips a second setup. It is reset on enter, so each stay in this state starts without a
     * connection.
     */
    private boolean connection_Initialized;

    //Message queue
    private Queue<Message> deferSubLiveMessages = new LinkedList<>();

    public IdleState(RTCEngineImpl engine) {
        super(engine);
    }

    @Override
    public void enter() {
        super.enter();
        executing = false;
        connection_Initialized = false;
    }

    @Override
    protected boolean handleMessage(Message msg, MsgObjectWraper wraper) {
        // Each payload is an Object[] read by position. The indexes must match the order in which
        // the sender packed it; for example, the join success callback sends roomId, roomType,
        // list, result and callBack as 0 to 4.
        switch (msg.what) {
            // 加入房间
            case RCEvent.EVENT_JOIN_ROOM:
                joinRoom((String) wraper.getData(0),
                        (RCRTCRoomType) wraper.getData(1),
                        (IRCRTCResultDataCallback) wraper.getData(2));
                break;
            // 加入房间成功
            case RCEvent.EVENT_JOIN_ROOM_SUCCESS:
                onJoinRoomSuccess((String) wraper.getData(0),
                        (RCRTCRoomType) wraper.getData(1),
                        (List<RTCUser>) wraper.getData(2),
                        (String[]) wraper.getData(3),
                        (IRCRTCResultDataCallback) wraper.getData(4));
                break;
            // 订阅直播流
            case RCEvent.EVENT_SUBSCRIBE_LIVE_STREAM:
                // While another join or subscribe is running, the request waits in the queue. It
                // is replayed when that one fails or a subscribe succeeds, and fails when a join
                // succeeds.
                if (executing) {
                    deferSubLiveMessages.add(msg);
                } else {
                    subscribeLive((String) wraper.getData(0),
                            (RCRTCAVStreamType) wraper.getData(1),
                            (RCRTCLiveCallback) wraper.getData(2));
                }
                break;
            case RCEvent.EVENT_SUBSCRIBE_LIVE_STREAM_SUCCESS:
                onSubscribeLiveSuccess((String) wraper.getData(0), (RCRTCAVStreamType) wraper.getData(1), (RCRTCLiveCallback) wraper.getData(2));
                break;
            case RCEvent.EVENT_SUBSCRIBE_LIVE_STREAM_FAILED:
                onSubscribeLiveFailed();
                break;
            // 反初始化
            case RCEvent.EVENT_UNINIT:
                unInit(msg);
                break;
            // Leaving after a failed join: a failed join holds nothing, so it succeeds.
            case RCEvent.EVENT_LEAVE_ROOM:
                onSuccessCallback((IRCRTCResultCallback) wraper.getData());
                break;
            case RCEvent.EVENT_REGISTER_STATUS_REPORT:
            case RCEvent.EVENT_UNREGISTER_STATUS_REPORT:
            case RCEvent.EVENT_CONNECTION_ADD_TRACK:
            case RCEvent.EVENT_RECEIVED_MESSAGE:
                // These are not acted on here. They are deferred so they are seen again after the
                // next state change.
                mEngine.deferMessage(msg);
                break;
            default:
                // False reports the message as not consumed by this state.
                return false;
        }
        return true;
    }

    private void subscribeLive(final String liveUrl, final RCRTCAVStreamType avStreamType, final RCRTCLiveCallback callBack) {
        ReportUtil.libTask(ReportUtil.TAG.ENGINESUBSCRIBELIVESTREAM, "liveUrl|mediaType|simulcast", liveUrl, avStreamType.getMediaType(), avStreamType.getSimulcast());
        // Set before the URL check; an empty URL ends through 5002 like any failed subscribe, so
        // the flag does not stay set and the queue moves on.
        executing = true;

        if (TextUtils.isEmpty(liveUrl)) {
            ReportUtil.libError(ReportUtil.TAG.ENGINESUBSCRIBELIVESTREAM, 2, "code|desc",
                    new Object[]{RTCErrorCode.RongRTCCodeParameterError.getValue(), "liveUrl is null !"});
            sendMessage(RCEvent.EVENT_SUBSCRIBE_LIVE_STREAM_FAILED);
            onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callBack);
            return;
        }
        // A subscribe replayed from the queue after a failure reuses the connection the earlier
        // attempt set up.
        if (!connection_Initialized) {
            initPeerConnection();
        }
        // Both outcomes are posted as engine messages, so the queue work and the state change run
        // in handleMessage rather than inside this callback. On failure the caller's callback is
        // also invoked directly.
        mEngine.mRTCCore.subscribeLiveStream(liveUrl, avStreamType, new IRCRTCResultCallback() {
            @Override
            public void onFailed(final RTCErrorCode errorCode) {
                ReportUtil.libError(ReportUtil.TAG.ENGINESUBSCRIBELIVESTREAM, "code|desc", errorCode.getValue(), errorCode.getReason());
                sendMessage(RCEvent.EVENT_SUBSCRIBE_LIVE_STREAM_FAILED);
                onFailedCallback(errorCode, callBack);
            }

            @Override
            public void onSuccess() {
                ReportUtil.libRes(ReportUtil.TAG.ENGINESUBSCRIBELIVESTREAM, "code", 0);
                sendMessage(RCEvent.EVENT_SUBSCRIBE_LIVE_STREAM_SUCCESS, liveUrl, avStreamType, callBack);
            }
        });
    }

    private void onSubscribeLiveSuccess(final String liveUrl, final RCRTCAVStreamType avStreamType, final RCRTCLiveCallback callBack) {

        // The observer state receives the URL, stream type and callback before the transition, so
        // it knows which live stream it is serving.
        mEngine.mObserverState.setLiveParams(avStreamType, liveUrl, callBack);

        if (callBack != null) {
            postCallback(new Runnable() {
                @Override
                public void run() {
                    callBack.onSuccess();
                }
            });
        }

        // Queued subscribes are handed back to the engine as deferred messages, so the observer
        // state handles them after the transition.
        while (!deferSubLiveMessages.isEmpty()) {
            mEngine.deferMessage(deferSubLiveMessages.poll());
        }
        transitionTo(mEngine.mObserverState);
    }

    private void onSubscribeLiveFailed() {
        // With nothing queued, the engine moves to DisconnectingState, which closes the peer
        // connection the subscribe set up. Otherwise the oldest queued request runs next, and
        // executing stays set throughout.
        if (deferSubLiveMessages.isEmpty()) {
            transitionTo(mEngine.mDisConnectingState);
        } else {
            Message msg = deferSubLiveMessages.poll();
            // The queued Message still holds the Object[] it was sent with, so it is unpacked with
            // the same indexes as in handleMessage.
            MsgObjectWraper wraper = new MsgObjectWraper(msg.obj);

            subscribeLive((String) wraper.getData(0),
                    (RCRTCAVStreamType) wraper.getData(1),
                    (RCRTCLiveCallback) wraper.getData(2));
        }
    }

    private void initPeerConnection() {
        // The stream limit comes from SignalManager's current value. The flag is set only after
        // the core call returns.
        mEngine.mRTCCore.initPeerConnection(mEngine.mUserId, SignalManager.getInstance().getMaxStreamCount(), new RTCConnectionEvents());
        connection_Initialized = true;
    }

    /**
     * 加入房间
     */
    private void joinRoom(final String roomId, final RCRTCRoomType roomType, final IRCRTCResultDataCallback<RCRTCRoom> callBack) {
        ReportUtil.libTask(ReportUtil.TAG.JOINROOM, "roomId|uid|roomType|liveType", roomId, mEngine.getUserId(), roomType.getRoomType(), roomType.getMediaType());
        // A second join is refused while a join or a live subscribe is running. The flag stays set
        // until the join fails or the state exits.
        if (executing) {
            ReportUtil.libErrorW(ReportUtil.TAG.JOINROOM, RTCErrorCode.RongRTCCodeJoinRepeatedRoom, "roomId", roomId);
            onFailedCallback(RTCErrorCode.RongRTCCodeJoinRepeatedRoom, callBack);
            return;
        }
        executing = true;
        reportLog();
        SignalManager.getInstance().joinRoom(roomId, roomType, false, new IRongCallback.IRTCJoinRoomCallbackEx<String[]>() {
            @Override
            public void onSuccess(List<RTCUser> list, String[] result) {
                ReportUtil.libRes(ReportUtil.TAG.JOINROOM, roomId);
                sendMessage(RCEvent.EVENT_JOIN_ROOM_SUCCESS, roomId, roomType, list, result, callBack);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                // The IM error is converted to an RTCErrorCode by its numeric value.
                RTCErrorCode code = RTCErrorCode.valueOf(errorCode.getValue());
                ReportUtil.libErrorW(ReportUtil.TAG.JOINROOM, code, "roomId", roomId);
                // Clearing the flag lets a later join run. Subscribes queued behind this join stay
                // in the queue.
                executing = false;
                onFailedCallback(code, callBack);
            }
        });
    }

    private void onJoinRoomSuccess(final String roomId, final RCRTCRoomType roomType, List<RTCUser> list, String[] result, IRCRTCResultDataCallback<RCRTCRoom> callBack) {

        // The room is built first, because the token lookup on the next line and the success
        // callback both read mEngine.mRoom.
        handleRoomInfo(roomId, roomType, list, result);
        SignalManager.getInstance().setRtcToken(mEngine.mRoom.getRtcToken());

        initPeerConnection();

        RongRtcStatMagr.instance.setRoomId(roomId);
        // Live subscribes queued behind the join fail: a live is not watched from inside a room.
        while (!deferSubLiveMessages.isEmpty()) {
            onFailedCallback(RTCErrorCode.ILLEGALSTATE, (RCRTCLiveCallback) new MsgObjectWraper(deferSubLiveMessages.poll().obj).getData(2));
        }
        // The transition is requested before the caller is told of success.
        transitionTo(mEngine.mInRoomState);

        onSuccessCallback(mEngine.mRoom, callBack);
    }

    private void handleRoomInfo(final String roomId, final RCRTCRoomType type, List<RTCUser> list,
                                String[] result) {
        RCRoomImpl room = createRCRoom(roomId, type, list, result);
        mEngine.mRoom = room;
        SignalManager.getInstance().setRtcToken(room.getRtcToken());
    }


    private RCRoomImpl createRCRoom(String roomID, RCRTCRoomType type, List<RTCUser> list, String[] result) {
        RCLocalUserImpl localUser = new RCLocalUserImpl(mEngine.mUserId, null);
        Map<String, RCRTCRemoteUser> remoteUserMap = new HashMap<>();

        List<RCOutputStreamImpl> localOutputStreams = null;

        // Missing entries become null. The room constructor takes sessionId before rtcToken.
        String rtcToken = result.length >= 1 ? result[0] : null;
        String sessionId = result.length >= 2 ? result[1] : null;

        // Example: if the list holds the local uid plus users a and b, the local entry yields
        // localOutputStreams and the map gets keys a and b. A repeated uid keeps its last entry.
        if (!RongRTCUtils.isEmpty(list)) {
            FinLog.d(TAG, "RTCUser" + " size : " + list.size());
            for (RTCUser rtcUser : list) {
                String uid = rtcUser.getUid();
                FinLog.v(TAG, "uid" + " = " + uid);
                Map map = rtcUser.getData();
                String uris = null;
                if (map != null) {
                    // A user with no data, or no "uris" entry, is parsed with null.
                    uris = (String) map.get("uris");
                }

                FinLog.v(TAG, "uris" + " = " + uris);
                if (localUser.getUserId().equals(uid)) {
                    // 初始化本地用户输出流 需要解析设置所有属性
                    localOutputStreams = RCOutputStreamImpl.parseOutputStreams(uid, uris);
                } else {
                    // 需要解析注入用户类
                    RCRTCRemoteUser remoteUser = RCRemoteUserImpl.parseRemoteUser(uid, uris);
                    remoteUserMap.put(uid, remoteUser);
                }
            }
        }

        // Streams the server still lists for this user are withdrawn: an empty list "[]" is
        // written to the user's "uris" attribute, together with an unpublish message naming those
        // streams.
        sendUnpublishedCmd(localOutputStreams, roomID);
        // 断线重连管理类需要初始化房间信息
        RTCPingManager pingManager = new RTCPingManager(roomID, mEngine.mContext, mEngine.mConfig.isAutoReconnect());
        RCRoomImpl room = new RCRoomImpl(roomID, type, localUser, remoteUserMap, sessionId, rtcToken, pingManager, mEngine.mCallbackHandler);
        return room;
    }

    private void sendUnpublishedCmd(List<RCOutputStreamImpl> outputStreams, String roomId) {
        // A null or empty list sends no signal.
        if (RongRTCUtils.isEmpty(outputStreams)) {
            return;
        }
        List<MediaResourceInfo> unPublishList = new ArrayList<>();
        for (RCOutputStreamImpl stream :
                outputStreams) {
            unPublishList.add(new MediaResourceInfo(stream));
        }
        SignalManager.getInstance().rtcPutInnerData(roomId,
                RCAttributeType.USER, "uris", "[]", new UnPublishResourceMessage(unPublishList), null);

    }

    private void reportLog() {
        ReportUtil.libStatus(ReportUtil.TAG.RTCCONFIG, "config", mEngine.mConfig.formatLogString());
    }

    private void unInit(Message message) {
        // Pending deferred messages are dropped and only the uninit message is kept.
        // DisconnectingState, which handles EVENT_UNINIT, therefore receives it without earlier
        // requests ahead of it.
        mEngine.clearDeferredMessage();
        mEngine.deferMessage(message);
        transitionTo(mEngine.mDisConnectingState);
    }

    @Override
    public void exit() {
        super.exit();
        // Only the flag is reset here. The subscribe queue is emptied by the success handlers, not
        // on exit.
        executing = false;
    }

    @Override
    public String getName() {
        return TAG;
    }
}
