package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.base.RCRTCAudioFrame;

/**
 * 音频裸数据回调：本地采集的音频（麦克风流）或远端音频（播放前）每 10 ms 一帧。
 */
public interface IRCRTCAudioDataListener {

    /**
     * @param audioFrame 本次的音频数据，16 位 PCM
     * @return 处理后的数据，长度与原数据相同时替换原数据；返回 null 则保留原数据
     */
    byte[] onAudioFrame(RCRTCAudioFrame audioFrame);
}
