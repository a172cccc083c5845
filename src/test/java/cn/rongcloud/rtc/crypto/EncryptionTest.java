/*
 * Checks that frame encryption is attached per media kind and released with its tracks and with
 * engine shutdown. Tests reach into the engine's native PeerConnection through a chain of private
 * fields, then inspect each RtpSender's encryptor and each RtpReceiver's decryptor. The factories
 * return the same instance for a kind and track id, so assertSame can compare what is attached
 * against what the factory hands out. A zero native handle counts as released.
 */
package cn.rongcloud.rtc.crypto;

import cn.rongcloud.rtc.RTCTestBase;
import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.core.FrameDecryptor;
import cn.rongcloud.rtc.core.FrameEncryptor;
import cn.rongcloud.rtc.core.PeerConnection;
import cn.rongcloud.rtc.core.RtpReceiver;
import cn.rongcloud.rtc.core.RtpSender;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

public class EncryptionTest extends RTCTestBase {

    private static Object fieldValue(Object owner, String... names) throws Exception {
        for (String name : names) {
            // getDeclaredField looks only at the runtime class, so each name must be declared
            // there and not in a superclass.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            owner = field.get(owner);
        }
        return owner;
    }

    private static PeerConnection peerConnection() throws Exception {
        return (PeerConnection) fieldValue(RTCEngineImpl.getInstance(), "mRTCCore", "mPubSubManager", "mRTCConnection", "mPeerConnection");
    }

    private static long handle(Object crypto) {
        // Any object that is not a FrameEncryptor is cast to FrameDecryptor, so only those two
        // types may be passed in.
        return crypto instanceof FrameEncryptor ? ((FrameEncryptor) crypto).getNativeFrameEncryptor()
                : ((FrameDecryptor) crypto).getNativeFrameDecryptor();
    }

    private void start(boolean audio, boolean video) {
        startEngine(RCRTCConfig.Builder.create().enableAudioEncryption(audio).enableVideoEncryption(video).build());
    }

    /** Joins, publishes the default streams, lets bob publish and subscribes to him. */
    private List<RCRTCInputStream> call(String roomId) throws Exception {
        RCRTCRoom room = joinRoom(roomId);
        room.getLocalUser().publishDefaultStreams(callback());
        assertEquals("ok", await());
        remotePublish(roomId, "bob", "m", "audio", "video");
        awaitEvent("published:bob");
        List<RCRTCInputStream> in = room.getRemoteUser("bob").getStreams();
        room.getLocalUser().subscribeStreams(in, callback());
        assertEquals("ok", await());
        return in;
    }

    @Test
    public void publishedTracksEncryptedPerKind() throws Exception {
        // Pass 0 encrypts only audio and pass 1 only video; the engine is uninitialized between
        // passes so each pass starts from fresh config.
        for (int i = 0; i < 2; i++) {
            boolean audioOn = i == 0;
            start(audioOn, !audioOn);
            joinRoom("p" + i).getLocalUser().publishDefaultStreams(callback());
            assertEquals("ok", await());
            List<RtpSender> senders = peerConnection().getSenders();
            assertTrue(senders.size() >= 2);
            for (RtpSender sender : senders) {
                Object encryptor = fieldValue(sender, "frameEncryptor");
                boolean audio = "audio".equals(sender.track().kind());
                // Senders of the kind without encryption must have no encryptor at all.
                if (audio != audioOn) {
                    assertNull(encryptor);
                } else {
                    CustomFrameEncryptorFactory factory = CustomFrameEncryptorFactory.getInstance();
                    // The factory returns the very instance already attached for this kind and
                    // sender id, not a new one.
                    assertSame(audio ? factory.createCustomAudioFrameEncryptor("audio", sender.id())
                            : factory.createCustomVideoFrameEncryptor("video", sender.id()), encryptor);
                    assertNotEquals(0L, handle(encryptor));
                }
            }
            RCRTCEngine.getInstance().unInit();
            awaitState("UnInitState");
        }
    }

    @Test
    public void receivedTracksDecryptedPerKind() throws Exception {
        start(false, true);
        call("r1");
        Map<?, ?> receivers = (Map<?, ?>) fieldValue(peerConnection(), "receivers");
        // Bob's audio and video give two receivers, and only the video one should carry a
        // decryptor.
        assertEquals(2, receivers.size());
        for (Object value : receivers.values()) {
            RtpReceiver receiver = (RtpReceiver) value;
            Object decryptor = fieldValue(receiver, "frameDecryptor");
            if ("audio".equals(receiver.track().kind())) {
                assertNull(decryptor);
            } else {
                assertSame(CustomFrameDecryptorFactory.getInstance().createCustomVideoFrameDecryptor("video", receiver.id()), decryptor);
                assertNotEquals(0L, handle(decryptor));
            }
        }
    }

    @Test
    public void disposalAndUnInitRelease() throws Exception {
        start(true, true);
        List<RCRTCInputStream> in = call("d1");
        List<Object> made = new ArrayList<>();
        for (RtpSender sender : peerConnection().getSenders()) {
            made.add(fieldValue(sender, "frameEncryptor"));
        }
        for (Object receiver : ((Map<?, ?>) fieldValue(peerConnection(), "receivers")).values()) {
            made.add(fieldValue(receiver, "frameDecryptor"));
        }
        // With both kinds encrypted, every sender and receiver contributes one object, at least
        // four in all.
        assertTrue(made.size() >= 4);
        RCRTCRoom room = RCRTCEngine.getInstance().getRoom();
        room.getLocalUser().unpublishDefaultStreams(callback());
        assertEquals("ok", await());
        room.getLocalUser().unsubscribeStreams(in, callback());
        assertEquals("ok", await());
        // Unpublishing and unsubscribing set every native handle, of senders and receivers alike,
        // to zero.
        for (Object crypto : made) {
            assertEquals(0L, handle(crypto));
        }
        // These are created through the factories but never attached to a track, so only unInit
        // can release them.
        Object leftEncryptor = CustomFrameEncryptorFactory.getInstance().createCustomAudioFrameEncryptor("audio", "x");
        Object leftDecryptor = CustomFrameDecryptorFactory.getInstance().createCustomVideoFrameDecryptor("video", "y");
        RCRTCEngine.getInstance().unInit();
        awaitState("UnInitState");
        assertEquals(0L, handle(leftEncryptor));
        assertEquals(0L, handle(leftDecryptor));
    }
}
