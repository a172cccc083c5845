/*
 * Tests local and remote video streams under Robolectric shadows of the Android camera and media
 * extractor. `cameras()` registers a back camera (id 0), which has no focus or metering areas, and
 * a front camera (id 1). The camera tests reach the underlying Camera by reflection, through the
 * default stream's camera manager, so they can fire preview frames and read parameters. `View`
 * records every frame and mirror change it gets, and the callbacks push into `results` and
 * `events` for `await`/`awaitEvent` to read. Other tests cover the preview-to-sensor area mapping,
 * config defaults, frame-rate intervals, the tiny stream, custom sources and frame listeners,
 * remote rendering, and file-backed streams.
 */
package cn.rongcloud.rtc.center.stream;

import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaFormat;

import cn.rongcloud.rtc.RTCTestBase;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCVideoOutputFrameListener;
import cn.rongcloud.rtc.api.callback.IRCRTCVideoSource;
import cn.rongcloud.rtc.api.stream.RCRTCFileVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCVideoFrame;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.config.RCVideoConfigImpl;
import cn.rongcloud.rtc.core.CameraVideoCapturer;
import cn.rongcloud.rtc.core.VideoSource;
import cn.rongcloud.rtc.module.camera.CameraManagerImpl;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.HardwareResource;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static cn.rongcloud.rtc.base.RCRTCParamsType.RCRTCVideoFps.Fps_10;
import static cn.rongcloud.rtc.base.RCRTCParamsType.RCRTCVideoFps.Fps_15;
import static cn.rongcloud.rtc.base.RCRTCParamsType.RCRTCVideoFps.Fps_30;
import static cn.rongcloud.rtc.base.RCRTCParamsType.RCRTCVideoResolution.RESOLUTION_360_640;
import static cn.rongcloud.rtc.base.RCRTCParamsType.RCRTCVideoResolution.RESOLUTION_480_640;
import static cn.rongcloud.rtc.base.RCRTCParamsType.RCRTCVideoResolution.RESOLUTION_720_1280;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoTest extends RTCTestBase {
    private RCRTCRoom room;

    /**
     * Video view that keeps each frame and the last mirror flag before passing them on. The list
     * is copy-on-write and the flag volatile, because they are written from frame callbacks and
     * read by the test thread.
     */
    class View extends RCRTCVideoView {
        final List<RCRTCVideoFrame> frames = new CopyOnWriteArrayList<>();
        volatile boolean mirror;

        View() {
            super(context);
        }

        @Override
        public void onFrame(RCRTCVideoFrame frame) {
            frames.add(frame);
            super.onFrame(frame);
        }

        @Override
        public void setMirror(boolean mirror) {
            this.mirror = mirror;
            super.setMirror(mirror);
        }
    }

    /**
     * Puts the switch outcome into `results`: the front-camera flag on success, or "error" on
     * failure.
     */
    private final CameraVideoCapturer.CameraSwitchHandler switched = new CameraVideoCapturer.CameraSwitchHandler() {
        @Override
        public void onCameraSwitchDone(boolean isFrontCamera) {
            results.add(isFrontCamera);
        }

        @Override
        public void onCameraSwitchError(String error) {
            results.add("error");
        }
    };

    @Before
    public void cameras() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Facing is set to the id, so id 0 is the back camera and id 1 the front one, matching
            // Camera.CameraInfo's facing constants.
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        // Back camera (id 0) without focus and metering areas; the front one (id 1) has them.
        Camera camera = Camera.open(0);
        shadowOf(camera.getParameters()).setMaxNumFocusAreas(0);
        shadowOf(camera.getParameters()).setMaxNumMeteringAreas(0);
        camera.release();
    }

    private RCCameraOutputStreamImpl camera() {
        return (RCCameraOutputStreamImpl) RCRTCEngine.getInstance().getDefaultVideoStream();
    }

    /**
     * Reads the private `camera` of the default stream's camera manager, the device whose shadow
     * can fire preview callbacks.
     */
    private Camera device() throws Exception {
        Object manager = field(RCCameraOutputStreamImpl.class, "mCameraManager").get(camera());
        return (Camera) field(CameraManagerImpl.class, "camera").get(manager);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Reads the VideoSource's `frameIntervalNs`, which is one second in nanoseconds divided by the
     * fps. For example, 10 fps gives 100000000 and 30 fps gives 33333333 after truncation.
     */
    private long frameInterval(RCRTCVideoOutputStream stream) throws Exception {
        VideoSource source = ((RCVideoOutputStreamImpl) stream).getVideoTrack().getVideoSource();
        return field(VideoSource.class, "frameIntervalNs").getLong(source);
    }

    /**
     * Used in the assertions as the sign that the video hardware is held. It is false before a
     * successful start and after `stopCamera`, and true while the camera runs.
     */
    private static boolean videoInUse() {
        return RongIMClient.getInstance().requestHardwareResource(HardwareResource.ResourceType.VIDEO);
    }

    @Test
    public void cameraStream() throws Exception {
        startEngine();
        RCCameraOutputStreamImpl camera = camera();
        View view = new View();
        camera.setVideoView(view);
        camera.startCamera(5, true, this.<Boolean>dataCallback());
        // Id 5 is not registered, so the start fails with CAMERA_ID_NOT_AVAILABLE and the video
        // hardware stays free.
        assertEquals(RTCErrorCode.CAMERA_ID_NOT_AVAILABLE, await());
        assertFalse(videoInUse());
        camera.startCamera(this.<Boolean>dataCallback());
        assertEquals(true, await());
        // With no id given, the front camera (id 1) opens and the view is mirrored.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(camera.isFrontCamera() && videoInUse() && view.mirror);
        camera.setPreviewMirror(false);
        assertFalse(view.mirror);
        camera.setPreviewMirror(true);
        camera.setCameraDisplayOrientation(90);
        camera.setFrameOrientation(180);
        Camera device = device();
        assertEquals(90, shadowOf(device).getDisplayOrientation());
        // A preview frame fired on the device reaches the view with the frame orientation set
        // above, 180, as its rotation.
        shadowOf(device).invokePreviewCallback(new byte[12]);
        assertEquals(180, view.frames.get(0).getRotation());
        // Top left of a preview turned by 90 and mirrored: bottom right of the sensor.
        assertTrue(camera.isCameraFocusSupported() && camera.isCameraExposurePositionSupported());
        assertTrue(camera.setCameraFocusPositionInPreview(0, 0) && camera.setCameraExposurePositionInPreview(0, 0));
        Rect corner = new Rect(800, 800, 1000, 1000);
        assertEquals(corner, device.getParameters().getFocusAreas().get(0).rect);
        assertEquals(corner, device.getParameters().getMeteringAreas().get(0).rect);

        // Switching to the back camera turns mirroring off. Because that camera has no focus or
        // metering areas, support checks report false and setting positions fails.
        camera.switchCamera(switched);
        assertEquals(false, await());
        assertFalse(camera.isFrontCamera() || view.mirror || camera.isCameraFocusSupported()
                || camera.isCameraExposurePositionSupported() || camera.setCameraFocusPositionInPreview(1, 1)
                || camera.setCameraExposurePositionInPreview(1, 1));
        camera.switchCamera(1, true, switched);
        assertEquals(true, await());
        assertTrue(camera.isFrontCamera() && view.mirror);
        camera.stopCamera();
        assertFalse(videoInUse() || camera.isCameraFocusSupported());
        // After the camera has stopped, a switch reports an error rather than a facing.
        camera.switchCamera(switched);
        assertEquals("error", await());
    }

    @Test
    public void areaMapping() {
        // Preview points map into the sensor space of -1000..1000 on each axis, as a 200-wide box
        // around the point. The centre (320,240) of 640x480 gives ±100, and x=160 gives
        // 160/640·2000−1000 = −500, so −600..−400. Mirroring flips x to +500.
        assertEquals(new Rect(-100, -100, 100, 100), CameraManagerImpl.previewPointToCameraArea(320, 240, 640, 480, 0, false));
        assertEquals(new Rect(-600, -100, -400, 100), CameraManagerImpl.previewPointToCameraArea(160, 240, 640, 480, 0, false));
        assertEquals(new Rect(400, -100, 600, 100), CameraManagerImpl.previewPointToCameraArea(160, 240, 640, 480, 0, true));
        // With 90 the preview is 480x640. x=120 gives −500 and y=320 gives 0, and the turn places
        // that at (0,500), so −100..100 by 400..600. With 270 the same point lands at (0,−500).
        assertEquals(new Rect(-100, 400, 100, 600), CameraManagerImpl.previewPointToCameraArea(120, 320, 480, 640, 90, false));
        assertEquals(new Rect(400, 400, 600, 600), CameraManagerImpl.previewPointToCameraArea(160, 160, 640, 640, 180, false));
        assertEquals(new Rect(-100, -600, 100, -400), CameraManagerImpl.previewPointToCameraArea(120, 320, 480, 640, 270, false));
        // Points outside the preview are clamped. x=−5 and y=700 map beyond ±1000, so the box is
        // shifted to sit inside the edge at −1000..−800 and 800..1000.
        assertEquals(new Rect(-1000, 800, -800, 1000), CameraManagerImpl.previewPointToCameraArea(-5, 700, 640, 480, 0, false));
    }

    @Test
    public void configBuilder() {
        // Fields left unset take these values in the built config: max rate 800, min rate −1,
        // 480x640 resolution and Fps_15.
        RCRTCVideoStreamConfig config = new RCVideoConfigImpl.Builder().setMinRate(100)
                .setVideoResolution(RESOLUTION_360_640).build();
        assertEquals(Arrays.<Object>asList(800, 100, RESOLUTION_360_640, Fps_15), Arrays.<Object>asList(
                config.getMaxRate(), config.getMinRate(), config.getVideoResolution(), config.getVideoFps()));
        config = new RCVideoConfigImpl.Builder().setMaxRate(500).setVideoFps(Fps_30).build();
        assertEquals(Arrays.<Object>asList(500, -1, RESOLUTION_480_640, Fps_30), Arrays.<Object>asList(
                config.getMaxRate(), config.getMinRate(), config.getVideoResolution(), config.getVideoFps()));
    }

    @Test
    public void videoConfigAndTinyStream() throws Exception {
        startEngine();
        room = joinRoom("config");
        RCCameraOutputStreamImpl camera = camera();
        RCRTCVideoStreamConfig config = new RCVideoConfigImpl.Builder().setVideoFps(Fps_10)
                .setVideoResolution(RESOLUTION_360_640).build();
        camera.setVideoConfig(config);
        assertSame(config, camera.getVideoConfig());
        assertEquals(100000000L, frameInterval(camera));
        // With the tiny stream on, publishing adds a second resource tagged `<ME>_defaultTiny`
        // next to the default one.
        camera.enableTinyStream(true);
        room.getLocalUser().publishDefaultStreams(callback());
        assertEquals("ok", await());
        assertTrue(server.getPublishList("config", ME).toString().contains(ME + "_defaultTiny"));
        camera.setVideoConfig(new RCVideoConfigImpl.Builder().setVideoFps(Fps_30)
                .setVideoResolution(RESOLUTION_720_1280).build());
        assertEquals(33333333L, frameInterval(camera));
        String info = "";
        // The server's resolution info updates asynchronously after the config change. The loop
        // polls for up to about 5 s until 720X1280 appears, and the tiny stream then reports
        // 180X320.
        for (int i = 0; i < 200 && !info.contains("720X1280"); i++) {
            idle(25);
            info = String.valueOf(server.getResolutionInfo("config", ME));
        }
        assertTrue(info, info.contains("720X1280") && info.contains("180X320"));
    }

    @Test
    public void sourceAndFrameListener() throws Exception {
        startEngine();
        RCCameraOutputStreamImpl camera = camera();
        View view = new View();
        camera.setVideoView(view);
        camera.startCamera(this.<Boolean>dataCallback());
        assertEquals(true, await());
        final IRCRTCVideoSource.IRCVideoConsumer[] consumer = new IRCRTCVideoSource.IRCVideoConsumer[1];
        // Once a custom source is set, camera preview frames no longer reach the view, and only
        // frames written to the source's consumer do.
        camera.setSource(new IRCRTCVideoSource() {
            @Override
            public void onStart(IRCVideoConsumer videoConsumer) {
                consumer[0] = videoConsumer;
            }

            @Override
            public void onStop() {
                results.add("stopped");
            }
        });
        shadowOf(device()).invokePreviewCallback(new byte[12]);
        assertTrue(view.frames.isEmpty());
        RCRTCVideoFrame own = new RCRTCVideoFrame(2, 2, 0, 1, new byte[6]);
        final RCRTCVideoFrame replaced = new RCRTCVideoFrame(2, 2, 0, 2, new byte[6]);
        // This first frame is written before any listener exists, so the view gets it unchanged.
        consumer[0].writeVideoFrame(own);
        final List<RCRTCVideoFrame> seen = new CopyOnWriteArrayList<>();
        camera.setVideoFrameListener(new IRCRTCVideoOutputFrameListener() {
            @Override
            public RCRTCVideoFrame processVideoFrame(RCRTCVideoFrame frame) {
                seen.add(frame);
                return replaced;
            }
        });
        // Gives the listener time to take effect. The next frame is then passed through it, and
        // the view shows the frame the listener returned.
        idle(60);
        consumer[0].writeVideoFrame(own);
        assertEquals(Arrays.asList(own, replaced), view.frames);
        assertEquals(Collections.singletonList(own), seen);
        // Clearing the source calls its `onStop`. A frame written afterwards to the old consumer
        // is dropped, and camera preview frames flow again through the listener, so `seen` grows
        // to 2 and the view to 3.
        camera.setSource(null);
        assertEquals("stopped", await());
        consumer[0].writeVideoFrame(own);
        idle(60);
        shadowOf(device()).invokePreviewCallback(new byte[12]);
        assertEquals(2, seen.size());
        assertEquals(3, view.frames.size());
    }

    @Test
    public void remoteVideoView() throws Exception {
        startEngine();
        room = joinRoom("remote");
        remotePublish("remote", "bob", "main", "video");
        awaitEvent("published:bob");
        RCRTCVideoInputStream stream = (RCRTCVideoInputStream) room.getRemoteUser("bob")
                .getStream("main", RCRTCMediaType.VIDEO);
        View view = new View();
        stream.setVideoView(view);
        room.getLocalUser().subscribeStreams(Collections.singletonList(stream), callback());
        assertEquals("ok", await());
        // Subscribing delivers a first frame for bob's main stream, and that one frame has been
        // drawn into the view.
        assertEquals("firstFrame:bob:main", awaitEvent("firstFrame"));
        assertEquals(1, view.frames.size());
    }

    /**
     * Publishes a file-backed stream under `tag`. It records the first byte of each frame the
     * listener sees and turns start, complete and failed callbacks into "<tag>:start", ":complete"
     * and ":failed" events.
     */
    private List<Integer> publishFile(final String tag, boolean repeat, String path) {
        final List<Integer> frames = new CopyOnWriteArrayList<>();
        RCRTCFileVideoOutputStream stream = RCRTCEngine.getInstance()
                .createFileVideoOutputStream(tag, repeat, false, path, null);
        stream.setVideoFrameListener(new IRCRTCVideoOutputFrameListener() {
            @Override
            public RCRTCVideoFrame processVideoFrame(RCRTCVideoFrame frame) {
                frames.add((int) frame.getData()[0]);
                return null;
            }
        });
        stream.setOnSendListener(new RCRTCFileVideoOutputStream.OnSendListener() {
            @Override
            public void onStart() {
                events.add(tag + ":start");
            }

            @Override
            public void onComplete() {
                events.add(tag + ":complete");
            }

            @Override
            public void onFailed() {
                events.add(tag + ":failed");
            }
        });
        room.getLocalUser().publishStream(stream, callback());
        assertEquals("ok", await());
        return frames;
    }

    @Test
    public void createdStreams() throws Exception {
        // Every file descriptor is reported as the data source "clip", so the extractor track
        // registered under "clip" is found whatever temp path is opened.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "clip";
            }
        });
        // Three 16x16 frames, one per 512-byte codec buffer, each filled with its index.
        byte[] data = new byte[3 * 512];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i / 512);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("clip"),
                MediaFormat.createVideoFormat("video/avc", 16, 16), data);
        String path = File.createTempFile("clip", ".mp4").getPath();
        startEngine();
        room = joinRoom("files");
        // A created stream with Fps_30 gets a 33333333 ns frame interval and is published under
        // the tag `<ME>_own`.
        RCRTCVideoOutputStream created = RCRTCEngine.getInstance().createVideoStream("own",
                new RCVideoConfigImpl.Builder().setVideoFps(Fps_30).build());
        assertEquals(33333333L, frameInterval(created));
        room.getLocalUser().publishStream(created, callback());
        assertEquals("ok", await());
        assertTrue(server.getPublishList("files", ME).toString().contains(ME + "_own"));

        List<Integer> once = publishFile("once", false, path);
        assertEquals("once:start", awaitEvent("once"));
        awaitEvent("once:complete");
        // The non-repeating file plays its three frames once, so the first bytes read 0, 1, 2.
        assertEquals(Arrays.asList(0, 1, 2), once);
        List<Integer> loop = publishFile("loop", true, path);
        // A repeating file restarts after its last frame. The loop waits up to about 5 s for five
        // frames and expects 0, 1, 2, 0, 1.
        for (int i = 0; i < 200 && loop.size() < 5; i++) {
            idle(25);
        }
        assertEquals(Arrays.asList(0, 1, 2, 0, 1), loop.subList(0, 5));
        // A path with no file still publishes, but the stream then reports "gone:failed".
        publishFile("gone", false, path + ".missing");
        assertEquals("gone:failed", awaitEvent("gone"));
    }
}
