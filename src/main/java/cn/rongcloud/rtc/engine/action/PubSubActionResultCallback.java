package cn.rongcloud.rtc.engine.action;

import android.os.Handler;
import android.os.Looper;

import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.RTCErrorCode;

/**
 * The caller's callback of a queued action. InRoomState reports the result on the engine thread;
 * it reaches the caller on the main looper, like the states' own callbacks. An
 * IRCRTCResultCallback gets onSuccess() and drops the data. Failures are passed on only when
 * notifyOnFailed is set. A null callback is skipped.
 */
class PubSubActionResultCallback extends IRCRTCResultDataCallback<Object> {
    private final IRCRTCFailedCallback mCallback;
    private final boolean mNotifyOnFailed;
    private final Handler mCallbackHandler = new Handler(Looper.getMainLooper());

    PubSubActionResultCallback(IRCRTCFailedCallback callback, boolean notifyOnFailed) {
        this.mCallback = callback;
        this.mNotifyOnFailed = notifyOnFailed;
    }

    @Override
    public void onSuccess(final Object data) {
        if (mCallback == null) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback instanceof IRCRTCResultCallback) {
                    ((IRCRTCResultCallback) mCallback).onSuccess();
                } else if (mCallback instanceof IRCRTCResultDataCallback) {
                    ((IRCRTCResultDataCallback<Object>) mCallback).onSuccess(data);
                }
            }
        });
    }

    @Override
    public void onFailed(final RTCErrorCode errorCode) {
        if (mCallback == null || !mNotifyOnFailed) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onFailed(errorCode);
            }
        });
    }
}
