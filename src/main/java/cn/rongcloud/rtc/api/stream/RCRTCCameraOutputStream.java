package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.core.CameraVideoCapturer;

/**
 * 摄像头输出视频流
 */
public interface RCRTCCameraOutputStream extends RCRTCVideoOutputStream {

    /**
     * 启动摄像头
     *
     * @param dataCallback 返回是否启动成功
     */
    void startCamera(IRCRTCResultDataCallback<Boolean> dataCallback);

    /**
     * 使用指定的摄像头启动
     *
     * @param cameraId     Camera ID
     * @param isFrontCamera 是否为前置摄像头
     * @param dataCallback 返回是否启动成功
     */
    void startCamera(int cameraId, boolean isFrontCamera, IRCRTCResultDataCallback<Boolean> dataCallback);

    /**
     * 停止摄像头
     */
    void stopCamera();

    /**
     * 摄像头切换，通过 Camera ID 切换
     *
     * @param cameraId      Camera ID
     * @param isFrontCamera 是否为前置摄像头
     * @param handler       切换回调
     */
    void switchCamera(int cameraId, boolean isFrontCamera, CameraVideoCapturer.CameraSwitchHandler handler);

    /**
     * 摄像头切换
     *
     * @param handler 切换回调
     */
    void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler);

    /**
     * 是否开启预览镜像
     *
     * @param mirror 是否开启 true->开启
     */
    void setPreviewMirror(boolean mirror);

    /**
     * 查看是否开启镜像
     *
     * @return true -> 开启
     */
    boolean isPreviewMirror();

    /**
     * <p>Set frame orientation<p/>
     * <p>Rotate the image to correct display direction</p>
     * <p>This function has an effect on remote peers</p>
     *
     * @param degrees 0,90,180,270
     */
    void setFrameOrientation(int degrees);

    /**
     * <p>Set Camera Display Orientation</p>
     * <p>Rotate the image to correct display direction</p>
     * <p>This function has an effect only on preview</p>
     *
     * @param degrees degrees 0,90,180,270
     */
    void setCameraDisplayOrientation(int degrees);

    /**
     * Redeclares RCRTCVideoOutputStream.setVideoConfig with the same signature, so a camera stream
     * takes the same RCRTCVideoStreamConfig as any other video output stream.
     */
    @Override
    void setVideoConfig(RCRTCVideoStreamConfig config);

    /**
     * 是否支持对焦
     *
     * @return 是否支持对焦
     */
    boolean isCameraFocusSupported();

    /**
     * 是否支持曝光区域设置
     *
     * @return 是否支持曝光区域设置
     */
    boolean isCameraExposurePositionSupported();

    /**
     * 摄像头当前使用的是否为前置摄像头
     *
     * @return true 前置摄像头
     */
    boolean isFrontCamera();

    /**
     * 是否支持小流输出
     *
     * @param enable true ->开启
     */
    void enableTinyStream(boolean enable);

    /**
     * Set the region where the camera should focus
     * when preview rect size is not same as the size
     * of the texture or surface view
     *
     * @param pointX   The x coordinate
     * @param pointY   The Y coordinate
     * @return whether the region was set
     */
    boolean setCameraFocusPositionInPreview(float pointX, float pointY);

    /**
     * Set the region where the camera should measure
     * exposure when preview size is not same as the
     * surface view size
     *
     * @param pointX   The x coordinate
     * @param pointY   The Y coordinate
     * @return whether the region was set
     */
    boolean setCameraExposurePositionInPreview(float pointX, float pointY);

}
