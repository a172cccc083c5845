/*
 * Runs one call end to end under Robolectric: it starts a local media server, connects IM as
 * alice, points the RTC engine at that server, joins a room, publishes default streams, then acts
 * as a second user bob through the room service and the media server. Every asynchronous callback
 * adds one string to the shared results queue, and await() takes them one at a time while running
 * the main looper, so each print shows the answer to the step just before it. The room listener is
 * registered before bob's resources are set, so it is in place to hear his publish and subscribe
 * to it. The engine leaves and uninitialises before the media server is stopped.
 */
import android.content.Context;

import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.utils.ResourceTools;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.RoomService;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.RTCStatusDate;

import mediaserver.MediaServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The example app: one call in a room with a second user, run under Robolectric (the Android host here).
 * Start it with: mvn -B -q test -Dtest=CallExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {
    /**
     * One room id shared by alice's joinRoom and all of bob's room service and media server calls,
     * so both users meet in the same room.
     */
    private static final String ROOM = "example-room";
    /**
     * Filled from callbacks and drained by await(); each step expects its own entry, so an extra
     * entry would be read by a later await and shift every following print by one.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MediaServer mediaServer = new MediaServer(0);
        mediaServer.start();
        print("media server", mediaServer.getUrl());

        RongIMClient.init(context, "example-app-key");
        RongIMClient.getInstance().connect("alice", new RongIMClient.ConnectCallback() {
            @Override
            public void onSuccess(String userId) {
                results.add("connected as " + userId);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                results.add("failed " + errorCode);
            }
        });
        print("IM connect", await());

        RCRTCEngine engine = RCRTCEngine.getInstance();
        engine.setMediaServerUrl(mediaServer.getUrl());
        engine.init(context, RCRTCConfig.Builder.create().build());
        print("engine init", "done");

        // A one-element array lets the anonymous callback store the room, because locals captured
        // by an inner class must be effectively final.
        final RCRTCRoom[] room = new RCRTCRoom[1];
        engine.joinRoom(ROOM, new IRCRTCResultDataCallback<RCRTCRoom>() {
            @Override
            public void onSuccess(RCRTCRoom rcrtcRoom) {
                room[0] = rcrtcRoom;
                results.add("joined " + rcrtcRoom.getRoomId());
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                results.add("failed " + errorCode);
            }
        });
        // room[0] is only set on success; if the join fails, await returns the "failed" text and
        // the next line dereferences null.
        print("join room", await());
        room[0].registerRoomListener(new IRCRTCRoomEventsListener() {
            @Override
            public void onRemoteUserPublishResource(RCRTCRemoteUser remoteUser, List<RCRTCInputStream> streams) {
                results.add(remoteUser.getUserId() + " published " + streams.size() + " streams");
                // Subscribes to all of bob's announced streams at once; this adds "subscribed" to
                // results, and together with onVideoTrackAdd it gives the two entries read by the
                // "subscribe" step.
                room[0].getLocalUser().subscribeStreams(streams, callback("subscribed"));
            }

            @Override
            public void onRemoteUserMuteAudio(RCRTCRemoteUser remoteUser, RCRTCInputStream stream, boolean mute) {
            }

            @Override
            public void onRemoteUserMuteVideo(RCRTCRemoteUser remoteUser, RCRTCInputStream stream, boolean enable) {
            }

            @Override
            public void onRemoteUserUnpublishResource(RCRTCRemoteUser remoteUser, List<RCRTCInputStream> streams) {
            }

            @Override
            public void onUserJoined(RCRTCRemoteUser remoteUser) {
                results.add(remoteUser.getUserId() + " joined");
            }

            @Override
            public void onUserLeft(RCRTCRemoteUser remoteUser) {
            }

            @Override
            public void onUserOffline(RCRTCRemoteUser remoteUser) {
            }

            @Override
            public void onVideoTrackAdd(String userId, String tag) {
                results.add("video track of " + userId + " (" + tag + ") added");
            }

            @Override
            public void onFirstRemoteVideoFrame(String userId, String tag) {
            }

            @Override
            public void onLeaveRoom(int reason) {
            }

            @Override
            public void onKickedByServer() {
            }

            @Override
            public void onReceiveMessage(Message message) {
            }
        });

        room[0].getLocalUser().publishDefaultStreams(callback("published"));
        print("publish default streams", await());

        // A second user, bob, joins through the room service and publishes audio and video through the
        // media server, as his own SDK would.
        RoomService roomService = RoomService.getInstance();
        roomService.joinRoom(ROOM, 0, "bob");
        // The entry read here comes from onUserJoined ("bob joined") on alice's listener.
        print("second user", await());
        // One audio and one video section, both under the stream id bob_main, in the userId_tag
        // form used for stream ids elsewhere.
        String offer = "v=0\r\nm=audio\r\na=msid:bob_main bob_main_audio\r\nm=video\r\na=msid:bob_main bob_main_video";
        // The media server checks bob against the RTC token from the room service; its reply's
        // publishList holds one JSON entry per resource it accepted.
        JSONArray published = mediaServer.exchange(ROOM, 0, "bob", roomService.getRTCToken(ROOM, "bob"), offer)
                .getJSONArray("publishList");
        List<MediaResourceInfo> resources = new ArrayList<>();
        for (int i = 0; i < published.length(); i++) {
            resources.add(new MediaResourceInfo(published.getJSONObject(i), "bob"));
        }
        // Stores bob's raw publish list under "uris" and the URIs built by ResourceTools under
        // "RCRTC:PublishResource"; the entry awaited next is the one alice's listener adds when it
        // reports that publish.
        roomService.setUserResource(ROOM, "bob", new RTCStatusDate[] {new RTCStatusDate("uris", published.toString())},
                "RCRTC:TotalContentResources",
                new RTCStatusDate[] {new RTCStatusDate("RCRTC:PublishResource", ResourceTools.getURIS(resources, true, ""))});
        print("room event", await());
        // The subscribe result and the remote video track arrive in either order.
        print("subscribe", await() + "; " + await());

        // The room is left before unInit, and the media server is stopped only after both have
        // finished, so the engine never loses its server mid-call.
        engine.leaveRoom(callback("left"));
        print("leave room", await());
        engine.unInit();
        print("engine unInit", "done");
        mediaServer.stop();
    }

    /**
     * Builds a callback that adds exactly one entry per outcome: the given success text, or
     * "failed " plus the error code.
     */
    private IRCRTCResultCallback callback(final String success) {
        return new IRCRTCResultCallback() {
            @Override
            public void onSuccess() {
                results.add(success);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                results.add("failed " + errorCode);
            }
        };
    }

    /** Waits for the next result, letting the main looper (where callbacks arrive) run meanwhile. */
    private String await() throws InterruptedException {
        // Up to 400 rounds of a 25 ms poll, which is 10,000 ms, the 10 s named in the timeout
        // text. Each round idles the main looper first, so callbacks posted there run and can fill
        // the queue before it is polled.
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            String result = results.poll(25, TimeUnit.MILLISECONDS);
            if (result != null) {
                return result;
            }
        }
        // Returns text rather than throwing, so the example goes on and prints the timeout as that
        // step's result.
        return "no answer within 10 s";
    }

    private static void print(String step, String result) {
        System.out.println("[example] " + step + ": " + result);
    }
}
