package cn.rongcloud.rtc.module;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCRemoteUserImpl;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.engine.RCEvent;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.RTCUser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the user in one room: made for each joined room (IdleState), it pings the room service
 * through IM every PING_INTERVAL ms on the main thread for as long as the room is the engine's
 * room, and stops by itself once it is not (the room was left or released).
 *
 * When a ping fails: with auto-reconnect on, it waits until IM is connected again and then asks
 * the engine to rejoin (EVENT_REJOIN_ROOM, 8101, whose handler calls reJoinRoom); no pings are sent
 * until the rejoin ends. A successful rejoin goes back to the engine as EVENT_REJOIN_ROOM_SUCCESS
 * (8102) with the room service's member list, which the engine reconciles through diffUsers before
 * reconnecting. With auto-reconnect off, or when the rejoin fails, the room ends:
 * EVENT_EXCEPTIONAL_QUIT_ROOM (9001), heard as onLeaveRoom(NETWORK_NOT_AVAILABLE).
 */
public class RTCPingManager {
    private static final String TAG = "RTCPingManager";
    /**
     * Time between two pings, in milliseconds.
     */
    private static final long PING_INTERVAL = 10 * 1000;

    private static final int STATE_PINGING = 0;
    private static final int STATE_WAITING_FOR_IM = 1;
    private static final int STATE_REJOINING = 2;
    private static final int STATE_ENDED = 3;

    private final String mRoomId;
    private final boolean mAutoReconnect;
    private final Handler mHandler;
    private volatile int mState = STATE_PINGING;

    private final Runnable mPingTask = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    public RTCPingManager(String roomId, Context context, boolean autoReconnect) {
        mRoomId = roomId;
        mAutoReconnect = autoReconnect;
        mHandler = new Handler(context.getMainLooper());
        mHandler.postDelayed(mPingTask, PING_INTERVAL);
    }

    /**
     * Joins the room again through IM (engine thread, on EVENT_REJOIN_ROOM). The RTC token of the
     * new join goes to the media signalling.
     */
    public void reJoinRoom(RCRTCRoomType roomType) {
        FinLog.i(TAG, "reJoinRoom: " + mRoomId);
        SignalManager.getInstance().joinRoom(mRoomId, roomType, false, new IRongCallback.IRTCJoinRoomCallbackEx<String[]>() {
            @Override
            public void onSuccess(List<RTCUser> users, String[] result) {
                FinLog.i(TAG, "reJoinRoom success: " + mRoomId);
                if (result != null && result.length >= 1) {
                    SignalManager.getInstance().setRtcToken(result[0]);
                }
                mState = STATE_PINGING;
                RTCEngineImpl.getInstance().sendMessage(RCEvent.EVENT_REJOIN_ROOM_SUCCESS, users);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                FinLog.e(TAG, "reJoinRoom failed: " + mRoomId + ", " + errorCode);
                mState = STATE_ENDED;
                RTCEngineImpl.getInstance().sendMessage(RCEvent.EVENT_EXCEPTIONAL_QUIT_ROOM);
            }
        });
    }

    /**
     * Brings the room's remote users in line with the room service's member list (engine thread):
     * users no longer listed leave (onUserLeft), newly listed users join (onUserJoined, then
     * onRemoteUserPublishResource for their streams), and for the others the streams are matched
     * by tag and media type: streams gone are unpublished, new ones published, and a kept stream
     * takes the server's URI and state (a state change is heard as a mute/enable event). The local
     * user's own entry is skipped.
     */
    public void diffUsers(RCRoomImpl room, List<RTCUser> remoteUsers) {
        String localUserId = room.getLocalUser().getUserId();
        IRCRTCRoomEventsListener listener = room.getEventsListener();

        Map<String, RTCUser> serverUsers = new LinkedHashMap<>();
        if (remoteUsers != null) {
            for (RTCUser user : remoteUsers) {
                if (!TextUtils.equals(localUserId, user.getUid())) {
                    serverUsers.put(user.getUid(), user);
                }
            }
        }

        for (RCRTCRemoteUser user : room.getRemoteUsers()) {
            if (!serverUsers.containsKey(user.getUserId())) {
                FinLog.i(TAG, "diffUsers: gone " + user.getUserId());
                room.removeRemoteUser(user.getUserId());
                ReportUtil.libStatus(ReportUtil.TAG.ONREMOTEUSERLEFT, "uid", user.getUserId());
                if (listener != null) {
                    listener.onUserLeft(user);
                }
            }
        }

        for (RTCUser serverUser : serverUsers.values()) {
            String userId = serverUser.getUid();
            Map data = serverUser.getData();
            String uris = data == null ? null : (String) data.get("uris");
            RCRemoteUserImpl listed = RCRemoteUserImpl.parseRemoteUser(userId, uris);
            RCRemoteUserImpl known = (RCRemoteUserImpl) room.getRemoteUser(userId);
            if (known == null) {
                FinLog.i(TAG, "diffUsers: new " + userId);
                room.addRemoteUser(listed);
                ReportUtil.libStatus(ReportUtil.TAG.ONREMOTEUSERJOINED, "uid", userId);
                if (listener != null) {
                    listener.onUserJoined(listed);
                }
                if (!listed.getStreams().isEmpty()) {
                    ReportUtil.reportRemoteUserResource(true, room.getRoomId(), userId, listed.getStreams());
                    if (listener != null) {
                        listener.onRemoteUserPublishResource(listed, listed.getStreams());
                    }
                }
            } else {
                diffStreams(room, known, listed.getStreams(), listener);
            }
        }
    }

    private void diffStreams(RCRoomImpl room, RCRemoteUserImpl known, List<RCRTCInputStream> listedStreams,
                             IRCRTCRoomEventsListener listener) {
        List<RCRTCInputStream> removed = new ArrayList<>();
        for (RCRTCInputStream kept : known.getStreams()) {
            if (find(listedStreams, kept.getTag(), kept.getMediaType()) == null) {
                known.removeStream(kept.getStreamId(), kept.getMediaType());
                removed.add(kept);
            }
        }
        List<RCRTCInputStream> added = new ArrayList<>();
        for (RCRTCInputStream listed : listedStreams) {
            RCInputStreamImpl kept = (RCInputStreamImpl) known.getStream(listed.getTag(), listed.getMediaType());
            if (kept == null) {
                known.addStream(listed);
                added.add(listed);
                continue;
            }
            if (!TextUtils.equals(kept.getUri(), listed.getUri())) {
                FinLog.i(TAG, "diffUsers: drift " + kept.getUri() + " --> " + listed.getUri());
                kept.setUri(listed.getUri());
                kept.setStreamId(listed.getStreamId());
            }
            if (kept.getResourceState() != listed.getResourceState()) {
                kept.setResourceState(listed.getResourceState());
                if (listener != null) {
                    if (kept.getMediaType() == RCRTCMediaType.AUDIO) {
                        listener.onRemoteUserMuteAudio(known, kept, !isNormal(kept));
                    } else {
                        listener.onRemoteUserMuteVideo(known, kept, isNormal(kept));
                    }
                }
            }
        }
        if (!removed.isEmpty()) {
            ReportUtil.reportRemoteUserResource(false, room.getRoomId(), known.getUserId(), removed);
            if (listener != null) {
                listener.onRemoteUserUnpublishResource(known, removed);
            }
        }
        if (!added.isEmpty()) {
            ReportUtil.reportRemoteUserResource(true, room.getRoomId(), known.getUserId(), added);
            if (listener != null) {
                listener.onRemoteUserPublishResource(known, added);
            }
        }
    }

    private static boolean isNormal(RCRTCInputStream stream) {
        return RCRTCResourceState.NORMAL.equals(stream.getResourceState());
    }

    private static RCRTCInputStream find(List<RCRTCInputStream> streams, String tag, RCRTCMediaType mediaType) {
        for (RCRTCInputStream stream : streams) {
            if (stream.getMediaType() == mediaType && TextUtils.equals(stream.getTag(), tag)) {
                return stream;
            }
        }
        return null;
    }

    /**
     * Main thread, every PING_INTERVAL ms while the room lives.
     */
    private void onTick() {
        if (!isRoomAlive()) {
            FinLog.i(TAG, "room " + mRoomId + " ended, ping stops");
            return;
        }
        mHandler.postDelayed(mPingTask, PING_INTERVAL);
        int state = mState;
        if (state == STATE_WAITING_FOR_IM) {
            if (isIMConnected()) {
                requestRejoin();
            }
            return;
        }
        if (state != STATE_PINGING) {
            return;
        }
        SignalManager.getInstance().rtcPing(mRoomId, new IRCRTCResultCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailed(final RTCErrorCode errorCode) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPingFailed(errorCode);
                    }
                });
            }
        });
    }

    private void onPingFailed(RTCErrorCode errorCode) {
        if (mState != STATE_PINGING || !isRoomAlive()) {
            return;
        }
        FinLog.e(TAG, "ping failed: " + mRoomId + ", " + errorCode + ", autoReconnect: " + mAutoReconnect);
        if (mAutoReconnect) {
            mState = STATE_WAITING_FOR_IM;
            if (isIMConnected()) {
                requestRejoin();
            }
        } else {
            mState = STATE_ENDED;
            RTCEngineImpl.getInstance().sendMessage(RCEvent.EVENT_EXCEPTIONAL_QUIT_ROOM);
        }
    }

    private void requestRejoin() {
        mState = STATE_REJOINING;
        RTCEngineImpl.getInstance().sendMessage(RCEvent.EVENT_REJOIN_ROOM);
    }

    /**
     * True while the engine's room is the one this manager was made for.
     */
    private boolean isRoomAlive() {
        RCRTCRoom room = RTCEngineImpl.getInstance().getRoom();
        return room instanceof RCRoomImpl && ((RCRoomImpl) room).getPingManager() == this;
    }

    private static boolean isIMConnected() {
        return RongIMClient.getInstance().getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED;
    }
}
