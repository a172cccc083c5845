package cn.rongcloud.rtc.engine;

import android.os.Message;

import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.utils.FinLog;

/**
 * Base of the engine's states. handleMessage runs on the engine thread and returns whether the
 * state handled the message. The callback helpers hand the caller's callback to the main looper,
 * so app code never runs on the engine thread; a null callback is skipped.
 */
public abstract class AbstractBaseState {
    protected RTCEngineImpl mEngine;

    public AbstractBaseState(RTCEngineImpl engine) {
        this.mEngine = engine;
    }

    public void enter() {
        FinLog.d(getName(), "enter");
    }

    public void exit() {
        FinLog.d(getName(), "exit");
    }

    public abstract String getName();

    protected abstract boolean handleMessage(Message msg, MsgObjectWraper msgObj);

    protected void sendMessage(int what) {
        mEngine.sendMessage(what);
    }

    /**
     * The handler reads the single argument with getData().
     */
    protected void sendMessage(int what, Object obj) {
        mEngine.sendMessage(what, obj);
    }

    /**
     * The handler reads the arguments with getData(index).
     */
    protected void sendMessage(int what, Object... args) {
        mEngine.sendMessage(what, args);
    }

    protected void transitionTo(AbstractBaseState state) {
        mEngine.transitionTo(state);
    }

    protected void postCallback(Runnable runnable) {
        mEngine.mCallbackHandler.post(runnable);
    }

    protected void onSuccessCallback(final IRCRTCResultCallback callback) {
        if (callback == null) {
            return;
        }
        postCallback(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    protected <T> void onSuccessCallback(final T data, final IRCRTCResultDataCallback<T> callback) {
        if (callback == null) {
            return;
        }
        postCallback(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(data);
            }
        });
    }

    protected void onFailedCallback(final RTCErrorCode errorCode, final IRCRTCFailedCallback callback) {
        if (callback == null) {
            return;
        }
        postCallback(new Runnable() {
            @Override
            public void run() {
                callback.onFailed(errorCode);
            }
        });
    }
}
