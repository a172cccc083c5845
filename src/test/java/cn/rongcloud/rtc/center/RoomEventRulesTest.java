/*
 * Checks how a joined room reconciles a remote user's published resources when those resources
 * change without the user leaving the room. The test makes one remote user, bob, publish audio and
 * video, and subscribes to the audio. It then drives three cases in order through the test server
 * and RoomService: republishing with new URIs, a publish message that names only the subscribed
 * resource, and a full publish under a new tag. Each case depends on the stream objects and
 * subscribe state left by the one before it.
 */
package cn.rongcloud.rtc.center;

import cn.rongcloud.rtc.RTCTestBase;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;

import io.rong.imlib.RoomService;

import org.json.JSONArray;
import org.junit.Test;

import static org.junit.Assert.*;

public class RoomEventRulesTest extends RTCTestBase {
    private static final String ROOM = "r-rules";
    /**
     * Set once bob has published, because `stream()` reads from it.
     */
    private RCRTCRemoteUser bob;

    private RCInputStreamImpl stream(RCRTCMediaType type) {
        return (RCInputStreamImpl) bob.getStream("main", type);
    }

    @Test
    public void driftRepublishAndTotalResources() throws Exception {
        RoomService rooms = RoomService.getInstance();
        startEngine();
        RCRTCRoom room = joinRoom(ROOM);
        remotePublish(ROOM, "bob", "main", "audio", "video");
        awaitEvent("published:bob:2");
        bob = room.getRemoteUser("bob");
        RCInputStreamImpl audio = stream(RCRTCMediaType.AUDIO);
        RCInputStreamImpl video = stream(RCRTCMediaType.VIDEO);
        room.getLocalUser().subscribeStream(audio, callback());
        assertEquals("ok", await());
        // drifted URIs: the subscribed stream stays subscribed, the other is refreshed, no events
        String oldVideoUri = video.getUri();
        server.exit(ROOM, "bob", rooms.getRTCToken(ROOM, "bob"));
        JSONArray now = remotePublish(ROOM, "bob", "main", "audio", "video");
        // Polls for up to 200 rounds of 25 ms, about 5 s, until the video stream's URI changes.
        // This is the only sign that the republish has been handled, since this case must raise no
        // event.
        for (int i = 0; i < 200 && oldVideoUri.equals(video.getUri()); i++) {
            idle(25);
        }
        assertEquals(now.getJSONObject(0).getString("uri"), audio.getUri());
        assertEquals(now.getJSONObject(1).getString("uri"), video.getUri());
        assertEquals(RCRTCSubscribeState.SUBSCRIBED, audio.getSubscribeState());
        assertSame(audio, stream(RCRTCMediaType.AUDIO));
        assertSame(video, stream(RCRTCMediaType.VIDEO));
        // Waits a little longer so that any late event would land in `events` before the emptiness
        // check below.
        idle(200);
        assertTrue(events.isEmpty());
        // an old user republishing a subscribed tag: unsubscribed, reused, the rest dropped
        rooms.sendMessage(ROOM, "bob", new PublishResourceMessage(
                ("{\"uris\":" + new JSONArray().put(now.get(0)) + "}").getBytes()));
        // Only the audio resource is sent, so one stream is published and video is dropped. The
        // existing audio object is kept, but its state falls back to INIT.
        assertEquals("published:bob:1", awaitEvent());
        assertSame(audio, stream(RCRTCMediaType.AUDIO));
        assertEquals(RCRTCSubscribeState.INIT, audio.getSubscribeState());
        assertEquals(1, bob.getStreams().size());
        // total resources replace the user's streams
        remotePublish(ROOM, "bob", "screen", "video");
        // A publish under a different tag first unpublishes bob's one existing stream and then
        // publishes the new one, so the two events come in that order.
        assertEquals("unpublished:bob:1", awaitEvent());
        assertEquals("published:bob:1", awaitEvent());
        assertEquals("screen", bob.getStreams().get(0).getTag());
        assertEquals(1, bob.getStreams().size());
    }
}
