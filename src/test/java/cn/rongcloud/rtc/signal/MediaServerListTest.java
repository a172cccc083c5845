/*
 * Checks how the media server list is built and used over one run: navigation from the VoIP info,
 * a sniff that favours the faster host, failover once that host stops, a cluster id taken from the
 * server, and a sniff dropped by release(). Everything runs in order on one engine, because the
 * list is built only at the first IM connect. Reflection reaches the MediaSignalWrapper inside
 * SignalManager.
 */
package cn.rongcloud.rtc.signal;

import cn.rongcloud.rtc.RTCTestBase;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCLocalUser;
import cn.rongcloud.rtc.media.http.HttpClient;
import cn.rongcloud.rtc.sniffer.SnifferInfo;
import cn.rongcloud.rtc.sniffer.SnifferListener;
import cn.rongcloud.rtc.sniffer.SnifferManager;

import io.rong.imlib.RoomService;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;

import mediaserver.MediaServer;

import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.*;

/** In a JVM of its own: the server list is built once, at the first IM connect. */
public class MediaServerListTest extends RTCTestBase {

    @Test
    public void navigationSniffFailoverAndCluster() throws Exception {
        MediaServer sniffed = new MediaServer(0);
        MediaServer cluster = new MediaServer(0);
        sniffed.start();
        cluster.start();
        // The navigation server lists the second server as a host to sniff. Its own 100 ms delay
        // makes it the slower of the two, and the first publish below reaches the sniffed host.
        server.addSniffHost(sniffed.getUrl());
        server.setResponseDelay(100);
        // The empty URL leaves the media server to the navigation entry in the VoIP info.
        RCRTCEngine.getInstance().setMediaServerUrl("");
        RoomService.getInstance().setVoIPInfo("{\"callEngine\":[{\"engineType\":4,\"mediaServer\":\""
                + server.getUrl() + "\",\"maxStreamCount\":5,\"timeOut\":3}]}");
        startEngine();
        // The entry's timeOut of 3 is expected to show up as a 3000 connect timeout.
        assertEquals(3000, HttpClient.getDefault().CONNECT_TIME_OUT);
        // Polls up to 100 times at 25 ms, about 2.5 s, until the sniffed host has been probed.
        for (int i = 0; i < 100 && sniffed.takeRequest("/sniff") == null; i++) {
            idle(25);
        }
        idle(100);
        server.setResponseDelay(0);
        // Drains the navigation server's own sniff request, so the null check below only sees
        // requests made after the second connect.
        server.takeRequest("/sniff");
        RongIMClient.getInstance().changeConnectionStatus(ConnectionStatus.CONNECTED);
        RCRTCLocalUser me = joinRoom("s1").getLocalUser();
        Field mediaSignal = SignalManager.class.getDeclaredField("mMediaSignal");
        mediaSignal.setAccessible(true);
        Field lastSnifferTime = MediaSignalWrapper.class.getDeclaredField("lastSnifferTime");
        lastSnifferTime.setAccessible(true);
        // Clears the wrapper's lastSnifferTime, so a repeat CONNECTED is not held back by it. The
        // null assertion then shows that no new sniff is sent anyway.
        lastSnifferTime.setLong(mediaSignal.get(SignalManager.getInstance()), 0);
        RongIMClient.getInstance().changeConnectionStatus(ConnectionStatus.CONNECTED);
        idle(200);
        assertNull(server.takeRequest("/sniff"));

        me.publishStream(me.getDefaultAudioStream(), callback());
        assertEquals("ok", await());
        assertNotNull(sniffed.takeRequest("/exchange"));
        sniffed.stop();
        // With the sniffed host gone, the next publish falls back to the navigation server. The
        // request after that goes to the cluster host set here.
        server.setClusterId(cluster.getUrl());
        me.publishStream(me.getDefaultVideoStream(), callback());
        assertEquals("ok", await());
        assertNotNull(server.takeRequest("/exchange"));
        me.unpublishStream(me.getDefaultAudioStream(), callback());
        assertEquals("ok", await());
        assertNotNull(cluster.takeRequest("/exchange"));

        server.setResponseDelay(300);
        SnifferManager.getInstance().snifferServer(server.getUrl(), new SnifferListener() {
            @Override
            public void onSuccess(SnifferInfo info) {
                results.add(info);
            }

            @Override
            public void onFailed() {
                results.add("failed");
            }
        });
        // Releasing while the 300 ms sniff is still pending must keep both listener callbacks from
        // firing within the following second.
        SnifferManager.getInstance().release();
        idle(1000);
        assertTrue(results.isEmpty());
    }
}
