/*
 * Tests the media signal layer against the local media server: failover from a navigation entry to
 * its backup, a stream count limit, one token refresh per request, and a cluster id that takes
 * over from the next request. publish() sends streams and checks the awaited result.
 * resetMediaSignal() resets the wrapper held by SignalManager.
 */
package cn.rongcloud.rtc.signal;

import cn.rongcloud.rtc.RTCTestBase;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCLocalUser;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.media.http.HttpClient;

import io.rong.imlib.RoomService;

import mediaserver.MediaServer;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.*;

public class MediaSignalWrapperTest extends RTCTestBase {
    private final RoomService rooms = RoomService.getInstance();

    private RCRTCOutputStream video(String tag) {
        return RCRTCEngine.getInstance().createVideoStream(tag, RCRTCVideoStreamConfig.Builder.create().build());
    }

    /**
     * expected is either "ok" or the RTCErrorCode that the shared callback reports through
     * await().
     */
    private void publish(RCRTCLocalUser me, Object expected, RCRTCOutputStream... streams) {
        me.publishStreams(Arrays.asList(streams), callback());
        assertEquals(expected, await());
    }

    /**
     * Reads SignalManager's private mMediaSignal field to call reset() on the wrapper, so the
     * requests that follow start from reset state.
     */
    private void resetMediaSignal() throws Exception {
        Field mediaSignal = SignalManager.class.getDeclaredField("mMediaSignal");
        mediaSignal.setAccessible(true);
        ((MediaSignalWrapper) mediaSignal.get(SignalManager.getInstance())).reset();
    }

    @Test
    public void navigationListFailsOverToBackup() throws Exception {
        resetMediaSignal();
        RCRTCEngine.getInstance().setMediaServerUrl("");
        rooms.setVoIPInfo("{callEngine:[{engineType:1,mediaServer:x,maxStreamCount:9},{engineType:4,mediaServer:'127.0.0.1:1',"
                + "maxStreamCount:2,timeOut:5,backupMediaServer:['127.0.0.1:" + server.getPort() + "']}]}");
        startEngine();
        RCRTCLocalUser me = joinRoom("r-nav").getLocalUser();
        assertEquals(5000, HttpClient.getDefault().CONNECT_TIME_OUT);
        me.publishDefaultStreams(callback());
        assertEquals("ok", await());
        assertEquals(2, server.getPublishList("r-nav", ME).length());
        // The assertions fit a limit of 2 that counts video streams. The default video plus d
        // makes 2 and passes, while a, b and c would make 4 and e would make 3.
        publish(me, RTCErrorCode.RongRTCCodePublishStreamsHasReachedMaxCount, video("a"), video("b"), video("c"));
        publish(me, "ok", video("d"));
        assertEquals(3, server.getPublishList("r-nav", ME).length());
        publish(me, RTCErrorCode.RongRTCCodePublishStreamsHasReachedMaxCount, video("e"));
    }

    @Test
    public void tokenRefreshedOncePerRequest() throws Exception {
        startEngine();
        RCRTCLocalUser me = joinRoom("r-tok").getLocalUser();
        String token = rooms.getRTCToken("r-tok", ME);
        server.revokeToken(token);
        publish(me, "ok", me.getDefaultAudioStream());
        // token is compared before it is reassigned, so the refreshed token is kept for the next
        // revoke.
        assertNotEquals(token, token = rooms.getRTCToken("r-tok", ME));
        server.revokeToken(token);
        publish(me, "ok", me.getDefaultVideoStream());
        server.revokeAllTokens();
        // With every token revoked, the refreshed one fails too, and the request ends with
        // TokenInvalid instead of refreshing again.
        publish(me, RTCErrorCode.RongRTCCodeTokenInvalid, video("c"));
    }

    @Test
    public void clusterIdServerGoesFirst() throws Exception {
        MediaServer other = new MediaServer(0);
        other.start();
        // The test server hands out this cluster id. The first publish below still lands on the
        // test server, and the next one lands on other.
        server.setClusterId("127.0.0.1:" + other.getPort());
        startEngine();
        resetMediaSignal();
        RCRTCLocalUser me = joinRoom("r-cl").getLocalUser();
        publish(me, "ok", me.getDefaultAudioStream());
        assertNull(other.getPublishList("r-cl", ME));
        publish(me, "ok", me.getDefaultVideoStream());
        // other receives both streams, including the audio published by the earlier request.
        assertEquals(2, other.getPublishList("r-cl", ME).length());
        other.stop();
    }
}
