/*
 * Exercises the singleton RTC engine's lifecycle under Robolectric. It covers how the IM library
 * sees the engine's hardware use, how builder settings are stored and then logged on join, what
 * init builds and unInit releases, and when errors and status reports reach listeners. Every test
 * drives the one instance held in engine, often through its package-visible fields. startCamera
 * registers camera info with ShadowCamera before starting capture. logged answers whether
 * ShadowLog holds an exact tag, level and message.
 */
package cn.rongcloud.rtc.engine;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.util.Log;

import cn.rongcloud.rtc.RTCTestBase;
import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCEngineEventListener;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.center.stream.RCCameraOutputStreamImpl;
import cn.rongcloud.rtc.core.EglBase;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.model.HardwareResource.ResourceType;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class EngineLifecycleTest extends RTCTestBase {
    private final RTCEngineImpl engine = RTCEngineImpl.getInstance();

    private void startCamera() {
        // Without camera info at index 0, Robolectric reports no cameras, so capture could not
        // start.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        engine.getDefaultVideoStream().startCamera(this.<Boolean>dataCallback());
        // The data callback must deliver true, meaning capture actually started.
        assertEquals(true, await());
    }

    /**
     * Matches only a whole message at one log level; a tag with no entries gives false.
     */
    private boolean logged(String tag, int type, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.type == type && item.msg.equals(msg)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void imLibraryHostsThePlugIn() throws Exception {
        startEngine();
        assertEquals("test-app-key", engine.getAppKey());
        assertEquals(ME, engine.mToken);
        RongIMClient im = RongIMClient.getInstance();
        // The IM side asks about VIDEO: false while the camera is idle, true once capture runs.
        assertFalse(im.requestHardwareResource(ResourceType.VIDEO));
        startCamera();
        assertTrue(im.requestHardwareResource(ResourceType.VIDEO));
        RCRTCRoom room = joinRoom("plugin");
        // Joining alone does not change the AUDIO answer; it turns true only after the default
        // streams are published.
        assertFalse(im.requestHardwareResource(ResourceType.AUDIO));
        room.getLocalUser().publishDefaultStreams(callback());
        assertEquals("ok", await());
        assertTrue(im.requestHardwareResource(ResourceType.AUDIO));
        remotePublish("plugin", "bob", "main", "audio");
        awaitEvent("published:bob");
        // Dropping and restoring the IM connection must reach the engine, which logs the first
        // status under the MediaSignalWrapper tag.
        im.changeConnectionStatus(ConnectionStatus.NETWORK_UNAVAILABLE);
        im.changeConnectionStatus(ConnectionStatus.CONNECTED);
        assertTrue(logged("MediaSignalWrapper", Log.INFO, "onIMConnectChanged status NETWORK_UNAVAILABLE"));
    }

    @Test
    public void configKeptAndReportedInLog() {
        // The expected text fixes both the default values and the field order of formatLogString,
        // so changing either breaks this line.
        assertEquals("{autoReconnect=true, audioEncryption=false, videoEncryption=false, srtpEnable=false, "
                + "audioBitrate=32, audioSampleRate=48000, audioSource=7, stereo=false, encoderFrameRate=15, "
                + "hardWareEncoder=true, encoderBitMode=1, encoderHighProfile=false, encoderTexture=true, "
                + "encoderColor=0, hardWareDecoder=true, decoderColor=0, microphoneEnable=true, "
                + "customizedCameraParameter=null, statusReportInterval=1000}",
                ((RCRTCConfigImpl) RCRTCConfig.Builder.create().build()).formatLogString());
        Map<String, String> camera = Collections.singletonMap("k", "v");
        startEngine(RCRTCConfig.Builder.create().enableAutoReconnect(false).enableAudioEncryption(true)
                .enableVideoEncryption(true).enableSRTP(true).setAudioBitrate(64).setAudioSampleRate(16000)
                .setAudioSource(1).enableStereo(true).setHardwareEncoderFrameRate(30).enableHardwareEncoder(false)
                .setHardwareEncoderBitrateMode(RCRTCParamsType.VideoBitrateMode.CBR)
                .enableHardwareEncoderHighProfile(true).enableEncoderTexture(true).setHardwareEncoderColor(21)
                .enableHardwareDecoder(false).setHardwareDecoderColor(19).enableMicrophone(false)
                .setCustomizedCameraParameter(camera).setStatusReportInterval(500).build());
        RCRTCConfigImpl config = engine.mConfig;
        // The getters must give back each builder value, with the bitrate mode as the enum; the
        // join log below prints that CBR mode as encoderBitMode=2.
        assertEquals(Arrays.<Object>asList(false, true, true, true, 64, 16000, 1, true, 30, false,
                RCRTCParamsType.VideoBitrateMode.CBR, true, false, 21, false, 19, false, camera, 500),
                Arrays.<Object>asList(config.isAutoReconnect(), config.isAudioEncryption(), config.isVideoEncryption(),
                        config.isSRTPEnable(), config.getAudioBitrate(), config.getAudioSampleRate(), config.getAudioSource(),
                        config.isStereo(), config.getEncoderFrameRate(), config.isHardWareEncoder(), config.getEncoderBitMode(),
                        config.isEncoderHighProfile(), config.isEncoderTexture(), config.getEncoderColor(), config.isHardWareDecoder(),
                        config.getDecoderColor(), config.isMicrophoneEnable(), config.getCustomizedCameraParameter(),
                        config.getStatusReportInterval()));
        // The config is written to the log when a room is joined, so the log checks follow the
        // join.
        joinRoom("config");
        assertTrue(logged("ReportUtil", Log.INFO, "[L][RTCCONFIG][S] config={autoReconnect=false, "
                + "audioEncryption=true, videoEncryption=true, srtpEnable=true, audioBitrate=64, "
                + "audioSampleRate=16000, audioSource=1, stereo=true, encoderFrameRate=30, hardWareEncoder=false, "
                + "encoderBitMode=2, encoderHighProfile=true, encoderTexture=false, encoderColor=21, "
                + "hardWareDecoder=false, decoderColor=19, microphoneEnable=false, "
                + "customizedCameraParameter={k=v}, statusReportInterval=500}"));
        // The join is logged twice: a T line with the request fields and an R line with the room
        // id.
        assertTrue(logged("ReportUtil", Log.INFO, "[L][JOINROOM][T] roomId=config, uid=alice, roomType=0, liveType=2"));
        assertTrue(logged("ReportUtil", Log.INFO, "[L][JOINROOM][R] config"));
    }

    @Test
    public void initBuildsAndUnInitReleases() throws Exception {
        startEngine();
        // A zero timeout makes waitInitComplete answer at once: true here after start, false once
        // unInit has run.
        assertTrue(engine.mUnInitState.waitInitComplete(0));
        RCCameraOutputStreamImpl camera = (RCCameraOutputStreamImpl) engine.getDefaultVideoStream();
        assertNotNull(engine.getDefaultAudioStream());
        assertNotNull(engine.mAudioDeviceManager);
        assertNotNull(engine.mRTCCore);
        assertNotNull(engine.getAudioEffectManager());
        EglBase.Context egl = engine.getEglBaseContext();
        assertNotNull(egl);
        // The context is created once, and the same object is returned on every call.
        assertSame(egl, engine.getEglBaseContext());
        // Kept in a local because unInit clears the field, and the released context is checked on
        // this object below.
        EglBase eglBase = engine.mEglBase;
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // enableSpeaker maps onto AudioManager's speakerphone flag, checked both ways.
        engine.enableSpeaker(true);
        assertTrue(audio.isSpeakerphoneOn());
        engine.enableSpeaker(false);
        assertFalse(audio.isSpeakerphoneOn());
        // A running camera lets the test see that unInit stops capture.
        startCamera();

        engine.unInit();
        // The release checks below depend on the engine having reached UnInitState.
        awaitState("UnInitState");
        assertFalse(camera.isCapturing());
        assertFalse(engine.mUnInitState.waitInitComplete(0));
        assertNull(eglBase.getEglBaseContext());
        // Both the getters and the fields must come back null, so each component is dropped as
        // well as stopped.
        for (Object released : new Object[] {engine.getDefaultAudioStream(), engine.getDefaultVideoStream(),
                engine.mAudioDeviceManager, engine.getAudioEffectManager(), engine.mRTCCore, engine.mEglBase}) {
            assertNull(released);
        }
    }

    @Test
    public void engineErrorReachesTheEventListener() {
        startEngine();
        joinRoom("events");
        // Registered after joining; each delivered error code goes into results for await to read.
        engine.registerEventListener(new IRCRTCEngineEventListener() {
            @Override
            public void onError(RTCErrorCode errorCode) {
                results.add(errorCode);
            }
        });
        // A reconnect-failed event posted to the engine must reach onError as RECONNECT_ERROR.
        engine.sendMessage(RCEvent.EVENT_RECONNECT_FAILED);
        assertEquals(RTCErrorCode.RECONNECT_ERROR, await());
        engine.unregisterEventListener();
        // After unregistering, the same event must leave results empty after 200 ms of idling.
        engine.sendMessage(RCEvent.EVENT_RECONNECT_FAILED);
        idle(200);
        assertNull(results.poll());
    }

    @Test
    public void statusReportsAtTheInterval() {
        // A 300 ms interval keeps the timing checks below short.
        startEngine(RCRTCConfig.Builder.create().setStatusReportInterval(300).build());
        final List<String> reports = new ArrayList<>();
        IRCRTCStatusReportListener listener = new IRCRTCStatusReportListener() {
            @Override
            public void onConnectionStats(String userId, String streamId, String trackId) {
                reports.add(userId + "/" + streamId);
            }
        };
        // Registering and unregistering before the join shows that a removed listener gets nothing
        // once streams are published.
        engine.registerStatusReportListener(listener);
        engine.unregisterStatusReportListener();
        RCRTCRoom room = joinRoom("reports");
        room.getLocalUser().publishDefaultStreams(callback());
        assertEquals("ok", await());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(0, reports.size());
        engine.registerStatusReportListener(listener);
        // Gives the engine thread time to act on the registration before the main looper clock is
        // moved.
        idle(100);
        // Trace: 299 ms gives no report, and the 300th ms gives two calls, both for the local
        // user's default stream.
        ShadowLooper.idleMainLooper(299, TimeUnit.MILLISECONDS);
        assertEquals(0, reports.size());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("alice/alice_default", "alice/alice_default"), reports);
        // Unregistering stops reports: a full interval later the count is still 2.
        engine.unregisterStatusReportListener();
        idle(100);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(2, reports.size());
        // Registering again restarts them: one more interval adds two, giving 4.
        engine.registerStatusReportListener(listener);
        idle(100);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(4, reports.size());
        // Leaving the room stops reports even though the listener is still registered; two
        // intervals add none.
        engine.leaveRoom(callback());
        assertEquals("ok", await());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(4, reports.size());
    }
}
