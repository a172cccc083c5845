package cn.rongcloud.rtc.module.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;

import cn.rongcloud.rtc.base.RCRTCVideoFrame;
import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The device camera (android.hardware.Camera) behind the default camera stream. Preview frames
 * come as NV21 through a buffered preview callback and go to the observer given to startCapture,
 * as RCRTCVideoFrame with the frame orientation as their rotation. All calls are synchronized, so
 * the camera is opened, switched and closed from any thread one step at a time.
 */
public class CameraManagerImpl {
    private static final String TAG = "CameraManagerImpl";

    /**
     * Half the side of the focus/exposure area, in the camera's -1000..1000 units.
     */
    private static final int AREA_HALF_SIZE = 100;
    private static final int AREA_WEIGHT = 1000;
    private static final int CALLBACK_BUFFERS = 3;

    /**
     * Receives each captured frame, on the thread the camera delivers preview callbacks on.
     */
    public interface FrameObserver {
        void onFrame(RCRTCVideoFrame frame);
    }

    private Camera camera;
    private int cameraId = -1;
    private boolean frontCamera;
    private SurfaceTexture previewTexture;
    private int previewWidth;
    private int previewHeight;
    private int captureWidth;
    private int captureHeight;
    private int captureFps;
    private FrameObserver frameObserver;

    /**
     * -1 until setFrameOrientation: frames then carry the camera's own orientation.
     */
    private int frameOrientation = -1;
    private int displayOrientation = 0;

    /**
     * Frames are always read as NV21 from the preview callback; the texture flag and the EGL
     * context are logged only (they matter to the encoder factories, not to capture), and the
     * camera needs no context.
     */
    public CameraManagerImpl(boolean isTexture, EglBase.Context eglContext, Context context) {
        FinLog.d(TAG, "texture=" + isTexture + " egl=" + (eglContext != null));
    }

    /**
     * The id of the first camera facing the given way, or -1 if there is none.
     */
    public static int findCamera(boolean front) {
        int wanted = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == wanted) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Opens the camera, sets the preview closest to width x height (landscape, as cameras
     * deliver) at about fps, and starts the preview. A camera already open is closed first.
     * Returns false when the id is not a camera or the camera cannot be opened.
     */
    public synchronized boolean startCapture(int cameraId, boolean isFrontCamera, int width, int height,
                                             int fps, FrameObserver observer) {
        FinLog.d(TAG, "startCapture id=" + cameraId + " front=" + isFrontCamera + " " + width + "x" + height
                + "@" + fps);
        closeCamera();
        if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
            FinLog.e(TAG, "startCapture: no camera " + cameraId);
            return false;
        }
        this.frameObserver = observer;
        this.captureWidth = width;
        this.captureHeight = height;
        this.captureFps = fps;
        return openCamera(cameraId, isFrontCamera);
    }

    public synchronized void stopCapture() {
        closeCamera();
        frameObserver = null;
    }

    /**
     * Closes the current camera and opens the given one with the same capture format.
     */
    public synchronized boolean switchCamera(int cameraId, boolean isFrontCamera) {
        if (camera == null || cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
            return false;
        }
        closeCamera();
        return openCamera(cameraId, isFrontCamera);
    }

    /**
     * Switches to the next camera in id order (front to back on a two-camera device).
     */
    public synchronized boolean switchCamera() {
        int count = Camera.getNumberOfCameras();
        if (camera == null || count < 2) {
            return false;
        }
        int nextId = (cameraId + 1) % count;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(nextId, info);
        return switchCamera(nextId, info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * Reopens the preview at the new format when capturing; otherwise keeps it for the next start.
     */
    public synchronized void changeCaptureFormat(int width, int height, int fps) {
        this.captureWidth = width;
        this.captureHeight = height;
        this.captureFps = fps;
        if (camera != null) {
            int id = cameraId;
            boolean front = frontCamera;
            closeCamera();
            openCamera(id, front);
        }
    }

    public synchronized boolean isCapturing() {
        return camera != null;
    }

    public synchronized boolean isFrontCamera() {
        return frontCamera;
    }

    public synchronized void setFrameOrientation(int degrees) {
        this.frameOrientation = degrees;
    }

    /**
     * Rotates the camera's own preview; kept for the next camera opened too.
     */
    public synchronized void setDisplayOrientation(int degrees) {
        this.displayOrientation = degrees;
        if (camera != null) {
            camera.setDisplayOrientation(degrees);
        }
    }

    public synchronized boolean isFocusSupported() {
        return camera != null && camera.getParameters().getMaxNumFocusAreas() > 0;
    }

    public synchronized boolean isExposurePositionSupported() {
        return camera != null && camera.getParameters().getMaxNumMeteringAreas() > 0;
    }

    /**
     * Focuses on the area around a point of a preview of viewWidth x viewHeight (0 x 0: the camera
     * preview as displayed). False when no camera is open or it has no focus areas.
     */
    public synchronized boolean setFocusPosition(float pointX, float pointY, int viewWidth, int viewHeight,
                                                 boolean mirror) {
        if (!isFocusSupported()) {
            return false;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFocusAreas(toCameraAreas(pointX, pointY, viewWidth, viewHeight, mirror));
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            camera.setParameters(parameters);
            camera.cancelAutoFocus();
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera cam) {
                    FinLog.d(TAG, "onAutoFocus: " + success);
                }
            });
            return true;
        } catch (RuntimeException e) {
            FinLog.e(TAG, "setFocusPosition: " + e.getMessage());
            return false;
        }
    }

    /**
     * Meters exposure on the area around a point of the preview, as for focus; false when the
     * camera has no metering areas.
     */
    public synchronized boolean setExposurePosition(float pointX, float pointY, int viewWidth, int viewHeight,
                                                    boolean mirror) {
        if (!isExposurePositionSupported()) {
            return false;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setMeteringAreas(toCameraAreas(pointX, pointY, viewWidth, viewHeight, mirror));
            camera.setParameters(parameters);
            return true;
        } catch (RuntimeException e) {
            FinLog.e(TAG, "setExposurePosition: " + e.getMessage());
            return false;
        }
    }

    private List<Camera.Area> toCameraAreas(float pointX, float pointY, int viewWidth, int viewHeight,
                                            boolean mirror) {
        if (viewWidth <= 0 || viewHeight <= 0) {
            boolean sideways = displayOrientation % 180 != 0;
            viewWidth = sideways ? previewHeight : previewWidth;
            viewHeight = sideways ? previewWidth : previewHeight;
        }
        List<Camera.Area> areas = new ArrayList<>();
        areas.add(new Camera.Area(previewPointToCameraArea(pointX, pointY, viewWidth, viewHeight,
                displayOrientation, mirror), AREA_WEIGHT));
        return areas;
    }

    /**
     * Maps a point of a preview (viewWidth x viewHeight pixels, showing the camera image turned
     * clockwise by displayOrientation and, if mirror, flipped left-right) to the square area of
     * the camera around it, in the camera's coordinates: -1000..1000 on both axes, (-1000, -1000)
     * being the top left of the sensor image. The area is clamped to that range.
     */
    public static Rect previewPointToCameraArea(float pointX, float pointY, int viewWidth, int viewHeight,
                                                int displayOrientation, boolean mirror) {
        // Preview coordinates scaled to -1000..1000.
        float x = pointX / viewWidth * 2000f - 1000f;
        float y = pointY / viewHeight * 2000f - 1000f;
        // The preview shows the (mirrored) camera image turned clockwise; turn back
        // counter-clockwise: one quarter turn maps (x, y) to (y, -x).
        int quarters = ((displayOrientation % 360) + 360) % 360 / 90;
        for (int i = 0; i < quarters; i++) {
            float turnedX = y;
            float turnedY = -x;
            x = turnedX;
            y = turnedY;
        }
        if (mirror) {
            x = -x;
        }
        int centerX = clamp(Math.round(x), -1000 + AREA_HALF_SIZE, 1000 - AREA_HALF_SIZE);
        int centerY = clamp(Math.round(y), -1000 + AREA_HALF_SIZE, 1000 - AREA_HALF_SIZE);
        return new Rect(centerX - AREA_HALF_SIZE, centerY - AREA_HALF_SIZE,
                centerX + AREA_HALF_SIZE, centerY + AREA_HALF_SIZE);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private boolean openCamera(final int id, boolean isFrontCamera) {
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            FinLog.e(TAG, "open camera " + id + " failed: " + e.getMessage());
            camera = null;
            return false;
        }
        if (camera == null) {
            return false;
        }
        cameraId = id;
        frontCamera = isFrontCamera;
        try {
            Camera.Parameters parameters = camera.getParameters();
            chooseFormat(parameters);
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            camera.setDisplayOrientation(displayOrientation);

            int bufferSize = previewWidth * previewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            for (int i = 0; i < CALLBACK_BUFFERS; i++) {
                camera.addCallbackBuffer(new byte[bufferSize]);
            }
            final Camera openedCamera = camera;
            camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    onCameraFrame(openedCamera, data);
                }
            });
            previewTexture = new SurfaceTexture(0);
            camera.setPreviewTexture(previewTexture);
            camera.startPreview();
        } catch (Exception e) {
            FinLog.e(TAG, "start preview failed: " + e.getMessage());
            closeCamera();
            return false;
        }
        return true;
    }

    /**
     * Takes the supported preview size closest to the wanted one (by width and height, landscape)
     * and the fps range whose upper end is closest to the wanted rate.
     */
    private void chooseFormat(Camera.Parameters parameters) {
        int wantWidth = Math.max(captureWidth, captureHeight);
        int wantHeight = Math.min(captureWidth, captureHeight);
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (best == null || distance(size.width, size.height, wantWidth, wantHeight)
                        < distance(best.width, best.height, wantWidth, wantHeight)) {
                    best = size;
                }
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
            previewWidth = best.width;
            previewHeight = best.height;
        } else {
            Camera.Size current = parameters.getPreviewSize();
            previewWidth = current.width;
            previewHeight = current.height;
        }

        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        if (ranges != null && captureFps > 0) {
            int[] bestRange = null;
            for (int[] range : ranges) {
                if (bestRange == null || Math.abs(range[1] - captureFps * 1000)
                        < Math.abs(bestRange[1] - captureFps * 1000)) {
                    bestRange = range;
                }
            }
            if (bestRange != null) {
                parameters.setPreviewFpsRange(bestRange[0], bestRange[1]);
            }
        }
    }

    private static int distance(int width, int height, int wantWidth, int wantHeight) {
        return Math.abs(width - wantWidth) + Math.abs(height - wantHeight);
    }

    /**
     * Frames of a camera closed meanwhile are dropped. The observer gets a copy, so the buffer
     * goes straight back to the camera.
     */
    private void onCameraFrame(Camera fromCamera, byte[] data) {
        FrameObserver observer;
        int rotation;
        int width;
        int height;
        byte[] frame;
        synchronized (this) {
            if (fromCamera != camera || data == null) {
                return;
            }
            observer = frameObserver;
            rotation = frameOrientation >= 0 ? frameOrientation : getCameraOrientation(cameraId);
            width = previewWidth;
            height = previewHeight;
            frame = data.clone();
            camera.addCallbackBuffer(data);
        }
        if (observer != null) {
            observer.onFrame(new RCRTCVideoFrame(width, height, rotation, SystemClock.elapsedRealtimeNanos(), frame));
        }
    }

    private static int getCameraOrientation(int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        return info.orientation;
    }

    private void closeCamera() {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
        } catch (RuntimeException e) {
            FinLog.e(TAG, "close camera failed: " + e.getMessage());
        }
        camera = null;
        if (previewTexture != null) {
            previewTexture.release();
            previewTexture = null;
        }
    }
}
