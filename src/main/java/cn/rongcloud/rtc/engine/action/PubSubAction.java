/*
 * Represents one publish, unpublish, subscribe or related request waiting in the pub/sub queue. It
 * keeps the target streams, the caller callbacks and an optional extra value, and hands a single
 * interior callback to the code that performs the request. When that callback fires on the engine
 * thread, it forwards the result to every caller callback and then tells the complete listener,
 * which lets the queue start its next action. After cancel, a late result is dropped.
 */
package cn.rongcloud.rtc.engine.action;

import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import java.util.ArrayList;
import java.util.List;

public class PubSubAction<T> {

    /**
     * Action kinds the queue switches on. Resubscribe and video-size exchange ignore the stream
     * list, and switch stream reads a Boolean from the extra.
     */
    public static final int TYPE_PUBLISH = 0x1;
    public static final int TYPE_UNPUBLISHED = 0x2;
    public static final int TYPE_SUBSCRIBE = 0x3;
    public static final int TYPE_RESUBSCRIBE = 0x4;
    public static final int TYPE_UNSUBSCRIBE = 0x5;
    public static final int TYPE_SWITCH_STREAM_TYPE = 0x6;
    public static final int TYPE_EXCHANGE_VIDEO_SIZE = 0x7;

    private final int mActionType;
    private List<RCRTCStream> mStreams = new ArrayList<RCRTCStream>();
    /**
     * A null callback passed to the constructor is not added, so this list can be empty; after
     * mergeAction it can hold several callbacks.
     */
    private List<IRCRTCResultDataCallback<T>> mCallbacks = new ArrayList<IRCRTCResultDataCallback<T>>();
    private IRCRTCResultDataCallback<T> mInteriorCallback;
    private ICompleteListener mCompleteListener;
    private Object mExtra;
    private boolean mCancelled;

    public PubSubAction(int actionType
            , List<RCRTCStream> streams
            , IRCRTCResultDataCallback<T> callback
            , ICompleteListener listener) {
        mActionType = actionType;

        // Streams are copied into the action's own list, so later changes to the caller's list do
        // not alter it.
        if (!RongRTCUtils.isEmpty(streams)) {
            mStreams.addAll(streams);
        }

        if (null != callback) {
            mCallbacks.add(callback);
        }

        mCompleteListener = listener;
        mInteriorCallback = new IRCRTCResultDataCallback<T>() {
            @Override
            public void onSuccess(T t) {
                RTCEngineImpl.getInstance().checkIsOnEngineThread();
                if (mCancelled) {
                    return;
                }
                // Caller callbacks run before onComplete, so the next queued action starts only
                // after every caller has seen this result.
                for (IRCRTCResultDataCallback<T> callback : mCallbacks) {
                    callback.onSuccess(t);
                }

                mCompleteListener.onComplete();
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {

                RTCEngineImpl.getInstance().checkIsOnEngineThread();
                if (mCancelled) {
                    return;
                }

                for (IRCRTCResultDataCallback<T> callback : mCallbacks) {
                    callback.onFailed(errorCode);
                }

                mCompleteListener.onComplete();
            }
        };
    }

    public PubSubAction(int actionType
            , List<RCRTCStream> streams
            , Object extra
            , IRCRTCResultDataCallback<T> callback
            , ICompleteListener listener) {
        this(actionType, streams, callback, listener);
        mExtra = extra;
    }

    /**
     * Hand this interior callback, not a caller callback, to the worker so that completion reaches
     * the listener.
     */
    public IRCRTCResultDataCallback<T> getCallback() {
        return mInteriorCallback;
    }

    /**
     * Fails the user callbacks with ILLEGALSTATE but does not call the complete listener. The
     * queue resets its own running flag, and a result that arrives later is dropped, so it neither
     * calls back again nor starts another action.
     */
    protected void cancel() {
        mCancelled = true;
        for (IRCRTCResultDataCallback<T> callback : mCallbacks) {
            callback.onFailed(RTCErrorCode.ILLEGALSTATE);
        }
    }

    public int getActionType() {
        return mActionType;
    }

    public List<RCRTCStream> getStreams() {
        // Returns the live internal list; changes made through it affect what the action
        // dispatches.
        return mStreams;
    }

    public interface ICompleteListener {
        void onComplete();
    }

    /**
     * Appends the other action's streams and callbacks, but not its listener or extra, so one
     * result then answers every merged caller.
     */
    public void mergeAction(PubSubAction action) {
        mStreams.addAll(action.mStreams);
        mCallbacks.addAll(action.mCallbacks);
    }

    /**
     * Unchecked cast in which the caller picks the type; for example, the queue reads a Boolean
     * for TYPE_SWITCH_STREAM_TYPE.
     */
    public <V> V getExtra() {
        return (V) mExtra;
    }
}
