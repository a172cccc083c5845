package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.base.RCRTCVideoFrame;

/**
 * 本地视频发送帧监听：每一帧在发送前经过此监听
 */
public interface IRCRTCVideoOutputFrameListener {

    /**
     * 处理一帧本地视频
     *
     * @param videoFrame 采集到的视频帧
     * @return 要发送的视频帧；返回 null 时发送原帧
     */
    RCRTCVideoFrame processVideoFrame(RCRTCVideoFrame videoFrame);
}
