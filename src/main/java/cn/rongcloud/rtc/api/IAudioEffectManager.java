package cn.rongcloud.rtc.api;

/**
 * 音效管理接口：引擎初始化时创建，由 {@link RCRTCEngine#getAudioEffectManager()} 返回。
 */
public interface IAudioEffectManager {
}
