/*
 * Tests live streaming through the public engine API against the test media server held in server.
 * bobLive has bob publish an audio and a video track through a direct server exchange and returns
 * the live URL from the reply. publishLive joins a live room, publishes the default live streams
 * and returns the live info. The tests cover where live info is given and how push URLs and mix
 * settings reach the server's MCU config, shared by every live info of one room. They also cover
 * subscribing and unsubscribing a live URL, and how an invalid live token is refreshed.
 */
package cn.rongcloud.rtc.live;

import cn.rongcloud.rtc.RTCTestBase;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCLocalUser;
import cn.rongcloud.rtc.api.RCRTCMixConfig;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;
import io.rong.imlib.RoomService;
import mediaserver.MediaServer;
import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.*;

public class LiveTest extends RTCTestBase {
    private final RCRTCEngine engine = RCRTCEngine.getInstance();

    /** bob publishes audio and video in a live room; returns its live URL. */
    private String bobLive(String room) throws Exception {
        startEngine();
        // The offer holds one audio and one video track under stream id bob_m; the reply carries
        // the URL under urls.liveUrl.
        return server.exchange(room, 2, "bob", "t", "v=0\r\nm=audio\r\na=msid:bob_m bob_m_a\r\nm=video\r\na=msid:bob_m bob_m_v")
                .getJSONObject("urls").getString("liveUrl");
    }

    private RCRTCLiveInfo publishLive(String room) {
        startEngine();
        joinRoom(room, RCRTCRoomType.LIVE_AUDIO_VIDEO).getLocalUser().publishDefaultLiveStreams(this.<RCRTCLiveInfo>dataCallback());
        return (RCRTCLiveInfo) await();
    }

    private void subscribe(String url) {
        engine.subscribeLiveStream(url, RCRTCAVStreamType.AUDIO_VIDEO, live());
    }

    @Test
    public void publishGivesLiveInfoOnlyInLiveRoom() {
        startEngine();
        RCRTCLocalUser me = joinRoom("l1", RCRTCRoomType.LIVE_AUDIO_VIDEO).getLocalUser();
        me.publishLiveStream(me.getDefaultAudioStream(), this.<RCRTCLiveInfo>dataCallback());
        RCRTCLiveInfo info = (RCRTCLiveInfo) await();
        // The live URL is the server URL plus /live/ and the room id.
        assertEquals(server.getUrl() + "/live/l1", info.getLiveUrl());
        assertEquals("l1", info.getRoomId());
        // With live info switched off on the server, publishing fails with LiveInfoIsNull rather
        // than giving an empty info.
        server.setLiveInfoEnabled(false);
        me.publishDefaultLiveStreams(this.<RCRTCLiveInfo>dataCallback());
        assertEquals(RTCErrorCode.LiveInfoIsNull, await());
        engine.leaveRoom(callback());
        await();
        // In a room joined without the live type, the result reads as "null" instead of an error.
        joinRoom("m1").getLocalUser().publishDefaultLiveStreams(this.<RCRTCLiveInfo>dataCallback());
        assertEquals("null", await());
    }

    @Test
    public void pushUrlsAndMixConfigPostedToConfigUrl() throws Exception {
        RCRTCLiveInfo info = publishLive("l2");
        // Each change hands back the whole current URL list, so adding b after a gives both, and
        // removing a leaves only b.
        info.addPublishStreamUrl("rtmp://a", this.<String[]>dataCallback());
        assertArrayEquals(new String[] {"rtmp://a"}, (String[]) await());
        info.addPublishStreamUrl("rtmp://b", this.<String[]>dataCallback());
        assertArrayEquals(new String[] {"rtmp://a", "rtmp://b"}, (String[]) await());
        info.removePublishStreamUrl("rtmp://a", this.<String[]>dataCallback());
        assertArrayEquals(new String[] {"rtmp://b"}, (String[]) await());
        // The server holds the same list; the expected text has each slash written as \/ by the
        // JSON writer.
        assertEquals("[\"rtmp:\\/\\/b\"]", new JSONObject(server.getMcuConfig("l2")).getJSONArray("pushUrls").toString());
        RCRTCMixConfig mix = new RCRTCMixConfig();
        mix.setLayoutMode(RCRTCMixConfig.MixLayoutMode.CUSTOM);
        mix.setVideoSize(640, 360);
        mix.addCustomRegion(ME, "t", 0, 0, 320, 180);
        info.setMixConfig(mix, callback());
        assertEquals("ok", await());
        JSONObject posted = new JSONObject(server.getMcuConfig("l2"));
        // The mix config is posted as toJsonObject gives it, and posting it keeps the one push URL
        // set earlier.
        assertEquals(mix.toJsonObject().toString(), posted.getJSONObject("mixConfig").toString());
        assertEquals(1, posted.getJSONArray("pushUrls").length());
    }

    @Test
    public void liveInfosOfOneLiveShareUrlsAndMix() throws Exception {
        startEngine();
        RCRTCLocalUser me = joinRoom("l3", RCRTCRoomType.LIVE_AUDIO_VIDEO).getLocalUser();
        me.publishLiveStream(me.getDefaultAudioStream(), this.<RCRTCLiveInfo>dataCallback());
        RCRTCLiveInfo first = (RCRTCLiveInfo) await();
        first.addPublishStreamUrl("rtmp://a", this.<String[]>dataCallback());
        await();
        RCRTCMixConfig mix = new RCRTCMixConfig();
        mix.setLayoutMode(RCRTCMixConfig.MixLayoutMode.CUSTOM);
        first.setMixConfig(mix, callback());
        assertEquals("ok", await());
        // The second live info, from publishing video in the same room, sees the URL and mix set
        // through the first: adding d gives a and d.
        me.publishLiveStream(me.getDefaultVideoStream(), this.<RCRTCLiveInfo>dataCallback());
        ((RCRTCLiveInfo) await()).addPublishStreamUrl("rtmp://d", this.<String[]>dataCallback());
        assertArrayEquals(new String[] {"rtmp://a", "rtmp://d"}, (String[]) await());
        assertEquals(mix.toJsonObject().toString(), new JSONObject(server.getMcuConfig("l3")).getJSONObject("mixConfig").toString());
    }

    @Test
    public void subscribeAndUnsubscribeLive() throws Exception {
        String url = bobLive("l4");
        // An empty URL is rejected with a parameter error.
        subscribe("");
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, await());
        // A 200 ms server delay keeps the first subscribe in flight while the second is made.
        server.setResponseDelay(200);
        subscribe(url);
        subscribe(url + "x");
        assertEquals("ok", await());
        assertEquals("audio:bob_m", awaitEvent());
        assertEquals("video:bob_m", awaitEvent());
        // The second subscribe's parameter error arrives only after the first has succeeded and
        // both its streams were received.
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, await());
        // Subscribing live without a room leaves the engine in ObserverState.
        assertEquals("ObserverState", stateName());
        // Reflection reads the kept list of subscribed live streams, which must equal the streams
        // the callback received.
        Field subLiveStreams = LiveSubscribeTools.class.getDeclaredField("mSubLiveStreams");
        subLiveStreams.setAccessible(true);
        List<?> kept = (List<?>) subLiveStreams.get(LiveSubscribeTools.getInstance());
        assertEquals(got, kept);
        // A URL that was never subscribed is refused.
        engine.unsubscribeLiveStream(url + "x", callback());
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, await());
        engine.unsubscribeLiveStream(url, callback());
        assertEquals("ok", await());
        // A successful unsubscribe empties the kept list and detaches the track of both received
        // streams.
        assertTrue(kept.isEmpty());
        assertNull(((RCStreamImpl) got.get(0)).getTrack());
        assertNull(((RCStreamImpl) got.get(1)).getTrack());
        // The same URL can be subscribed again afterwards, still in ObserverState.
        subscribe(url);
        assertEquals("ok", await());
        assertEquals("ObserverState", stateName());
    }

    @Test
    public void liveTokenFetchedAndRefreshedOnce() throws Exception {
        String url = bobLive("l6");
        final int[] checks = {0};
        Field revokedTokens = MediaServer.class.getDeclaredField("mRevokedTokens");
        revokedTokens.setAccessible(true);
        Object revoked = revokedTokens.get(server);
        // Every token is now reported revoked, and each check is counted.
        revokedTokens.set(server, new HashSet<String>() {
            @Override
            public boolean contains(Object o) {
                checks[0]++;
                return true;
            }
        });
        subscribe(url);
        assertEquals(RTCErrorCode.RongRTCCodeTokenInvalid, await());
        // Trace: two checks mean the fetched token and one refreshed token were each tried once
        // before the subscribe gave up.
        assertEquals(2, checks[0]);
        revokedTokens.set(server, revoked);
        subscribe(url);
        assertEquals("ok", await());
        // The token used for the successful subscribe is kept in RoomService.
        String token = RoomService.getInstance().getRTCToken(ME, ME);
        assertNotNull(token);
        engine.unsubscribeLiveStream(url, callback());
        assertEquals("ok", await());
        // Revoking that token makes the next subscribe fetch a new one instead of failing.
        server.revokeToken(token);
        subscribe(url);
        assertEquals("ok", await());
        assertNotEquals(token, RoomService.getInstance().getRTCToken(ME, ME));
    }
}
