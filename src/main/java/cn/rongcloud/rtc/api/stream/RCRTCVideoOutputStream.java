package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.api.callback.IRCRTCVideoOutputFrameListener;
import cn.rongcloud.rtc.api.callback.IRCRTCVideoSource;

/**
 * 视频输出流
 */
public interface RCRTCVideoOutputStream extends RCRTCOutputStream {

    /**
     * 设置用于预览视频流的容器
     *
     * @param videoView 视频显示容器
     */
    void setVideoView(RCRTCVideoView videoView);

    /**
     * 设置视频配置
     *
     * @param config {@link RCRTCVideoStreamConfig} 用于视频编码时配置和码率配置的参数
     */
    void setVideoConfig(RCRTCVideoStreamConfig config);

    /**
     * 获取当前的视频配置
     *
     * @return 用于视频编码时配置和码率配置的参数
     */
    RCRTCVideoStreamConfig getVideoConfig();

    /**
     * 设置视频数据来源
     * <p>
     * 若使用自定义采集器时需要设置此来源
     *
     * @param videoSource 视频来源
     */
    void setSource(IRCRTCVideoSource videoSource);

    /**
     * 设置本地视频发送帧监听，设置回调返回本地发送的视频帧
     *
     * @param videoFrameListener {@link IRCRTCVideoOutputFrameListener} 本地发送帧监听
     */
    void setVideoFrameListener(IRCRTCVideoOutputFrameListener videoFrameListener);
}
