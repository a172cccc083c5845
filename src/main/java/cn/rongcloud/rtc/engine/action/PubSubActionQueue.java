/*
 * Runs publish and subscribe actions one at a time, in arrival order, on the engine thread. Each
 * offer wraps the caller's callback, enqueues an action and tries to dispatch; if another action
 * is running, the new one waits. The action's complete listener clears the running flag and
 * dispatches the next action, so each result drives the queue forward, while clear cancels
 * everything outstanding.
 */
package cn.rongcloud.rtc.engine.action;

import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.engine.InRoomState;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.ReportUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class PubSubActionQueue {

    private static final String TAG = "PubSubActionQueue";
    private Queue<PubSubAction> mQueue = new LinkedList<>();
    /**
     * True from dispatch until the running action completes or clear runs; while it is set, only
     * one InRoomState request is in flight.
     */
    private boolean mActionRunning = false;
    private PubSubAction mRunningAction;
    private InRoomState mInRoomState;

    public PubSubActionQueue(InRoomState inRoomState) {
        mInRoomState = inRoomState;
    }

    /**
     * The public overloads fill in defaults: no extra value, and notifyOnFailed true unless it is
     * given.
     */
    public void offer(int actionType, List<? extends RCRTCStream> streams, IRCRTCFailedCallback callback) {
        offer(actionType, streams, callback, null, true);
    }

    public void offer(int actionType, List<? extends RCRTCStream> streams, boolean notifyOnFailed, IRCRTCFailedCallback callback) {
        offer(actionType, streams, callback, null, notifyOnFailed);
    }

    public void offer(int actionType, List<? extends RCRTCStream> streams, Object extra, IRCRTCFailedCallback callback) {
        offer(actionType, streams, callback, extra, true);
    }

    private void offer(int actionType, List<? extends RCRTCStream> streams, IRCRTCFailedCallback callback, Object extra, boolean notifyOnFailed) {
        // The caller callback is wrapped in a PubSubActionResultCallback carrying the
        // notifyOnFailed flag; the raw List cast lets streams of any RCRTCStream subtype enter the
        // action.
        PubSubAction action = new PubSubAction<>(actionType, (List) streams, extra, new PubSubActionResultCallback(callback, notifyOnFailed), new PubSubAction.ICompleteListener() {
            @Override
            public void onComplete() {
                mActionRunning = false;
                nextPubSubAction();
            }
        });

        // The action is enqueued first and dispatch is tried second, so an idle queue starts it at
        // once and a busy queue leaves it waiting for the running action to complete.
        onOffer(action);
        nextPubSubAction();
    }

    private void nextPubSubAction() {
        RTCEngineImpl.getInstance().checkIsOnEngineThread();

        // A dispatch request made while an action is in flight is ignored; completion of that
        // action calls back here.
        if (mActionRunning) {
            return;
        }

        PubSubAction action = poll();
        if (null == action) {
            return;
        }

        mActionRunning = true;
        mRunningAction = action;

        // The size is read after poll, so it counts actions still waiting: with three queued, this
        // reports two.
        ReportUtil.libStatus(ReportUtil.TAG.PUBSUBQUEUEPOLL, "type|size", action.getActionType(), mQueue.size());

        // A type outside the seven constants starts nothing and leaves the running flag set until
        // clear.
        switch (action.getActionType()) {
            case PubSubAction.TYPE_PUBLISH:
                mInRoomState.publishStreams(action.getStreams(), action.getCallback());
                break;

            case PubSubAction.TYPE_UNPUBLISHED:
                mInRoomState.unpublishedStreams(action.getStreams(), action.getCallback());
                break;

            case PubSubAction.TYPE_SUBSCRIBE:
                mInRoomState.subscribeStreams(action.getStreams(), action.getCallback());
                break;

            case PubSubAction.TYPE_RESUBSCRIBE:
                mInRoomState.resubscribeStreams(action.getCallback());
                break;

            case PubSubAction.TYPE_UNSUBSCRIBE:
                mInRoomState.unsubscribeStreams(action.getStreams(), action.getCallback());
                break;

            case PubSubAction.TYPE_SWITCH_STREAM_TYPE:
                // The extra must be a Boolean for this type, supplied through the extra overload
                // of offer.
                mInRoomState.switchStream((Boolean) action.getExtra(), action.getStreams(), action.getCallback());
                break;

            case PubSubAction.TYPE_EXCHANGE_VIDEO_SIZE:
                mInRoomState.exchangeVideoSize(action.getCallback());
                break;
        }
    }

    private boolean onOffer(PubSubAction action) {

        RTCEngineImpl.getInstance().checkIsOnEngineThread();

        // The size is read before the offer, so the first action into an empty queue reports zero.
        ReportUtil.libStatus(ReportUtil.TAG.PUBSUBQUEUEOFFER, "type|size", action.getActionType(), mQueue.size());
        return mQueue.offer(action);
    }

    public void checkIsAllowNeutralize(PubSubAction action) {
        for (PubSubAction queuedAction : mQueue) {

        }

        switch (action.getActionType()) {
            case PubSubAction.TYPE_PUBLISH:
                break;
            case PubSubAction.TYPE_UNPUBLISHED:
                break;
            case PubSubAction.TYPE_SUBSCRIBE:
                break;
            case PubSubAction.TYPE_RESUBSCRIBE:
                break;
            case PubSubAction.TYPE_UNSUBSCRIBE:
                break;
            case PubSubAction.TYPE_SWITCH_STREAM_TYPE:
                break;
            case PubSubAction.TYPE_EXCHANGE_VIDEO_SIZE:
                break;
        }
    }

    private PubSubAction poll() {

        RTCEngineImpl.getInstance().checkIsOnEngineThread();

        return mQueue.poll();
    }

    /**
     * Cancels the running action and every pending action with ILLEGALSTATE, then clears the
     * running flag so the next offer dispatches immediately.
     */
    public void clear() {

        RTCEngineImpl.getInstance().checkIsOnEngineThread();

        // Cancelling marks the running action so its late result is dropped and cannot call
        // onComplete to start another action.
        if (mActionRunning) {
            mRunningAction.cancel();
        }
        PubSubAction action;
        while ((action = mQueue.poll()) != null) {
            ReportUtil.libStatus(ReportUtil.TAG.PUBSUBQUEUECANCEL, "type", action.getActionType());
            action.cancel();
        }

        mActionRunning = false;
        mQueue.clear();

    }
}
