/*
 * Generic version of the result wrapper for callbacks that return data. Each outcome is reported
 * through ReportUtil before being forwarded to the optional inner callback, and data is passed on
 * unchanged. The report form follows the constructor: non-empty keys first, then a non-null
 * roomId, otherwise a plain success code of 0.
 */
package cn.rongcloud.rtc.engine;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.utils.ReportUtil;

class RTCResultDataCallbackWrapper<T> extends IRCRTCResultDataCallback<T> {
    /**
     * Held as a raw type, so the data passed to onSuccess is forwarded without a type check
     * against T.
     */
    IRCRTCResultDataCallback callback;
    ReportUtil.TAG tag;

    String roomId = null;

    String keys = null;
    Object[] values = null;

    public RTCResultDataCallbackWrapper(@Nullable IRCRTCResultDataCallback callback, @NonNull ReportUtil.TAG tag) {
        this.callback = callback;
        this.tag = tag;
    }

    public RTCResultDataCallbackWrapper(@Nullable IRCRTCResultDataCallback callback, @NonNull ReportUtil.TAG tag, @Nullable String roomId) {
        this.callback = callback;
        this.tag = tag;
        this.roomId = roomId;
    }

    public RTCResultDataCallbackWrapper(@Nullable IRCRTCResultDataCallback callback, @NonNull ReportUtil.TAG tag, String keys, Object... values) {
        this.callback = callback;
        this.tag = tag;
        this.keys = keys;
        this.values = values;
    }

    /**
     * Reporting happens before forwarding, so the report is made even when callback is null.
     */
    @Override
    public void onSuccess(T data) {
        onExSuccess(data);
        if (callback != null) {
            callback.onSuccess(data);
        }
    }

    /**
     * The data argument is not used in the report; only tag with keys, roomId or the default code
     * is sent.
     */
    protected void onExSuccess(T data) {
        if (!TextUtils.isEmpty(keys)) {
            ReportUtil.appRes(tag, keys, values);
        } else if (roomId != null) {
            ReportUtil.appRes(tag, roomId);
        }
        else {
            ReportUtil.appRes(tag, "code", 0);
        }
    }

    @Override
    public void onFailed(RTCErrorCode errorCode) {
        onExFailed(errorCode);
        if (callback != null) {
            callback.onFailed(errorCode);
        }
    }

    /**
     * Failure reports carry the error code with the same precedence as success: keys with values,
     * then roomId under the key "roomId", then the tag alone.
     */
    protected void onExFailed(RTCErrorCode errorCode) {

        if (!TextUtils.isEmpty(keys)) {
            ReportUtil.appError(tag, errorCode, keys, values);
        } else if (roomId != null) {
            ReportUtil.appError(tag, errorCode, "roomId", roomId );
        }
        else {
            ReportUtil.appError(tag, errorCode);
        }
    }
}
