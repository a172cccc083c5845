// Stand-in for the media engine's CameraVideoCapturer: a video capturer that reads a device camera.
// The SDK's camera stream drives android.hardware.Camera itself (CameraManagerImpl); what it takes
// from here is how a camera switch reports back to the app.
package cn.rongcloud.rtc.core;

public interface CameraVideoCapturer {

    /**
     * Hears how a camera switch ended.
     */
    interface CameraSwitchHandler {
        /**
         * The switch is done; isFrontCamera tells which way the camera now in use faces.
         */
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }
}
