/*
 * Covers joining, leaving, remote-user events and local-user attributes of an RTC room. Each test
 * starts the engine and then drives the other side directly through RoomService, acting as bob,
 * dave, or the local user ME. The test server and RoomService are used to check what the engine
 * did: message queues, user data, session ids and publish lists. The tests use distinct room ids,
 * and `takeMessages` is called to clear a user's queue before the messages a test checks. `Note`
 * supplies a simple custom message type that can be sent and recognised by its object name.
 */
package cn.rongcloud.rtc.center;

import cn.rongcloud.rtc.RTCTestBase;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCLocalUser;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.proxy.message.KickMessage;
import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.RoomUserStateMessage;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.RoomService;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class RoomTest extends RTCTestBase {
    private final RoomService rooms = RoomService.getInstance();
    private final RCRTCEngine engine = RCRTCEngine.getInstance();

    /**
     * Minimal custom message with object name "T:Note". Its constructor ignores the payload and it
     * always encodes to "{}", so only its type is checked.
     */
    public static class Note extends MessageContent {
        public static final String OBJECT_NAME = "T:Note";

        public Note(byte[] data) {
        }

        @Override
        public byte[] encode() {
            return "{}".getBytes();
        }
    }

    /**
     * Wraps a JSON array of resources as `{"uris":[...]}` bytes, the body that the resource
     * messages are built from here.
     */
    private static byte[] uris(Object array) {
        return ("{\"uris\":" + array + "}").getBytes();
    }

    @Test
    public void joinTakesMembersAndUnpublishesLeftovers() throws Exception {
        startEngine();
        String roomId = "r-join";
        JSONArray published = remotePublish(roomId, "bob", "main", "audio", "video");
        // ME is joined behind the engine's back, with a stale "old" resource stored in its user
        // data, to act as leftovers from an earlier session.
        rooms.joinRoom(roomId, 0, ME);
        rooms.setUserData(roomId, ME, Collections.singletonMap("uris", "[{\"tag\":\"old\",\"mediaType\":0,\"uri\":\"u\",\"state\":0}]"), null);
        // Clears bob's queue so that the only message left after the join is the one the engine
        // sends.
        rooms.takeMessages("bob");
        RCRoomImpl room = (RCRoomImpl) joinRoom(roomId, RCRTCRoomType.LIVE_AUDIO);
        assertEquals(RCRTCRoomType.LIVE_AUDIO, room.getRoomType());
        assertEquals(rooms.getRTCToken(roomId, ME), room.getRtcToken());
        assertEquals(rooms.getSessionId(roomId, ME), room.getSessionId());
        RCRTCRemoteUser bob = room.getRemoteUser("bob");
        assertEquals(2, bob.getStreams().size());
        for (int i = 0; i < 2; i++) {
            JSONObject resource = published.getJSONObject(i);
            assertEquals(resource.getString("uri"), bob.getStream("main", RCRTCMediaType.getMediaType(resource.getInt("mediaType"))).getUri());
        }
        // On joining, the engine empties ME's stored "uris" to "[]" and tells bob, through an
        // UnPublishResourceMessage, that the "old" tag is gone.
        assertEquals("[]", rooms.getUserData(roomId, ME, null).get("uris"));
        List<Message> got = rooms.takeMessages("bob");
        assertEquals("old", ((UnPublishResourceMessage) got.get(0).getContent()).getUnPublishResource().get(0).getTag());
    }

    @Test
    public void secondJoinRefusedLeaveAndImError() throws Exception {
        startEngine();
        String roomId = "r-leave";
        rooms.joinRoom(roomId, 0, "bob");
        final CountDownLatch in = new CountDownLatch(1);
        final CountDownLatch go = new CountDownLatch(1);
        // bob's receiver counts down `in` when the first join reaches him and then blocks until
        // `go`. This holds the first join part-way through while the next two calls run.
        rooms.setMessageReceiver("bob", new RoomService.MessageReceiver() {
            @Override
            public void onReceived(Message message) {
                in.countDown();
                try {
                    go.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        engine.joinRoom(roomId, dataCallback());
        assertTrue(in.await(5, TimeUnit.SECONDS));
        // While the first join is stalled, a second join fails with JoinRepeatedRoom and a live
        // subscribe fails with ILLEGALSTATE. Both errors are queued before the room itself, which
        // arrives only after `go` is released.
        engine.joinRoom("r-other", dataCallback());
        engine.subscribeLiveStream("live", RCRTCAVStreamType.AUDIO_VIDEO, live());
        go.countDown();
        assertEquals(RTCErrorCode.RongRTCCodeJoinRepeatedRoom, await());
        assertEquals(RTCErrorCode.ILLEGALSTATE, await());
        RCRTCRoom room = (RCRTCRoom) await();
        // The receiver is removed so that later messages to bob no longer block.
        rooms.setMessageReceiver("bob", null);
        room.getLocalUser().publishDefaultStreams(callback());
        assertEquals("ok", await());
        assertNotNull(server.getPublishList(roomId, ME));
        engine.leaveRoom(callback());
        assertEquals("ok", await());
        // Leaving removes ME's publish list and session on the server and clears the engine's
        // current room.
        assertNull(server.getPublishList(roomId, ME));
        assertNull(rooms.getSessionId(roomId, ME));
        assertNull(engine.getRoom());
        assertEquals("DisconnectingState", stateName());
        // An empty room id is refused with ParameterError. A leave with no room joined still
        // reports "ok", and the engine can then join again.
        engine.joinRoom("", dataCallback());
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, await());
        engine.leaveRoom(callback());
        assertEquals("ok", await());
        engine.joinRoom(roomId, dataCallback());
        Object last = await();
        assertTrue(String.valueOf(last), last instanceof RCRTCRoom);
    }

    @Test
    public void eventsFromOtherUsers() throws Exception {
        startEngine();
        String roomId = "r-ev";
        RCRTCRoom room = joinRoom(roomId);
        rooms.joinRoom(roomId, 0, "bob");
        assertEquals("joined:bob", awaitEvent());
        JSONArray published = remotePublish(roomId, "bob", "main", "audio", "video");
        assertEquals("published:bob:2", awaitEvent());
        published.getJSONObject(0).put("state", 1);
        published.getJSONObject(1).put("state", 1);
        // Both resources are sent with state 1. This yields muteAudio:true for audio but
        // muteVideo:false for video.
        rooms.sendMessage(roomId, "bob", new ModifyResourceMessage(uris(published)));
        assertEquals("muteAudio:bob:true", awaitEvent());
        assertEquals("muteVideo:bob:false", awaitEvent());
        rooms.sendMessage(roomId, "bob", new UnPublishResourceMessage(uris(new JSONArray().put(published.get(1)))));
        assertEquals("unpublished:bob:1", awaitEvent());
        assertEquals(1, room.getRemoteUser("bob").getStreams().size());
        rooms.joinRoom("r-ev2", 0, ME);
        rooms.joinRoom("r-ev2", 0, "bob");
        // A Note sent in another room that ME also joined must not surface. Only the Note sent in
        // this room produces a "message" event.
        rooms.sendMessage("r-ev2", "bob", new Note(null));
        rooms.sendMessage(roomId, "bob", new Note(null));
        assertEquals("message:T:Note", awaitEvent());
        rooms.joinRoom(roomId, 0, "dave");
        assertEquals("joined:dave", awaitEvent());
        // A user-state message with state 1 for dave raises left:dave, while bob stays listed.
        // Dave quitting through RoomService then raises left:dave again and removes him.
        rooms.sendMessage(roomId, "bob", new RoomUserStateMessage("{\"users\":[{\"userId\":\"dave\",\"state\":1}]}".getBytes()));
        assertEquals("left:dave", awaitEvent());
        assertNotNull(room.getRemoteUser("bob"));
        rooms.quitRoom(roomId, "dave");
        assertEquals("left:dave", awaitEvent());
        assertNull(room.getRemoteUser("dave"));
        // State 2 for bob raises offline:bob and drops him from the room, before he actually
        // quits.
        rooms.sendMessage(roomId, "bob", new RoomUserStateMessage("{\"users\":[{\"userId\":\"bob\",\"state\":2}]}".getBytes()));
        assertEquals("offline:bob", awaitEvent());
        assertNull(room.getRemoteUser("bob"));
        rooms.quitRoom(roomId, "bob");
        assertEquals("left:bob", awaitEvent());
        rooms.joinRoom(roomId, 0, "bob");
        assertEquals("joined:bob", awaitEvent());
        rooms.sendMessage(roomId, "bob", new KickMessage("{}".getBytes()));
        assertEquals("kicked", awaitEvent());
        // After a kick, the loop polls for up to about 5 s until ME's session is gone. Then the
        // engine must hold no room and have left no stray events.
        for (int i = 0; i < 200 && rooms.getSessionId(roomId, ME) != null; i++) {
            idle(25);
        }
        assertNull(rooms.getSessionId(roomId, ME));
        assertNull(engine.getRoom());
        assertTrue(events.isEmpty());
    }

    @Test
    public void attributesRoleAndMessagesReachOthers() throws Exception {
        startEngine();
        String roomId = "r-attr";
        rooms.joinRoom(roomId, 0, "bob");
        RCRTCRoom room = joinRoom(roomId);
        // Clears bob's queue so that the count below covers only the messages sent by this test's
        // calls.
        rooms.takeMessages("bob");
        RCRTCLocalUser me = room.getLocalUser();
        me.setAttributeValue("k", "v", new Note(null), callback());
        assertEquals("ok", await());
        me.getAttributes(Arrays.asList("k"), this.<Map<String, String>>dataCallback());
        assertEquals(Collections.singletonMap("k", "v"), await());
        me.deleteAttributes(Arrays.asList("k"), new Note(null), callback());
        assertEquals("ok", await());
        me.setRole("host", callback());
        assertEquals("ok", await());
        // Passing null asks for all attributes. After "k" was deleted and the role set, only
        // role=host is left.
        me.getAttributes(null, this.<Map<String, String>>dataCallback());
        assertEquals(Collections.singletonMap("role", "host"), await());
        room.sendMessage(new Note(null), new IRongCallback.ISendMessageCallback() {
            @Override
            public void onSuccess(Message message) {
                results.add("sent");
            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                results.add(errorCode);
            }
        });
        assertEquals("sent", await());
        List<Message> got = rooms.takeMessages("bob");
        // The three messages are all Notes from ME in this room. Two come from the attribute calls
        // that carried a Note and one from `sendMessage`, while `setRole` passes no message.
        assertEquals(3, got.size());
        for (Message message : got) {
            assertEquals(roomId + ME + "T:Note", message.getTargetId() + message.getSenderUserId() + message.getObjectName());
        }
    }
}
