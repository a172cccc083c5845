package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.api.callback.IRCRTCAudioDataListener;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCSyncCallBack;

/**
 * 麦克风输出音频流
 */
public interface RCRTCMicOutputStream extends RCRTCAudioOutputStream {

    /**
     * 获取是否禁用麦克风
     *
     * @return true-开启禁用麦克风
     */
    boolean isMicrophoneDisable();

    /**
     * 设置禁用麦克风
     *
     * @param disabled true,设置静音
     */
    void setMicrophoneDisable(boolean disabled);

    /**
     * 调节录麦音量
     *
     * @param volume 音量数值
     */
    void adjustRecordingVolume(int volume);

    /**
     * 获取录麦音量信息
     *
     * @return 录麦音量值
     */
    int getRecordingVolume();

    /**
     * MIC设置音频配置
     *
     * @param config {@link RCRTCAudioStreamConfig}配置信息
     */
    void setAudioConfig(RCRTCAudioStreamConfig config);

    /**
     * 切换音频场景
     * @param scenario 音频场景
     * @param callback 切换结果监听
     */
    void changeAudioScenario(RCRTCParamsType.AudioScenario scenario,final RCRTCSyncCallBack callback);

    /**
     * 设置本地采集音频数据监听，可查看并替换每帧采集数据
     *
     * @param listener 音频数据监听，null 取消
     */
    void setAudioDataListener(IRCRTCAudioDataListener listener);

}
