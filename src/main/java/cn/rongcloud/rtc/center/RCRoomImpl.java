package cn.rongcloud.rtc.center;

import android.os.Handler;

import cn.rongcloud.rtc.api.RCRTCLocalUser;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;
import cn.rongcloud.rtc.engine.RCEvent;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.module.RTCPingManager;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The joined room: its ids, the local user, the remote users the engine keeps up to date from the
 * room's messages, and the room's events. The engine changes it on its own thread; the app reads it
 * from any thread.
 */
public class RCRoomImpl implements RCRTCRoom {
    private static final String TAG = "RCRoomImpl";

    private final String mRoomId;
    private final RCRTCRoomType mRoomType;
    private final RCLocalUserImpl mLocalUser;
    private final Map<String, RCRTCRemoteUser> mRemoteUsers = new ConcurrentHashMap<>();
    /**
     * The room service's session id for this join (used for the live's MCU config).
     */
    private final String mSessionId;
    /**
     * The token the media server takes for this room.
     */
    private final String mRtcToken;
    /**
     * This client's own id for the session, sent with every media server request of the room.
     */
    private final String mClientSessionId;
    private final RTCPingManager mPingManager;
    private final Handler mCallbackHandler;
    private volatile IRCRTCRoomEventsListener mAppListener;

    /**
     * The listener the engine calls, on its own thread, for as long as the room lives. Each event
     * goes to the listener the app has registered at that moment, on the callback handler's thread;
     * an event with no app listener is dropped.
     */
    private final IRCRTCRoomEventsListener mEventsListener = new IRCRTCRoomEventsListener() {
        @Override
        public void onRemoteUserPublishResource(final RCRTCRemoteUser remoteUser, final List<RCRTCInputStream> streams) {
            post(new AppEvent() {
                @Override
                void deliver(IRCRTCRoomEventsListener listener) {
                    listener.onRemoteUserPublishResource(remoteUser, streams);
                }
            });
        }

        @Override
        public void onRemoteUserMuteAudio(final RCRTCRemoteUser remoteUser, final RCRTCInputStream stream, final boolean mute) {
            post(new AppEvent() {
                @Override
                void deliver(IRCRTCRoomEventsListener listener) {
                    listener.onRemoteUserMuteAudio(remoteUser, stream, mute);
                }
            });
        }

        @Override
        public void onRemoteUserMuteVideo(final RCRTCRemoteUser remoteUser, final RCRTCInputStream stream, final boolean enable) {
            post(new AppEvent() {
                @Override
                void deliver(IRCRTCRoomEventsListener listener) {
                    listener.onRemoteUserMuteVideo(remoteUser, stream, enable);
                }
            });
        }

        @Override
        public void onRemoteUserUnpublishResource(final RCRTCRemoteUser remoteUser, final List<RCRTCInputStream> streams) {
            post(new AppEvent() {
                @Override
                void deliver(IRCRTCRoomEventsListener listener) {
                    listener.onRemoteUserUnpublishResource(remoteUser, streams);
                }
            });
        }

        @Override
        public void onUserJoined(final RCRTCRemoteUser remoteUser) {
            post(new AppEvent() {
                @Override
                void deliver(IRCRTCRoomEventsListener listener) {
                    listener.onUserJoined(remoteUser);
                }
            });
        }

        @Override
        public void onUserLeft(final RCRTCRemoteUser remoteUser) {
            post(new AppEvent() {
                @Override
                void deliver(IRCRTCRoomEventsListener listener) {
                    listener.onUserLeft(remoteUser);
                }
            });
        }

        @Override
        public void onUserOffline(final RCRTCRemoteUser remoteUser) {
            post(new AppEvent() {
                @Override
                void deliver(IRCRTCRoomEventsListener listener) {
                    listener.onUserOffline(remoteUser);
                }
            });
        }

        @Override
        public void onVideoTrackAdd(final String userId, final String tag) {
            post(new AppEvent() {
                @Override
                void deliver(IRCRTCRoomEventsListener listener) {
                    listener.onVideoTrackAdd(userId, tag);
                }
            });
        }

        @Override
        public void onFirstRemoteVideoFrame(final String userId, final String tag) {
            post(new AppEvent() {
                @Override
                void deliver(IRCRTCRoomEventsListener listener) {
                    listener.onFirstRemoteVideoFrame(userId, tag);
                }
            });
        }

        @Override
        public void onLeaveRoom(final int reasonCode) {
            post(new AppEvent() {
                @Override
                void deliver(IRCRTCRoomEventsListener listener) {
                    listener.onLeaveRoom(reasonCode);
                }
            });
        }

        @Override
        public void onReceiveMessage(final Message message) {
            post(new AppEvent() {
                @Override
                void deliver(IRCRTCRoomEventsListener listener) {
                    listener.onReceiveMessage(message);
                }
            });
        }

        @Override
        public void onKickedByServer() {
            post(new AppEvent() {
                @Override
                void deliver(IRCRTCRoomEventsListener listener) {
                    listener.onKickedByServer();
                }
            });
        }
    };

    /**
     * An event for the listener the app has registered when the event is raised.
     */
    private abstract static class AppEvent implements Runnable {
        IRCRTCRoomEventsListener listener;

        abstract void deliver(IRCRTCRoomEventsListener listener);

        @Override
        public void run() {
            deliver(listener);
        }
    }

    private void post(AppEvent event) {
        event.listener = mAppListener;
        if (event.listener != null) {
            mCallbackHandler.post(event);
        }
    }

    /**
     * @param remoteUsers     the other members as the room service listed them at join, by user id
     * @param sessionId       the room service's session id (second string of the join result)
     * @param rtcToken        the media server token (first string of the join result)
     * @param callbackHandler where the app hears the room's events
     */
    public RCRoomImpl(String roomId, RCRTCRoomType roomType, RCLocalUserImpl localUser,
                      Map<String, RCRTCRemoteUser> remoteUsers, String sessionId, String rtcToken,
                      RTCPingManager pingManager, Handler callbackHandler) {
        mRoomId = roomId;
        mRoomType = roomType;
        mLocalUser = localUser;
        mRemoteUsers.putAll(remoteUsers);
        mSessionId = sessionId;
        mRtcToken = rtcToken;
        mClientSessionId = UUID.randomUUID().toString();
        mPingManager = pingManager;
        mCallbackHandler = callbackHandler;
    }

    @Override
    public String getRoomId() {
        return mRoomId;
    }

    public RCRTCRoomType getRoomType() {
        return mRoomType;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public String getClientSessionId() {
        return mClientSessionId;
    }

    public String getRtcToken() {
        return mRtcToken;
    }

    @Override
    public RCRTCLocalUser getLocalUser() {
        return mLocalUser;
    }

    @Override
    public List<RCRTCRemoteUser> getRemoteUsers() {
        return new ArrayList<>(mRemoteUsers.values());
    }

    @Override
    public RCRTCRemoteUser getRemoteUser(String userId) {
        if (userId == null) {
            return null;
        }
        return mRemoteUsers.get(userId);
    }

    /**
     * A user already known under the same id is replaced.
     */
    public void addRemoteUser(RCRTCRemoteUser remoteUser) {
        mRemoteUsers.put(remoteUser.getUserId(), remoteUser);
    }

    public void removeRemoteUser(String userId) {
        mRemoteUsers.remove(userId);
    }

    public RTCPingManager getPingManager() {
        return mPingManager;
    }

    /**
     * Never null: the engine's side of the room's events (see mEventsListener).
     */
    public IRCRTCRoomEventsListener getEventsListener() {
        return mEventsListener;
    }

    @Override
    public void registerRoomListener(IRCRTCRoomEventsListener listener) {
        mAppListener = listener;
    }

    /**
     * Posts 3306; the callback hears the IM result.
     */
    @Override
    public void sendMessage(MessageContent message, IRongCallback.ISendMessageCallback callback) {
        RTCEngineImpl.getInstance().sendMessage(RCEvent.EVENT_SEND_IMSIGNAL, message, callback);
    }

    /**
     * Ends the room: the remote users' streams are released, the remote users and the app's
     * listener dropped. Events already posted still reach the listener. Ids and type stay readable.
     * (The ping manager stops by itself once the engine no longer holds the room.)
     */
    public void release() {
        FinLog.i(TAG, "release room " + mRoomId);
        for (RCRTCRemoteUser user : mRemoteUsers.values()) {
            for (RCRTCInputStream stream : user.getStreams()) {
                ((RCStreamImpl) stream).release();
            }
        }
        mRemoteUsers.clear();
        mAppListener = null;
    }
}
