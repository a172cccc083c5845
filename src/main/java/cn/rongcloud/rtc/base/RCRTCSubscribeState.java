package cn.rongcloud.rtc.base;

/**
 * 枚举，描述远端输入流的订阅状态
 */
public enum RCRTCSubscribeState {
    /**
     * 未订阅
     */
    INIT,
    /**
     * 已订阅（服务端已确认）
     */
    SUBSCRIBED
}
