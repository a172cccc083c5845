/*
 * Wraps an optional result callback so that each outcome is first reported through ReportUtil and
 * then forwarded. The constructor used decides the report form: non-empty keys win, then a
 * non-null roomId, and otherwise a plain code of 0 on success.
 */
package cn.rongcloud.rtc.engine;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.utils.ReportUtil;

class RTCResultCallbackWrapper extends IRCRTCResultCallback {
    IRCRTCResultCallback callback;
    ReportUtil.TAG tag;
    String roomId = null;

    String keys = null;
    Object[] values = null;

    public RTCResultCallbackWrapper(@Nullable IRCRTCResultCallback callback, @NonNull ReportUtil.TAG tag) {
        this.callback = callback;
        this.tag = tag;
    }

    public RTCResultCallbackWrapper(@Nullable IRCRTCResultCallback callback, @NonNull ReportUtil.TAG tag, @Nullable String roomId) {
        this.callback = callback;
        this.tag = tag;
        this.roomId = roomId;

    }

    /**
     * values are reported only when keys is non-empty; with empty keys they are ignored.
     */
    public RTCResultCallbackWrapper(@Nullable IRCRTCResultCallback callback, @NonNull ReportUtil.TAG tag, String keys, Object... values) {
        this.callback = callback;
        this.tag = tag;
        this.keys = keys;
        this.values = values;
    }


    @Override
    public void onSuccess() {
        onExSuccess();
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * For example, keys "liveUrl" reports appRes(tag, "liveUrl", values); with no keys and roomId
     * "r1" it reports appRes(tag, "r1").
     */
    protected void onExSuccess() {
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
     * Same precedence as onExSuccess, but the error code is added and roomId is reported under the
     * key "roomId".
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
