package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.base.RTCErrorCode;

/**
 * 引擎事件监听器，在主线程回调
 */
public interface IRCRTCEngineEventListener {
    /**
     * 引擎发生错误，例如断线重连失败 {@link RTCErrorCode#RECONNECT_ERROR}
     *
     * @param errorCode 错误码
     */
    void onError(RTCErrorCode errorCode);
}
