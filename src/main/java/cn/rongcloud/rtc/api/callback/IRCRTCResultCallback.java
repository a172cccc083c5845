package cn.rongcloud.rtc.api.callback;

/**
 * 不带数据的结果回调
 */
public abstract class IRCRTCResultCallback implements IRCRTCFailedCallback {
    /**
     * 操作成功
     */
    public abstract void onSuccess();
}
