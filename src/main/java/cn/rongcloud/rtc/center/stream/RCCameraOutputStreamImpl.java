package cn.rongcloud.rtc.center.stream;

import android.hardware.Camera;

import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.base.RCRTCVideoFrame;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.core.CameraVideoCapturer;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.module.camera.CameraManagerImpl;

/**
 * The default camera stream. Its track is bound at init and preserved, so the preview keeps
 * running across publish, unpublish and rooms. Camera frames feed it (and its tiny stream) unless
 * the app set its own source.
 */
public class RCCameraOutputStreamImpl extends RCVideoOutputStreamImpl implements RCRTCCameraOutputStream {

    private final CameraManagerImpl mCameraManager;
    private volatile RCTinyVideoOutStream mTinyVideoOutStream;
    private volatile boolean mPreviewMirror = true;

    private final CameraManagerImpl.FrameObserver mFrameObserver = new CameraManagerImpl.FrameObserver() {
        @Override
        public void onFrame(RCRTCVideoFrame frame) {
            // An app source replaces the camera as long as it is set.
            if (!hasSource()) {
                onCapturedFrame(frame);
            }
        }
    };

    public RCCameraOutputStreamImpl(String userId, CameraManagerImpl cameraManager) {
        super(userId, DEFAULT_TAG, null);
        this.mCameraManager = cameraManager;
    }

    public boolean isCapturing() {
        return mCameraManager.isCapturing();
    }

    public RCTinyVideoOutStream getTinyVideoOutStream() {
        return mTinyVideoOutStream;
    }

    public void setTinyVideoOutStream(RCTinyVideoOutStream tinyVideoOutStream) {
        this.mTinyVideoOutStream = tinyVideoOutStream;
    }

    /**
     * Each frame the camera stream sends goes to its tiny stream too.
     */
    @Override
    protected void onCapturedFrame(RCRTCVideoFrame frame) {
        RCRTCVideoFrame processed = processFrame(frame);
        sendFrame(processed);
        RCTinyVideoOutStream tiny = mTinyVideoOutStream;
        if (tiny != null) {
            tiny.sendFrame(processed);
        }
    }

    /**
     * Starts the front camera, or the back one on a device without a front camera.
     */
    @Override
    public void startCamera(IRCRTCResultDataCallback<Boolean> dataCallback) {
        int cameraId = CameraManagerImpl.findCamera(true);
        boolean front = cameraId >= 0;
        if (!front) {
            cameraId = CameraManagerImpl.findCamera(false);
        }
        if (cameraId < 0) {
            if (dataCallback != null) {
                dataCallback.onFailed(RTCErrorCode.NO_CAMERA_DEVICE);
            }
            return;
        }
        startCamera(cameraId, front, dataCallback);
    }

    /**
     * Captures at the stream's resolution and frame rate. The callback gets true once the preview
     * runs; an id that is no camera fails with CAMERA_ID_NOT_AVAILABLE, a camera that does not open
     * with OPEN_CAMERA_FAILED.
     */
    @Override
    public void startCamera(int cameraId, boolean isFrontCamera, IRCRTCResultDataCallback<Boolean> dataCallback) {
        if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
            if (dataCallback != null) {
                dataCallback.onFailed(RTCErrorCode.CAMERA_ID_NOT_AVAILABLE);
            }
            return;
        }
        boolean started = mCameraManager.startCapture(cameraId, isFrontCamera, getWidth(), getHeight(),
                getVideoFps().getFps(), mFrameObserver);
        updateViewMirror();
        if (dataCallback == null) {
            return;
        }
        if (started) {
            dataCallback.onSuccess(true);
        } else {
            dataCallback.onFailed(RTCErrorCode.OPEN_CAMERA_FAILED);
        }
    }

    @Override
    public void stopCamera() {
        mCameraManager.stopCapture();
    }

    @Override
    public void switchCamera(int cameraId, boolean isFrontCamera, CameraVideoCapturer.CameraSwitchHandler handler) {
        onSwitched(mCameraManager.switchCamera(cameraId, isFrontCamera), handler);
    }

    @Override
    public void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler) {
        onSwitched(mCameraManager.switchCamera(), handler);
    }

    private void onSwitched(boolean switched, CameraVideoCapturer.CameraSwitchHandler handler) {
        updateViewMirror();
        if (handler == null) {
            return;
        }
        if (switched) {
            handler.onCameraSwitchDone(mCameraManager.isFrontCamera());
        } else {
            handler.onCameraSwitchError(mCameraManager.isCapturing()
                    ? "no other camera to switch to" : "camera is not capturing");
        }
    }

    /**
     * The preview of the front camera is shown mirrored while this is on (the default); frames
     * sent are never mirrored.
     */
    @Override
    public void setPreviewMirror(boolean mirror) {
        mPreviewMirror = mirror;
        updateViewMirror();
    }

    @Override
    public boolean isPreviewMirror() {
        return mPreviewMirror;
    }

    @Override
    public void setFrameOrientation(int degrees) {
        mCameraManager.setFrameOrientation(degrees);
    }

    @Override
    public void setCameraDisplayOrientation(int degrees) {
        mCameraManager.setDisplayOrientation(degrees);
    }

    /**
     * A capturing camera also switches to the new size and rate.
     */
    @Override
    public void setVideoConfig(RCRTCVideoStreamConfig config) {
        super.setVideoConfig(config);
        if (mCameraManager.isCapturing()) {
            mCameraManager.changeCaptureFormat(getWidth(), getHeight(), getVideoFps().getFps());
        }
    }

    @Override
    public void setVideoView(RCRTCVideoView videoView) {
        super.setVideoView(videoView);
        updateViewMirror();
    }

    @Override
    public boolean isCameraFocusSupported() {
        return mCameraManager.isFocusSupported();
    }

    @Override
    public boolean isCameraExposurePositionSupported() {
        return mCameraManager.isExposurePositionSupported();
    }

    @Override
    public boolean isFrontCamera() {
        return mCameraManager.isFrontCamera();
    }

    /**
     * Read by the engine when the default video is published next.
     */
    @Override
    public void enableTinyStream(boolean enable) {
        RTCEngineImpl.getInstance().setEnableTinyStream(enable);
    }

    /**
     * The point is in pixels of the preview view; without a laid-out view, of the camera preview
     * as displayed.
     */
    @Override
    public boolean setCameraFocusPositionInPreview(float pointX, float pointY) {
        RCRTCVideoView view = getVideoView();
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        return mCameraManager.setFocusPosition(pointX, pointY, width, height, isPreviewMirrored());
    }

    @Override
    public boolean setCameraExposurePositionInPreview(float pointX, float pointY) {
        RCRTCVideoView view = getVideoView();
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        return mCameraManager.setExposurePosition(pointX, pointY, width, height, isPreviewMirrored());
    }

    private boolean isPreviewMirrored() {
        return mPreviewMirror && mCameraManager.isFrontCamera();
    }

    private void updateViewMirror() {
        RCRTCVideoView view = getVideoView();
        if (view != null) {
            view.setMirror(isPreviewMirrored());
        }
    }

    /**
     * Kept with the factory holder across unpublish; disposed with it.
     */
    @Override
    public boolean isPreserved() {
        return true;
    }

    /**
     * The room is gone: its tiny stream goes with it, so the next publish makes a new one.
     */
    @Override
    public void resetStream() {
        super.resetStream();
        RCTinyVideoOutStream tiny = mTinyVideoOutStream;
        mTinyVideoOutStream = null;
        if (tiny != null) {
            tiny.release();
        }
    }

    @Override
    public void release() {
        mCameraManager.stopCapture();
        super.release();
    }
}
