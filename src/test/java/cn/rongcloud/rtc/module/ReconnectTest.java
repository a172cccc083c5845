/*
 * Tests how the engine recovers a session after network or IM loss, against the test media server
 * and RoomService. start builds the engine with or without auto-reconnect and records each error
 * reported to the event listener into events. request polls the server for a request to one path,
 * and network switches Robolectric's active network off and back. tick advances the main looper by
 * 10 s and then idles 100 ms. The tests cause loss through connectivity broadcasts, ICE disconnect
 * events and IM status changes, then read the server's requests and room data to see what the
 * engine resent.
 */
package cn.rongcloud.rtc.module;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;

import cn.rongcloud.rtc.RTCTestBase;
import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCEngineEventListener;
import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.api.stream.RCRTCAudioInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.webrtc.RTCConnectionEvents;

import io.rong.imlib.RoomService;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ReconnectTest extends RTCTestBase {
    /**
     * The event text the listener records when reconnecting fails.
     */
    private static final String ERROR = "error:" + RTCErrorCode.RECONNECT_ERROR;
    private final RoomService rooms = RoomService.getInstance();
    private final RongIMClient im = RongIMClient.getInstance();

    private void start(boolean autoReconnect) {
        startEngine(RCRTCConfig.Builder.create().enableAutoReconnect(autoReconnect).build());
        RCRTCEngine.getInstance().registerEventListener(new IRCRTCEngineEventListener() {
            @Override
            public void onError(RTCErrorCode code) {
                events.add("error:" + code);
            }
        });
    }

    /** The body of the next request to the path; null after 3 s. */
    private String request(String path) {
        String body = null;
        // Stops at the first request found; each round idles 25 ms before asking the server.
        for (int i = 0; i < 120 && body == null; i++) {
            idle(25);
            body = server.takeRequest(path);
        }
        return body;
    }

    private NetworkInfo activeNetwork;

    private void network(boolean on) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network is saved on the first call so that turning the network back on can
        // restore it.
        if (activeNetwork == null) {
            activeNetwork = connectivity.getActiveNetworkInfo();
        }
        shadowOf(connectivity).setActiveNetworkInfo(on ? activeNetwork : null);
    }

    private void tick() {
        // Ten seconds is the step after which the ping tests expect the engine to act, so each
        // tick covers one such step.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        idle(100);
    }

    @Test
    public void reconnectRenegotiatesAllStreams() throws Exception {
        start(true);
        RCRTCRoom room = joinRoom("r1");
        room.getLocalUser().publishDefaultStreams(callback());
        assertEquals("ok", await());
        String bobUri = remotePublish("r1", "bob", "b", "audio").getJSONObject(0).getString("uri");
        awaitEvent("published:bob");
        room.getLocalUser().subscribeStreams(room.getRemoteUser("bob").getStreams(), callback());
        assertEquals("ok", await());
        // The server drops our session, so the engine must join and negotiate again to recover.
        server.exit("r1", ME, rooms.getRTCToken("r1", ME));
        // Drains the exchange request made by the subscribe, so later checks see only new ones.
        server.takeRequest("/exchange");
        // While offline, neither the broadcast nor the ICE disconnect may lead to an exchange
        // request within 300 ms.
        network(false);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        new RTCConnectionEvents().onIceDisconnected();
        idle(300);
        assertNull(server.takeRequest("/exchange"));
        network(true);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Once online, the renegotiation offer must restart ICE and include bob's stream again.
        String offer = request("/exchange");
        assertTrue(offer, offer.contains("a=ice-restart") && offer.contains(bobUri));
        RCRTCOutputStream mic = room.getLocalUser().getDefaultAudioStream();
        // Polls for up to 2.5 s until the server's publish list holds the microphone stream again.
        for (int i = 0; i < 100 && !String.valueOf(server.getPublishList("r1", ME)).contains(mic.getUri()); i++) {
            idle(25);
        }
        assertTrue(server.getPublishList("r1", ME).toString().contains(mic.getUri()));
        // A connectivity broadcast while already connected must not start another negotiation.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(300);
        assertNull(server.takeRequest("/exchange"));
        // An ICE disconnect alone is enough to trigger a new exchange.
        new RTCConnectionEvents().onIceDisconnected();
        assertNotNull(request("/exchange"));
        // With bob's session dropped too, the reconnect asked for by the action_reconnect
        // broadcast ends with RECONNECT_ERROR.
        server.exit("r1", "bob", rooms.getRTCToken("r1", "bob"));
        context.sendBroadcast(new Intent("action_reconnect"));
        assertEquals(ERROR, awaitEvent("error:"));
    }

    @Test
    public void liveReconnectResubscribesLiveUrl() throws Exception {
        start(true);
        String url = server.exchange("l7", 2, "bob", "t", "v=0\r\nm=audio\r\na=msid:bob_m bob_m_a")
                .getJSONObject("urls").getString("liveUrl");
        RCRTCEngine.getInstance().subscribeLiveStream(url, RCRTCAVStreamType.AUDIO, new RCRTCLiveCallback() {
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
            }

            @Override
            public void onAudioStreamReceived(RCRTCAudioInputStream stream) {
            }
        });
        assertEquals("ok", await());
        // Drains the first subscribe request so the later one can be read on its own.
        server.takeRequest("/broadcast/subscribe");
        network(false);
        new RTCConnectionEvents().onIceDisconnected();
        idle(300);
        // No resubscribe is posted while the network is off.
        assertNull(server.takeRequest("/broadcast/subscribe"));
        network(true);
        new RTCConnectionEvents().onIceDisconnected();
        // Back online, the ICE disconnect resubscribes with the same live URL.
        assertEquals(url, new JSONObject(request("/broadcast/subscribe")).getString("liveUrl"));
        // Once bob has left, recovery fails and the listener gets RECONNECT_ERROR.
        server.exit("l7", "bob", "t");
        new RTCConnectionEvents().onIceDisconnected();
        assertEquals(ERROR, awaitEvent());
    }

    @Test
    public void pingAtIntervalEndsRoomWithoutAutoReconnect() throws Exception {
        start(false);
        joinRoom("r3");
        // The first tick runs one ping while the session still exists, so no event follows.
        tick();
        // Removing our session on the server makes the next ping fail.
        rooms.quitRoom("r3", ME);
        // Trace: 9 s later nothing has happened; at the 10th second the room ends with leave:1
        // instead of a reconnect, since auto-reconnect is off.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        idle(200);
        assertTrue(events.isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("leave:1", awaitEvent());
        awaitState("DisconnectingState");
        tick();
        // A zero Duration from the shadow looper means nothing is scheduled, so pings stopped with
        // the room.
        assertEquals(Duration.ZERO, ShadowLooper.shadowMainLooper().getNextScheduledTaskTime());
    }

    @Test
    public void pingRejoinsWhenImIsBackAndDiffsUsers() throws Exception {
        // carol and dave are in the room before we join, with dave publishing audio.
        rooms.joinRoom("r4", 0, "carol");
        remotePublish("r4", "dave", "d", "audio");
        start(true);
        RCRTCRoom room = joinRoom("r4");
        room.getLocalUser().publishDefaultStreams(callback());
        assertEquals("ok", await());
        // While our session is gone and IM is down, carol leaves, bob publishes audio and video,
        // and dave moves to video.
        rooms.quitRoom("r4", ME);
        im.changeConnectionStatus(ConnectionStatus.NETWORK_UNAVAILABLE);
        rooms.quitRoom("r4", "carol");
        remotePublish("r4", "bob", "b", "audio", "video");
        remotePublish("r4", "dave", "d", "video");
        tick();
        tick();
        // Two ticks with IM down do not rejoin: the server still has no session for us.
        assertNull(rooms.getSessionId("r4", ME));
        im.changeConnectionStatus(ConnectionStatus.CONNECTED);
        tick();
        // Trace: after rejoining, the engine reports the difference from the old members: carol
        // left, dave's one stream was unpublished and one published, and bob joined with two
        // streams.
        for (String expected : new String[] {"left:carol", "unpublished:dave:1", "published:dave:1", "joined:bob", "published:bob:2"}) {
            assertEquals(expected, awaitEvent());
        }
        // Polls up to 2.5 s until our user data on the server holds uris, meaning our streams were
        // published again.
        for (int i = 0; i < 100 && !rooms.getUserData("r4", ME, null).containsKey("uris"); i++) {
            idle(25);
        }
        assertTrue(rooms.getUserData("r4", ME, null).containsKey("uris"));

        im.changeConnectionStatus(ConnectionStatus.NETWORK_UNAVAILABLE);
        tick();
        im.changeConnectionStatus(ConnectionStatus.CONNECTED);
        // The gate holds the engine thread for up to 5 s, so the ping queued by the next tick runs
        // only after IM has dropped again.
        final CountDownLatch gate = new CountDownLatch(1);
        Field engineThread = RTCEngineImpl.class.getDeclaredField("mEngineThread");
        engineThread.setAccessible(true);
        new Handler(((HandlerThread) engineThread.get(RTCEngineImpl.getInstance())).getLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    gate.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        tick();
        im.changeConnectionStatus(ConnectionStatus.NETWORK_UNAVAILABLE);
        gate.countDown();
        // That ping, run while IM is down, ends the room with leave:1.
        assertEquals("leave:1", awaitEvent());
        // IM is left connected at the end.
        im.changeConnectionStatus(ConnectionStatus.CONNECTED);
    }
}
