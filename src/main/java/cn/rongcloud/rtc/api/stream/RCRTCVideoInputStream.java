package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.base.RCRTCStreamType;

/**
 * 视频输入流
 */
public interface RCRTCVideoInputStream extends RCRTCInputStream {
    /**
     * 获取视频类别信息
     *
     * @return RCRTCStreamType 视频类别信息
     */
    RCRTCStreamType getStreamType();

    /**
     * 设置视频类别信息
     *
     * @param streamType RCRTCStreamType 视频类别信息
     */
    void setStreamType(RCRTCStreamType streamType);

    /**
     * 设置用于显示视频流的容器
     *
     * @param videoView 视频显示容器
     */
    void setVideoView(RCRTCVideoView videoView);

    /**
     * 获取用于显示视频流的容器
     *
     * @return RCRTCVideoView 视频显示容器
     */
    RCRTCVideoView getVideoView();
}
