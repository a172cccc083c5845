package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.base.RTCErrorCode;

/**
 * 失败回调，所有结果回调的公共父类型
 */
public interface IRCRTCFailedCallback {
    /**
     * 操作失败
     *
     * @param errorCode 错误码
     */
    void onFailed(RTCErrorCode errorCode);
}
