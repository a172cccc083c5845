/*
 * Handles engine messages while the engine is in the live-watching (observer) state. It subscribes
 * to the live stream at the URL given through setLiveParams, wraps each incoming media track as an
 * input stream, resubscribes on reconnect, and unsubscribes. Work goes to mEngine.mRTCCore or
 * SignalManager, and their asynchronous results either answer the caller or post follow-up events
 * (subscribe success, reconnect failed) back through sendMessage, so state changes happen inside
 * message handling. mLiveUrl, mAvStreamType and mSubscribeLiveCallback are set by setLiveParams
 * and cleared by exit. Unsubscribe and uninit both move the engine to mDisConnectingState.
 */
package cn.rongcloud.rtc.engine;

import android.os.Message;
import android.text.TextUtils;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.api.stream.RCRTCAudioInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.stream.RCRTCAudioInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoInputStreamImpl;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.live.LiveSubscribeTools;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.NetUtils;
import cn.rongcloud.rtc.utils.ReportUtil;

/**
 * 观察者模式状态。
 */
public class ObserverState extends AbstractBaseState {
    private static final String TAG = "ObserverState";
    /**
     * Stream type used when resubscribing on reconnect and for the room type passed to quitLive;
     * replaced after each successful subscribe.
     */
    private RCRTCAVStreamType mAvStreamType;
    /**
     * The only URL that subscribeLive and unsubscribeLiveStream accept; TextUtils.equals treats
     * two nulls as equal, so a null field matches only a null argument.
     */
    private String mLiveUrl;
    /**
     * Told about every track that arrives on the live connection, if non-null.
     */
    private RCRTCLiveCallback mSubscribeLiveCallback;

    public ObserverState(RTCEngineImpl engine) {
        super(engine);
    }

    @Override
    protected boolean handleMessage(Message msg, MsgObjectWraper object) {
        boolean isHandleMsg = true;
        switch (msg.what) {
            /* Internal use */
            // 注册RTC内部状态回调
            case RCEvent.EVENT_REGISTER_STATUS_REPORT:
                mEngine.mRTCCore.setRTCStatusReportListener((IRCRTCStatusReportListener) object.getData());
                break;
            // 注销RTC内部状态回调
            case RCEvent.EVENT_UNREGISTER_STATUS_REPORT:
                mEngine.mRTCCore.setRTCStatusReportListener(null);
                break;
            // 直播连接收到新的轨道
            case RCEvent.EVENT_CONNECTION_ADD_TRACK:
                // Data slots 0 to 3 hold the user id, tag, media type and track, in that order.
                onAddTrack((String) object.getData(0),
                        (String) object.getData(1),
                        (RCRTCMediaType) object.getData(2),
                        (MediaStreamTrack) object.getData(3));
                break;
            case RCEvent.EVENT_RECONNECT:
                // Runs on the message thread, so it reads the current mLiveUrl and mAvStreamType.
                reconnect();
                break;
            case RCEvent.EVENT_RECONNECT_FAILED:
                RTCEngineImpl.getInstance().engineError(RTCErrorCode.RECONNECT_ERROR);
                break;
            /* directlive stream */
            // 订阅直播流
            case RCEvent.EVENT_SUBSCRIBE_LIVE_STREAM:
                subscribeLive((String) object.getData(0),
                        (RCRTCAVStreamType) object.getData(1),
                        (RCRTCLiveCallback) object.getData(2));
                break;
            case RCEvent.EVENT_SUBSCRIBE_LIVE_STREAM_SUCCESS:
                onSubscribeLiveSuccess((RCRTCAVStreamType) object.getData(0),
                        (RCRTCLiveCallback) object.getData(1));
                break;
            case RCEvent.EVENT_UNSUBSCRIBE_LIVE_STREAM:
                unsubscribeLiveStream((String) object.getData(0),
                        (IRCRTCResultCallback) object.getData(1));
                break;
            case RCEvent.EVENT_UNINIT:
                unInit(msg);
                break;
            default:
                isHandleMsg = false;
                break;
        }
        return isHandleMsg;
    }

    /**
     * Builds the stream id from uid and tag, then chooses the audio stream class for AUDIO and the
     * video class for any other type. The stream is registered with LiveSubscribeTools before the
     * callback check, so it is registered even when nobody listens.
     */
    private void onAddTrack(String uid, String tag, RCRTCMediaType type, MediaStreamTrack track) {
        String streamId = RCStreamImpl.makeStreamId(uid, tag);
        boolean isAudio = type == RCRTCMediaType.AUDIO;
        final RCRTCInputStream inputStream = isAudio ?
                new RCRTCAudioInputStreamImpl(uid, tag, streamId) : new RCVideoInputStreamImpl(uid, tag, streamId);
        inputStream.setTrack(track);
        LiveSubscribeTools.getInstance().addSubLiveStream(inputStream);
        // Read once here: exit may clear the field before the posted runnable runs.
        final RCRTCLiveCallback callback = mSubscribeLiveCallback;
        if (callback == null) return;
        postCallback(new Runnable() {
            @Override
            public void run() {
                // The casts hold because inputStream was built as the audio or video class
                // according to this same isAudio flag.
                if (isAudio) {
                    callback.onAudioStreamReceived((RCRTCAudioInputStream) inputStream);
                } else {
                    callback.onVideoStreamReceived((RCRTCVideoInputStream) inputStream);
                }
            }
        });
    }

    /**
     * avStreamType must be non-null because it is read for reporting before any check. If liveUrl
     * differs from mLiveUrl, for example "b" against a stored "a", the call fails with
     * RongRTCCodeParameterError and the core is never contacted. Success does not finish here; it
     * goes back through EVENT_SUBSCRIBE_LIVE_STREAM_SUCCESS.
     */
    private void subscribeLive(final String liveUrl, final RCRTCAVStreamType avStreamType,
                               final RCRTCLiveCallback callBack) {
        ReportUtil.libTask(ReportUtil.TAG.ENGINESUBSCRIBELIVESTREAM,
                "liveUrl|mediaType|simulcast",
                liveUrl, avStreamType.getMediaType(), avStreamType.getSimulcast());
        if (!TextUtils.equals(mLiveUrl, liveUrl)) {
            ReportUtil.appError(ReportUtil.TAG.ENGINESUBSCRIBELIVESTREAM, 2, "code|desc",
                    new Object[]{RTCErrorCode.RongRTCCodeParameterError.getValue(),
                            "liveUrl not equal, originalLiveURL: " + mLiveUrl + "\n params:" + liveUrl});
            onFailedCallback(RTCErrorCode.RongRTCCodeParameterError,
                    callBack);
            return;
        }
        mEngine.mRTCCore.subscribeLiveStream(liveUrl, avStreamType, new IRCRTCResultCallback() {
            @Override
            public void onSuccess() {
                ReportUtil.libRes(ReportUtil.TAG.ENGINESUBSCRIBELIVESTREAM, "code", 0);
                // Posting an event rather than finishing here updates mAvStreamType on the message
                // thread, before the caller hears of success.
                sendMessage(RCEvent.EVENT_SUBSCRIBE_LIVE_STREAM_SUCCESS,
                        avStreamType,
                        callBack);
            }

            @Override
            public void onFailed(RTCErrorCode code) {
                ReportUtil.libError(ReportUtil.TAG.ENGINESUBSCRIBELIVESTREAM, "code|desc",
                        code.getValue(), code.getReason());
                onFailedCallback(code, callBack);
            }
        });
    }

    private void onSubscribeLiveSuccess(RCRTCAVStreamType avStreamType,
                                        final RCRTCLiveCallback callBack) {
        // Stored before the null check, so reconnect and unsubscribe use the new type even when no
        // callback was given.
        mAvStreamType = avStreamType;
        if (callBack == null) return;
        postCallback(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess();
            }
        });
    }

    /**
     * With no network it only logs and returns, so no failure event is raised and no later retry
     * is scheduled here. Otherwise it resubscribes with the stored URL and type; a failure posts
     * EVENT_RECONNECT_FAILED, which handleMessage turns into a RECONNECT_ERROR engine error.
     */
    private void reconnect() {
        FinLog.d(TAG, "reConnect");
        boolean isNetConnect = NetUtils.isNetConnected(mEngine.mContext);
        if (!isNetConnect) {
            FinLog.e(TAG, "net work unavailable");
            return;
        }
        mEngine.mRTCCore.subscribeLiveStream(mLiveUrl, mAvStreamType, new IRCRTCResultCallback() {
            @Override
            public void onSuccess() {
                FinLog.d(TAG, "Live Reconnected onSuccess");
            }

            @Override
            public void onFailed(RTCErrorCode rtcErrorCode) {
                FinLog.e(TAG, "Live Reconnected Failed: " + rtcErrorCode);
                sendMessage(RCEvent.EVENT_RECONNECT_FAILED);
            }
        });
    }

    /**
     * Uses the same URL check as subscribeLive. On a match it releases the subscribed streams,
     * asks the signal layer to quit the live room with the room type taken from mAvStreamType, and
     * reports the quit result to callBack later.
     */
    protected void unsubscribeLiveStream(String liveUrl, final IRCRTCResultCallback callBack) {
        ReportUtil.libTask(ReportUtil.TAG.UNSUBSCRIBELIVESTREAM, "liveUrl", liveUrl);
        if (!TextUtils.equals(mLiveUrl, liveUrl)) {
            onFailedCallback(RTCErrorCode.RongRTCCodeParameterError,
                    callBack);
            ReportUtil.libError(ReportUtil.TAG.UNSUBSCRIBELIVESTREAM, 2, "code|desc",
                    new Object[]{RTCErrorCode.RongRTCCodeParameterError.getValue(),
                            "liveUrl not equal, originalLiveURL: " + mLiveUrl + "\n paramLiveUrl:" + liveUrl});
            return;
        }
        LiveSubscribeTools.getInstance().release();
        SignalManager.getInstance().quitLive(liveUrl, mAvStreamType.getRoomType().getRoomType(),
                new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        ReportUtil.libRes(ReportUtil.TAG.UNSUBSCRIBELIVESTREAM, "code", 0);
                        onSuccessCallback(callBack);
                    }

                    @Override
                    public void onFailed(RTCErrorCode code) {
                        ReportUtil.libError(ReportUtil.TAG.UNSUBSCRIBELIVESTREAM, "code|desc",
                                code.getValue(), code.getReason());
                        onFailedCallback(code, callBack);
                    }
                });
        // The transition happens right after quitLive is issued, without waiting for its result.
        transitionTo(mEngine.mDisConnectingState);
    }

    private void unInit(Message msg) {
        // Clearing first leaves this uninit message as the only one pending when the disconnecting
        // state takes over.
        mEngine.clearDeferredMessage();
        mEngine.deferMessage(msg);
        transitionTo(mEngine.mDisConnectingState);
    }

    @Override
    public void exit() {
        // Clearing the live parameters means that after exit, subscribe and unsubscribe fail for
        // any non-null URL until setLiveParams is called again.
        super.exit();
        mAvStreamType = null;
        mLiveUrl = null;
        mSubscribeLiveCallback = null;
    }

    /**
     * Must be called before live subscribe or unsubscribe requests, because both are checked
     * against the URL stored here.
     */
    public void setLiveParams(RCRTCAVStreamType avStreamType, String liveUrl, RCRTCLiveCallback callback) {
        mAvStreamType = avStreamType;
        mLiveUrl = liveUrl;
        mSubscribeLiveCallback = callback;
    }

    @Override
    public String getName() {
        return TAG;
    }
}
