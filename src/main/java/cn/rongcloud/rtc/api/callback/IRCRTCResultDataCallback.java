package cn.rongcloud.rtc.api.callback;

/**
 * 带数据的结果回调
 *
 * @param <T> 结果数据类型
 */
public abstract class IRCRTCResultDataCallback<T> implements IRCRTCFailedCallback {
    /**
     * 操作成功
     *
     * @param data 结果数据
     */
    public abstract void onSuccess(T data);
}
