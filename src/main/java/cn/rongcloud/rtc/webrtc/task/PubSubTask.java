/*
 * Base class for one unit of publish or subscribe work that a TaskCustomerThread runs. run calls
 * handleTask and sends the DataResult to the callback: failures go to onFailed with the error
 * code, and success goes to the matching onSuccess variant.
 */
package cn.rongcloud.rtc.webrtc.task;

import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.DataResult;

public abstract class PubSubTask<T> implements Runnable {

    private boolean isSync;

    private TaskCustomerThread mCustomerThread;

    private IRCRTCFailedCallback mCallback;

    public PubSubTask(IRCRTCFailedCallback callback) {
        // Every task is built with isSync set to true, and nothing here changes it.
        isSync = true;
        mCallback = callback;
    }

    protected abstract DataResult<T> handleTask();

    public void setCustomer(TaskCustomerThread thread) {
        mCustomerThread = thread;
    }

    @Override
    public void run() {
        DataResult<T> result = handleTask();
        // A null result or a null callback reports nothing; the stop task in PubSubTaskQueue
        // relies on this.
        if (mCallback != null && result != null) {
            if (result.isFailed()) {
                mCallback.onFailed(result.getErrorCode());
            } else {
                // The data callback type is checked first, so a callback implementing both
                // interfaces gets the data variant. A callback of neither type gets no success
                // call.
                if (mCallback instanceof IRCRTCResultDataCallback) {
                    ((IRCRTCResultDataCallback) mCallback).onSuccess(result.getData());
                } else if (mCallback instanceof IRCRTCResultCallback) {
                    ((IRCRTCResultCallback) mCallback).onSuccess();
                }
            }
        }
    }

    public boolean isSync() {
        return isSync;
    }

}
