package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.api.stream.RCRTCAudioInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;

/**
 * 订阅直播流的回调
 */
public interface RCRTCLiveCallback extends IRCRTCFailedCallback {
    /**
     * 订阅直播流成功
     */
    void onSuccess();

    /**
     * 收到直播视频流
     *
     * @param stream 视频流
     */
    void onVideoStreamReceived(RCRTCVideoInputStream stream);

    /**
     * 收到直播音频流
     *
     * @param stream 音频流
     */
    void onAudioStreamReceived(RCRTCAudioInputStream stream);
}
