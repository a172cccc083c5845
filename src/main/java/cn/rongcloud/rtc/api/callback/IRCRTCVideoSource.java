package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.base.RCRTCVideoFrame;

/**
 * 自定义视频来源：设置到视频输出流后，由它向流写入视频帧，代替摄像头采集
 */
public interface IRCRTCVideoSource {

    /**
     * 流开始接收本来源的视频帧，此后把每帧写给 consumer，直到 onStop
     *
     * @param consumer 接收视频帧的流
     */
    void onStart(IRCVideoConsumer consumer);

    /**
     * 流不再接收本来源的视频帧（来源被替换或流被释放）
     */
    void onStop();

    /**
     * 视频帧的接收方
     */
    interface IRCVideoConsumer {

        /**
         * 写入一帧视频
         *
         * @param videoFrame NV21 视频帧
         */
        void writeVideoFrame(RCRTCVideoFrame videoFrame);
    }
}
