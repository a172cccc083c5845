/*
 * Drives a local user's publish, unpublish, subscribe, stream switch and resource-state changes
 * against the test media server and the room service. A second member, bob, joins first and acts
 * as the observer. enter() prepares the room and sets me and room. Each test then checks the
 * server's publish list, the room user data "uris" (a JSON string) and the messages bob receives.
 * The last test calls ResourceTools.getUnpubJSON directly. Callback results arrive through the
 * inherited await().
 */
package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.RTCTestBase;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCLocalUser;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCMicOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoOutputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCParamsType.RCRTCVideoResolution;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoInputStreamImpl;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.utils.ResourceTools;

import io.rong.imlib.RoomService;
import io.rong.imlib.model.Message;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class PubSubTest extends RTCTestBase {
    private final RoomService rooms = RoomService.getInstance();
    /**
     * Filled by bob's message receiver and drained by nextReceived().
     */
    private final LinkedBlockingQueue<Message> bob = new LinkedBlockingQueue<>();
    private RCRTCRoom room;
    private RCRTCLocalUser me;

    /** Joins the room after bob (who first publishes kinds under "main"); what bob receives goes to {@link #bob}. */
    private void enter(String roomId, String... kinds) throws Exception {
        startEngine();
        // Tiny streams are off, so a default publish gives exactly two resources.
        // publishWithTinyStream turns one on to get three.
        RTCEngineImpl.getInstance().setEnableTinyStream(false);
        // bob joins before us, so he is already a remote user when we join, and he receives our
        // resource messages.
        rooms.joinRoom(roomId, 0, "bob");
        if (kinds.length > 0) {
            // Each kind becomes a resource with tag "main", which tests later look up with
            // getStream("main", type).
            remotePublish(roomId, "bob", "main", kinds);
        }
        rooms.setMessageReceiver("bob", new RoomService.MessageReceiver() {
            @Override
            public void onReceived(Message message) {
                bob.add(message);
            }
        });
        room = joinRoom(roomId);
        me = room.getLocalUser();
    }

    private void ok() {
        assertEquals("ok", await());
    }

    private <T> T nextReceived(Class<T> type) throws InterruptedException {
        // Waits up to 10 s for each message and skips messages of other types. A later call
        // therefore sees only messages after the one returned. Failing that, it throws once a 10 s
        // wait passes with no message.
        for (Message message; (message = bob.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (type.isInstance(message.getContent())) {
                return type.cast(message.getContent());
            }
        }
        throw new AssertionError("bob got no " + type);
    }

    /**
     * Collects the "uri" fields as a set, so comparisons do not depend on list order.
     */
    private Set<String> uris(JSONArray list) throws Exception {
        Set<String> uris = new HashSet<>();
        for (int i = 0; i < list.length(); i++) {
            uris.add(list.getJSONObject(i).getString("uri"));
        }
        return uris;
    }

    /**
     * The label tells apart results that share the one results queue when several requests are in
     * flight.
     */
    private IRCRTCResultCallback labelledCallback(final String label) {
        return new IRCRTCResultCallback() {
            @Override
            public void onSuccess() {
                results.add(label + ":ok");
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                results.add(label + ":" + errorCode);
            }
        };
    }

    @Test
    public void publishWithTinyStream() throws Exception {
        enter("r-pub");
        // Tiny on the default video adds a third resource, so the server, the local streams and
        // the user data must all agree on three uris.
        me.getDefaultVideoStream().enableTinyStream(true);
        me.publishDefaultStreams(callback());
        ok();
        Set<String> published = uris(server.getPublishList("r-pub", ME));
        assertEquals(3, published.size());
        Set<String> local = new HashSet<>();
        for (RCRTCOutputStream stream : me.getStreams()) {
            local.add(stream.getUri());
        }
        assertEquals(published, local);
        assertEquals(published, uris(new JSONArray(rooms.getUserData("r-pub", ME, null).get("uris"))));
        assertEquals(3, nextReceived(PublishResourceMessage.class).getPublishResource().size());
        // An empty stream list is rejected with ParameterError.
        me.publishStreams(new ArrayList<RCRTCOutputStream>(), callback());
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, await());
    }

    @Test
    public void unpublishAndCustomVideoStream() throws Exception {
        enter("r-unpub");
        RCRTCVideoOutputStream custom = RCRTCEngine.getInstance().createVideoStream("cus", RCRTCVideoStreamConfig.Builder.create().build());
        me.publishDefaultStreams(callback());
        ok();
        me.publishStream(custom, callback());
        ok();
        assertEquals(3, server.getPublishList("r-unpub", ME).length());
        me.unpublishDefaultStreams(callback());
        ok();
        me.unpublishStream(custom, callback());
        ok();
        assertNull(server.getPublishList("r-unpub", ME));
        assertEquals("[]", rooms.getUserData("r-unpub", ME, null).get("uris"));
        // Unpublishing the defaults sends one message with two resources. Unpublishing the custom
        // stream sends a second message with one resource.
        assertEquals(2, nextReceived(UnPublishResourceMessage.class).getUnPublishResource().size());
        assertEquals("cus", nextReceived(UnPublishResourceMessage.class).getUnPublishResource().get(0).getTag());
        assertNull(custom.getTrack());
        assertTrue(me.getStreams().isEmpty());
        // Reconfiguring the custom stream after it was unpublished must not reach the server:
        // republishing only the defaults leaves the resolution info null.
        custom.setVideoConfig(RCRTCVideoStreamConfig.Builder.create().build());
        me.publishDefaultStreams(callback());
        ok();
        assertEquals(2, server.getPublishList("r-unpub", ME).length());
        assertNull(server.getResolutionInfo("r-unpub", ME));
    }

    @Test
    public void unpublishRepublishesDriftedStreams() throws Exception {
        enter("r-drift");
        me.publishDefaultStreams(callback());
        ok();
        String oldUri = me.getDefaultAudioStream().getUri();
        // Ending our session on the server makes its resources differ from the local ones. The
        // unpublish then removes both old resources and publishes the remaining audio again under
        // the server's new uri.
        server.exit("r-drift", ME, rooms.getRTCToken("r-drift", ME));
        me.unpublishStream(me.getDefaultVideoStream(), callback());
        ok();
        assertEquals(2, nextReceived(UnPublishResourceMessage.class).getUnPublishResource().size());
        List<MediaResourceInfo> republished = nextReceived(PublishResourceMessage.class).getPublishResource();
        assertEquals(1, republished.size());
        assertNotEquals(oldUri, republished.get(0).getUri());
        assertEquals(server.getPublishList("r-drift", ME).getJSONObject(0).getString("uri"), republished.get(0).getUri());
    }

    @Test
    public void subscribeAndUnsubscribe() throws Exception {
        enter("r-sub", "audio", "video");
        RCRTCRemoteUser remote = room.getRemoteUser("bob");
        RCRTCInputStream remoteVideo = remote.getStream("main", RCRTCMediaType.VIDEO);
        RCRTCInputStream remoteAudio = remote.getStream("main", RCRTCMediaType.AUDIO);
        me.subscribeStreams(remote.getStreams(), callback());
        ok();
        // The subscription is expected to report a video track event for bob's "main" stream.
        assertEquals("videoTrack:bob:main", awaitEvent("videoTrack"));
        assertNotNull(remoteVideo.getTrack());
        assertNotNull(remoteAudio.getTrack());
        // carol is not in the room, so both subscribe and unsubscribe report resources that do not
        // exist.
        RCRTCInputStream ghost = new RCVideoInputStreamImpl("carol", "x", "carol_x");
        me.subscribeStream(ghost, callback());
        assertEquals(RTCErrorCode.RongRTCCodeSubscribeNotExistResources, await());
        me.unsubscribeStream(ghost, callback());
        assertEquals(RTCErrorCode.RongRTCCodeUnsubscribeNotExistResources, await());
        me.unsubscribeStream(remoteVideo, callback());
        ok();
        final List<String> reports = new ArrayList<>();
        RTCEngineImpl.getInstance().registerStatusReportListener(new IRCRTCStatusReportListener() {
            @Override
            public void onConnectionStats(String userId, String streamId, String trackId) {
                reports.add(trackId);
            }
        });
        idle(100);
        // Advances the main looper by one second, so status reports due in that time are
        // delivered. Only the still-subscribed audio track may appear.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList(remoteAudio.getTrack().id()), reports);
        // An unsubscribed stream goes back to INIT, while the audio stream stays SUBSCRIBED.
        assertEquals(RCRTCSubscribeState.INIT, ((RCInputStreamImpl) remoteVideo).getSubscribeState());
        assertEquals(RCRTCSubscribeState.SUBSCRIBED, ((RCInputStreamImpl) remoteAudio).getSubscribeState());
    }

    @Test
    public void switchToTinyAndRevertOnFailure() throws Exception {
        enter("r-sw", "video");
        RCRTCRemoteUser remote = room.getRemoteUser("bob");
        RCRTCVideoInputStream remoteVideo = (RCRTCVideoInputStream) remote.getStream("main", RCRTCMediaType.VIDEO);
        me.subscribeStream(remoteVideo, callback());
        ok();
        remote.switchStream(true, remoteVideo, callback());
        ok();
        assertEquals(RCRTCStreamType.TINY, remoteVideo.getStreamType());
        // With our token revoked, the switch back to the normal stream fails, and the stream type
        // must stay TINY.
        server.revokeToken(rooms.getRTCToken("r-sw", ME));
        remote.switchStream(false, remoteVideo, callback());
        assertEquals(RTCErrorCode.RongRTCCodeTokenInvalid, await());
        assertEquals(RCRTCStreamType.TINY, remoteVideo.getStreamType());
    }

    @Test
    public void microphoneDisableSignalsRoom() throws Exception {
        enter("r-mic");
        RCRTCMicOutputStream mic = me.getDefaultAudioStream();
        me.publishDefaultStreams(callback());
        ok();
        // Runs disable and then enable. Each toggle must change the mic's state, send one
        // ModifyResourceMessage for the mic's uri, and update the user data.
        for (boolean off : new boolean[] {true, false}) {
            mic.setMicrophoneDisable(off);
            assertEquals(off, mic.isMicrophoneDisable());
            RCRTCResourceState state = off ? RCRTCResourceState.DISABLED : RCRTCResourceState.NORMAL;
            assertEquals(state, mic.getResourceState());
            MediaResourceInfo info = nextReceived(ModifyResourceMessage.class).getModifyResource().get(0);
            assertEquals(mic.getUri(), info.getUri());
            assertEquals(state, info.getRCRTCResourceState());
            JSONArray data = new JSONArray(rooms.getUserData("r-mic", ME, null).get("uris"));
            for (int i = 0; i < data.length(); i++) {
                JSONObject resource = data.getJSONObject(i);
                // Only entries with mediaType 0, the mic's type, carry the new state; the others
                // must read 0.
                assertEquals(resource.getInt("mediaType") == 0 ? state.getValue() : 0, resource.getInt("state"));
            }
        }
    }

    @Test
    public void videoConfigReachesMediaServer() throws Exception {
        enter("r-cfg");
        me.publishDefaultStreams(callback());
        ok();
        RCRTCVideoResolution resolution = RCRTCVideoResolution.RESOLUTION_240_320;
        me.getDefaultVideoStream().setVideoConfig(RCRTCVideoStreamConfig.Builder.create().setVideoResolution(resolution).build());
        String info = null;
        // The resolution reaches the server asynchronously. The test polls up to 200 times at 50
        // ms, about 10 s.
        for (int i = 0; i < 200 && info == null; i++) {
            idle(50);
            info = server.getResolutionInfo("r-cfg", ME);
        }
        // The server records it as width "X" height under the default stream id, ME + "_default".
        assertEquals(resolution.getWidth() + "X" + resolution.getHeight(),
                new JSONObject(info).getJSONArray(ME + "_default").getJSONObject(0).getString("resolution"));
    }

    @Test
    public void queueRunsInOrderAndLeaveCancels() throws Exception {
        enter("r-q");
        // The 200 ms delay keeps each request in flight while the next ones are queued. a, b and c
        // must finish in call order, leaving only the video published.
        server.setResponseDelay(200);
        RCRTCMicOutputStream mic = me.getDefaultAudioStream();
        me.publishStream(mic, labelledCallback("a"));
        me.publishStream(me.getDefaultVideoStream(), labelledCallback("b"));
        me.unpublishStream(mic, labelledCallback("c"));
        assertEquals(Arrays.asList("a:ok", "b:ok", "c:ok"), Arrays.asList(await(), await(), await()));
        assertEquals(1, server.getPublishList("r-q", ME).length());
        me.publishStream(mic, labelledCallback("d"));
        me.unpublishStream(mic, labelledCallback("e"));
        RCRTCEngine.getInstance().leaveRoom(labelledCallback("l"));
        // d and e end with ILLEGALSTATE once leaveRoom runs. The order of the three results is not
        // fixed, so they are compared as a set.
        Set<Object> got = new HashSet<>(Arrays.asList(await(), await(), await()));
        assertEquals(new HashSet<Object>(Arrays.asList("d:" + RTCErrorCode.ILLEGALSTATE,
                "e:" + RTCErrorCode.ILLEGALSTATE, "l:ok")), got);
    }

    @Test
    public void failedPublishTakesItsTracksOff() throws Exception {
        enter("r-fail", "audio");
        List<RCRTCInputStream> remoteStreams = room.getRemoteUser("bob").getStreams();
        me.subscribeStreams(remoteStreams, callback());
        ok();
        // After bob leaves the server, our subscription points at a resource that no longer
        // exists. The publish fails with SubscribeNotExistResources and keeps no local streams.
        server.exit("r-fail", "bob", rooms.getRTCToken("r-fail", "bob"));
        me.publishDefaultStreams(callback());
        assertEquals(RTCErrorCode.RongRTCCodeSubscribeNotExistResources, await());
        assertTrue(me.getStreams().isEmpty());
        // Once the stale subscription is dropped, publishing succeeds again.
        me.unsubscribeStreams(remoteStreams, callback());
        ok();
        me.publishStream(me.getDefaultAudioStream(), callback());
        ok();
        assertEquals(1, server.getPublishList("r-fail", ME).length());
    }

    @Test
    public void unpubJSONTakesDriftedAndDroppedStreams() throws Exception {
        // had lists a/audio u1, a/video u2, b/video u3 and c/video with an empty uri. now lists
        // a/audio u1 and a/video u9.
        List<RCOutputStreamImpl> had = RCOutputStreamImpl.parseOutputStreams(ME, "[{tag:a,mediaType:0,uri:u1,state:0},"
                + "{tag:a,mediaType:1,uri:u2,state:0},{tag:b,mediaType:1,uri:u3,state:0},{tag:c,mediaType:1,uri:'',state:0}]");
        List<MediaResourceInfo> now = Arrays.asList(new MediaResourceInfo(new JSONObject("{tag:a,mediaType:0,uri:u1,state:0}"), ME),
                new MediaResourceInfo(new JSONObject("{tag:a,mediaType:1,uri:u9,state:0}"), ME));
        // Expected result: u2 (uri changed) and u3 (b is gone) are unpublished, u9 is republished,
        // u1 is unchanged, and c, which has no uri, is left out.
        ResourceTools.RepublishInfo info = ResourceTools.getUnpubJSON(now, had);
        assertEquals(2, info.getNeedUnpubList().size());
        assertEquals("u2", info.getNeedUnpubList().get(0).getUri());
        assertEquals("u3", info.getNeedUnpubList().get(1).getUri());
        assertEquals("u9", info.getRepubList().get(0).getUri());
        assertEquals(1, info.getRepubList().size());
        assertEquals(new HashSet<>(Arrays.asList("u2", "u3")), uris(new JSONObject(info.getUnpubJSON()).getJSONArray("uris")));
        // When had holds only u1, which now still has, the result is null. The u9 resource, absent
        // from had, does not cause a republish.
        assertNull(ResourceTools.getUnpubJSON(now, had.subList(0, 1)));
    }
}
