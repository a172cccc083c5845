package cn.rongcloud.rtc;

import android.content.Context;

import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.api.stream.RCRTCAudioInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.utils.ResourceTools;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.RoomService;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.RTCStatusDate;

import mediaserver.MediaServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Shared set-up of the tests: the media server stand-in on 127.0.0.1, the IM stand-in signed in as "alice",
 * and helpers that wait for results while the main looper (where the SDK delivers callbacks) runs. Each test
 * class runs in a JVM of its own (surefire reuseForks=false), since the engine and the IM library are
 * singletons; tests inside a class use their own room ids and end with the engine uninited.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RTCTestBase {
    protected static final String ME = "alice";
    protected Context context;
    protected MediaServer server;
    protected final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    protected final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    protected final List<RCRTCInputStream> got = new ArrayList<>();

    @Before
    public void startServices() {
        context = RuntimeEnvironment.getApplication();
        server = new MediaServer(0);
        server.start();
        RCRTCEngine.getInstance().setMediaServerUrl(server.getUrl());
    }

    @After
    public void stopServices() {
        RTCEngineImpl engine = RTCEngineImpl.getInstance();
        if ("InRoomState".equals(stateName())) {
            engine.leaveRoom(callback());
            await();
        }
        if (!"UnInitState".equals(stateName())) {
            engine.unInit();
            awaitState("UnInitState");
        }
        server.stop();
    }

    /** A live subscribe's callback: the result in {@link #results}, each stream in {@link #got} and {@link #events}. */
    protected RCRTCLiveCallback live() {
        return new RCRTCLiveCallback() {
            @Override
            public void onSuccess() {
                results.add("ok");
            }

            @Override
            public void onFailed(RTCErrorCode code) {
                results.add(code);
            }

            @Override
            public void onVideoStreamReceived(RCRTCVideoInputStream stream) {
                got.add(stream);
                events.add("video:" + stream.getStreamId());
            }

            @Override
            public void onAudioStreamReceived(RCRTCAudioInputStream stream) {
                got.add(stream);
                events.add("audio:" + stream.getStreamId());
            }
        };
    }

    /** Signs in through the IM stand-in (which loads the SDK's module) and returns the connect result. */
    protected Object signIn(String userId) {
        RongIMClient.init(context, "test-app-key");
        RongIMClient.getInstance().connect(userId, new RongIMClient.ConnectCallback() {
            @Override
            public void onSuccess(String id) {
                results.add(id);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                results.add(errorCode);
            }
        });
        return await();
    }

    /** Signs in as ME and inits the engine with the given config; waits until the engine is idle. */
    protected void startEngine(RCRTCConfig config) {
        signIn(ME);
        RCRTCEngine.getInstance().init(context, config);
        awaitState("IdleState");
    }

    protected void startEngine() {
        startEngine(RCRTCConfig.Builder.create().build());
    }

    /** Joins a room and registers a listener that records each room event in {@link #events}. */
    protected RCRTCRoom joinRoom(String roomId, RCRTCRoomType type) {
        final RCRTCRoom[] joined = new RCRTCRoom[1];
        IRCRTCResultDataCallback<RCRTCRoom> callback = new IRCRTCResultDataCallback<RCRTCRoom>() {
            @Override
            public void onSuccess(RCRTCRoom room) {
                joined[0] = room;
                results.add("ok");
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                results.add(errorCode);
            }
        };
        if (type == null) {
            RCRTCEngine.getInstance().joinRoom(roomId, callback);
        } else {
            RCRTCEngine.getInstance().joinRoom(roomId, type, callback);
        }
        assertEquals("ok", await());
        joined[0].registerRoomListener(new RecordingListener());
        return joined[0];
    }

    protected RCRTCRoom joinRoom(String roomId) {
        return joinRoom(roomId, null);
    }

    /**
     * Acts as another user's SDK: joins the room through the room service if needed, publishes the given
     * media ("audio", "video") under the tag through the media server, and announces them to the room.
     * Returns the media server's publishList.
     */
    protected JSONArray remotePublish(String roomId, String userId, String tag, String... kinds) throws Exception {
        RoomService rooms = RoomService.getInstance();
        if (rooms.getRTCToken(roomId, userId) == null) {
            rooms.joinRoom(roomId, 0, userId);
        }
        StringBuilder offer = new StringBuilder("v=0");
        for (String kind : kinds) {
            String streamId = userId + "_" + tag;
            offer.append("\r\nm=").append(kind).append("\r\na=msid:").append(streamId).append(' ')
                    .append(streamId).append('_').append(kind);
        }
        JSONObject answer = server.exchange(roomId, 0, userId, rooms.getRTCToken(roomId, userId), offer.toString());
        JSONArray published = answer.getJSONArray("publishList");
        List<MediaResourceInfo> resources = new ArrayList<>();
        for (int i = 0; i < published.length(); i++) {
            resources.add(new MediaResourceInfo(published.getJSONObject(i), userId));
        }
        rooms.setUserResource(roomId, userId, new RTCStatusDate[] {new RTCStatusDate("uris", published.toString())},
                "RCRTC:TotalContentResources",
                new RTCStatusDate[] {new RTCStatusDate("RCRTC:PublishResource", ResourceTools.getURIS(resources, true, ""))});
        return published;
    }

    /** A callback that puts "ok" or the error code into {@link #results}. */
    protected IRCRTCResultCallback callback() {
        return new IRCRTCResultCallback() {
            @Override
            public void onSuccess() {
                results.add("ok");
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                results.add(errorCode);
            }
        };
    }

    /** A data callback that puts the data (or "null") or the error code into {@link #results}. */
    protected <T> IRCRTCResultDataCallback<T> dataCallback() {
        return new IRCRTCResultDataCallback<T>() {
            @Override
            public void onSuccess(T data) {
                results.add(data == null ? "null" : data);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                results.add(errorCode);
            }
        };
    }

    /** The next result; fails after 10 s. */
    protected Object await() {
        return poll(results, "a result");
    }

    /** The next room event (see {@link RecordingListener} for their form); fails after 10 s. */
    protected String awaitEvent() {
        return (String) poll(events, "a room event");
    }

    /** Waits for the room event that starts with the prefix, skipping others. */
    protected String awaitEvent(String prefix) {
        for (int i = 0; i < 20; i++) {
            String event = awaitEvent();
            if (event.startsWith(prefix)) {
                return event;
            }
        }
        fail("no room event " + prefix);
        return null;
    }

    private Object poll(BlockingQueue<?> queue, String what) {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Object next = queue.poll(25, TimeUnit.MILLISECONDS);
                if (next != null) {
                    return next;
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("no " + what + " within 10 s");
        return null;
    }

    /** Lets the engine thread and the main looper run for about the given time. */
    protected void idle(long millis) {
        for (long waited = 0; waited < millis; waited += 25) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The name of the engine's current state. */
    protected static String stateName() {
        try {
            Field field = RTCEngineImpl.class.getDeclaredField("mCurrentState");
            field.setAccessible(true);
            Object state = field.get(RTCEngineImpl.getInstance());
            return state == null ? null : (String) state.getClass().getMethod("getName").invoke(state);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected void awaitState(String name) {
        for (int i = 0; i < 400 && !name.equals(stateName()); i++) {
            idle(25);
        }
        assertEquals(name, stateName());
    }

    /** Records room events as "joined:user", "left:user", "offline:user", "published:user:n",
     * "unpublished:user:n", "muteAudio:user:bool", "muteVideo:user:bool", "videoTrack:user:tag",
     * "firstFrame:user:tag", "leave:reason", "kicked", "message:objectName". */
    protected class RecordingListener implements IRCRTCRoomEventsListener {
        @Override
        public void onRemoteUserPublishResource(RCRTCRemoteUser remoteUser, List<RCRTCInputStream> streams) {
            events.add("published:" + remoteUser.getUserId() + ":" + streams.size());
        }

        @Override
        public void onRemoteUserMuteAudio(RCRTCRemoteUser remoteUser, RCRTCInputStream stream, boolean mute) {
            events.add("muteAudio:" + remoteUser.getUserId() + ":" + mute);
        }

        @Override
        public void onRemoteUserMuteVideo(RCRTCRemoteUser remoteUser, RCRTCInputStream stream, boolean enable) {
            events.add("muteVideo:" + remoteUser.getUserId() + ":" + enable);
        }

        @Override
        public void onRemoteUserUnpublishResource(RCRTCRemoteUser remoteUser, List<RCRTCInputStream> streams) {
            events.add("unpublished:" + remoteUser.getUserId() + ":" + streams.size());
        }

        @Override
        public void onUserJoined(RCRTCRemoteUser remoteUser) {
            events.add("joined:" + remoteUser.getUserId());
        }

        @Override
        public void onUserLeft(RCRTCRemoteUser remoteUser) {
            events.add("left:" + remoteUser.getUserId());
        }

        @Override
        public void onUserOffline(RCRTCRemoteUser remoteUser) {
            events.add("offline:" + remoteUser.getUserId());
        }

        @Override
        public void onVideoTrackAdd(String userId, String tag) {
            events.add("videoTrack:" + userId + ":" + tag);
        }

        @Override
        public void onFirstRemoteVideoFrame(String userId, String tag) {
            events.add("firstFrame:" + userId + ":" + tag);
        }

        @Override
        public void onLeaveRoom(int reasonCode) {
            events.add("leave:" + reasonCode);
        }

        @Override
        public void onReceiveMessage(Message message) {
            events.add("message:" + message.getObjectName());
        }

        @Override
        public void onKickedByServer() {
            events.add("kicked");
        }
    }
}
