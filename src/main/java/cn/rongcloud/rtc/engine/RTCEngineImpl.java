package cn.rongcloud.rtc.engine;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import cn.rongcloud.rtc.api.IAudioEffectManager;
import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCAudioDataListener;
import cn.rongcloud.rtc.api.callback.IRCRTCEngineEventListener;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCFileVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCMicOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.center.stream.RCCameraOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCFileVideoOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoOutputStreamImpl;
import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.core.audio.AudioEffectManager;
import cn.rongcloud.rtc.module.AudioDeviceManager;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.webrtc.IWebRTCCore;

import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The engine: a state machine on its own HandlerThread. Every public call posts an RCEvent code,
 * and the current state handles it there; a code the state does not handle is logged and dropped.
 * The states read and write the fields below directly, on the engine thread.
 */
public class RTCEngineImpl extends RCRTCEngine {
    private static final String TAG = "RTCEngineImpl";

    private static RTCEngineImpl sInstance;

    UnInitState mUnInitState;
    IdleState mIdleState;
    InRoomState mInRoomState;
    ObserverState mObserverState;
    DisconnectingState mDisConnectingState;

    String mUserId;
    String mToken;
    Context mContext;
    RCRTCConfigImpl mConfig;
    IWebRTCCore mRTCCore;
    RCRoomImpl mRoom;
    RCMicOutputStreamImpl mDefaultAudioStream;
    RCCameraOutputStreamImpl mDefaultVideoStream;
    /**
     * Set at init (UnInitState.onInitRTC), cleared at uninit (DisconnectingState).
     */
    AudioDeviceManager mAudioDeviceManager;
    AudioEffectManager mAudioEffectManager;
    EglBase mEglBase;
    EglBase.Context mEglContext;
    /**
     * Callbacks to the app run on the main looper through this handler.
     */
    Handler mCallbackHandler;
    volatile boolean mEnableTinyStream;
    /**
     * Stream ids that are used whole as user ids (RTCConnectionEvents.onAddTrack).
     */
    public Map<String, Object> version2UserIDs = new ConcurrentHashMap<>();

    private final HandlerThread mEngineThread;
    private final Handler mEngineHandler;
    /**
     * Written on the engine thread only.
     */
    volatile AbstractBaseState mCurrentState;
    /**
     * Copies of deferred messages, put back at the front of the queue after the next transition.
     */
    private final List<Message> mDeferredMessages = new ArrayList<>();
    private volatile String mAppKey;
    private volatile IRCRTCEngineEventListener mEventListener;

    public static synchronized RTCEngineImpl getInstance() {
        if (sInstance == null) {
            sInstance = new RTCEngineImpl();
        }
        return sInstance;
    }

    private RTCEngineImpl() {
        mCallbackHandler = new Handler(Looper.getMainLooper());
        mUnInitState = new UnInitState(this);
        mIdleState = new IdleState(this);
        mInRoomState = new InRoomState(this);
        mObserverState = new ObserverState(this);
        mDisConnectingState = new DisconnectingState(this);

        mEngineThread = new HandlerThread("RTCEngine");
        mEngineThread.start();
        mEngineHandler = new Handler(mEngineThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                processMessage(msg);
            }
        };
        // The first state is entered on the engine thread, before any posted call.
        mEngineHandler.post(new Runnable() {
            @Override
            public void run() {
                mCurrentState = mUnInitState;
                mCurrentState.enter();
            }
        });
    }

    /**
     * States may keep the message they are given (IdleState queues live subscribes), so they get
     * a copy that the looper does not recycle.
     */
    private void processMessage(Message msg) {
        AbstractBaseState state = mCurrentState;
        Message copy = Message.obtain(msg);
        if (!state.handleMessage(copy, new MsgObjectWraper(copy.obj))) {
            FinLog.w(TAG, state.getName() + " does not handle message " + msg.what + ", dropped");
        }
    }

    void transitionTo(AbstractBaseState state) {
        FinLog.i(TAG, "transitionTo " + mCurrentState.getName() + " -> " + state.getName());
        mCurrentState.exit();
        mCurrentState = state;
        state.enter();
        // Put back last first, so the deferred messages keep their order at the front.
        for (int i = mDeferredMessages.size() - 1; i >= 0; i--) {
            mEngineHandler.sendMessageAtFrontOfQueue(mDeferredMessages.get(i));
        }
        mDeferredMessages.clear();
    }

    void deferMessage(Message msg) {
        mDeferredMessages.add(Message.obtain(msg));
    }

    void clearDeferredMessage() {
        mDeferredMessages.clear();
    }

    public void sendMessage(int what) {
        mEngineHandler.obtainMessage(what).sendToTarget();
    }

    /**
     * The handler reads the single argument with getData().
     */
    public void sendMessage(int what, Object obj) {
        mEngineHandler.obtainMessage(what, obj).sendToTarget();
    }

    /**
     * The handler reads the arguments with getData(index).
     */
    public void sendMessage(int what, Object... args) {
        mEngineHandler.obtainMessage(what, args).sendToTarget();
    }

    public void checkIsOnEngineThread() {
        if (Thread.currentThread() != mEngineThread) {
            throw new IllegalStateException("not on the engine thread: " + Thread.currentThread().getName());
        }
    }

    public void setAppKey(String appKey) {
        mAppKey = appKey;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public void onIMLogin(String userId, String token) {
        sendMessage(RCEvent.EVENT_IM_LOGIN, userId, token);
    }

    public void onIMConnectChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus status) {
        FinLog.i(TAG, "onIMConnectChanged " + status);
        SignalManager.getInstance().onIMConnectChanged(status);
    }

    public Context getContext() {
        return mContext;
    }

    public int getAudioSampleRate() {
        return mConfig.getAudioSampleRate();
    }

    public boolean isStereo() {
        return mConfig.isStereo();
    }

    public boolean isInRoom() {
        return mCurrentState == mInRoomState;
    }

    /**
     * Sent to the event listener on the main looper.
     */
    public void engineError(final RTCErrorCode errorCode) {
        FinLog.e(TAG, "engineError " + errorCode);
        final IRCRTCEngineEventListener listener = mEventListener;
        if (listener == null) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(errorCode);
            }
        });
    }

    /**
     * RCRTCCameraOutputStream.enableTinyStream: the next publish of the default video brings its
     * tiny stream (InRoomState.publishStreams).
     */
    public void setEnableTinyStream(boolean enable) {
        mEnableTinyStream = enable;
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * Null once the room is released; pub/sub results may still ask for it then.
     */
    public String getRoomId() {
        RCRoomImpl room = mRoom;
        return room == null ? null : room.getRoomId();
    }

    @Override
    public void init(Context context, RCRTCConfig config) {
        sendMessage(RCEvent.EVENT_INIT, context, config);
    }

    @Override
    public void unInit() {
        sendMessage(RCEvent.EVENT_UNINIT);
    }

    @Override
    public void registerEventListener(IRCRTCEngineEventListener listener) {
        mEventListener = listener;
    }

    @Override
    public void unregisterEventListener() {
        mEventListener = null;
    }

    @Override
    public void registerStatusReportListener(IRCRTCStatusReportListener listener) {
        sendMessage(RCEvent.EVENT_REGISTER_STATUS_REPORT, listener);
    }

    @Override
    public void unregisterStatusReportListener() {
        sendMessage(RCEvent.EVENT_UNREGISTER_STATUS_REPORT);
    }

    @Override
    public void setMediaServerUrl(String url) {
        SignalManager.getInstance().setMediaServerUrl(url);
    }

    @Override
    public void joinRoom(String roomId, IRCRTCResultDataCallback<RCRTCRoom> callback) {
        joinRoom(roomId, RCRTCRoomType.MEETING, callback);
    }

    @Override
    public void joinRoom(String roomId, RCRTCRoomType roomType, IRCRTCResultDataCallback<RCRTCRoom> callback) {
        sendMessage(RCEvent.EVENT_JOIN_ROOM, roomId, roomType, callback);
    }

    @Override
    public void leaveRoom(IRCRTCResultCallback callback) {
        sendMessage(RCEvent.EVENT_LEAVE_ROOM, callback);
    }

    @Override
    public RCRTCRoom getRoom() {
        return mRoom;
    }

    @Override
    public RCRTCMicOutputStream getDefaultAudioStream() {
        return mDefaultAudioStream;
    }

    @Override
    public RCRTCCameraOutputStream getDefaultVideoStream() {
        return mDefaultVideoStream;
    }

    @Override
    public RCRTCVideoOutputStream createVideoStream(String tag, RCRTCVideoStreamConfig builder) {
        return bindTrack(new RCVideoOutputStreamImpl(mUserId, tag, builder));
    }

    @Override
    public RCRTCFileVideoOutputStream createFileVideoOutputStream(String tag, boolean repeat, boolean useHardEnc,
            String uri, RCRTCVideoStreamConfig builder) {
        return bindTrack(new RCFileVideoOutputStreamImpl(mUserId, tag, repeat, useHardEnc, uri, builder));
    }

    /**
     * Like the default video stream at init, a new stream gets its track at once, so a view or a
     * source works before it is published. Before init there is no core; publishing binds it then.
     */
    private <S extends RCVideoOutputStreamImpl> S bindTrack(S stream) {
        IWebRTCCore core = mRTCCore;
        if (core != null) {
            core.bindingTrack(stream);
        }
        return stream;
    }

    /**
     * Made on first use and kept until uninit (DisconnectingState releases it).
     */
    @Override
    public synchronized EglBase.Context getEglBaseContext() {
        if (mEglBase == null) {
            mEglBase = EglBase.create();
            mEglContext = mEglBase.getEglBaseContext();
        }
        return mEglContext;
    }

    @Override
    public void enableSpeaker(boolean enable) {
        Context context = mContext;
        if (context == null) {
            FinLog.e(TAG, "enableSpeaker: engine not initialized");
            return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(enable);
    }

    @Override
    public void subscribeLiveStream(String liveUrl, RCRTCAVStreamType type, RCRTCLiveCallback callback) {
        sendMessage(RCEvent.EVENT_SUBSCRIBE_LIVE_STREAM, liveUrl, type, callback);
    }

    @Override
    public void unsubscribeLiveStream(String liveUrl, IRCRTCResultCallback callback) {
        sendMessage(RCEvent.EVENT_UNSUBSCRIBE_LIVE_STREAM, liveUrl, callback);
    }

    @Override
    public IAudioEffectManager getAudioEffectManager() {
        return mAudioEffectManager;
    }

    @Override
    public void setRemoteAudioDataListener(IRCRTCAudioDataListener listener) {
        AudioDeviceManager manager = mAudioDeviceManager;
        if (manager == null) {
            FinLog.e(TAG, "setRemoteAudioDataListener: engine not initialized");
            return;
        }
        manager.setRemoteAudioPCMBufferListener(listener);
    }

    @Override
    public void muteAllRemoteAudio(boolean mute) {
        AudioDeviceManager manager = mAudioDeviceManager;
        if (manager == null) {
            FinLog.e(TAG, "muteAllRemoteAudio: engine not initialized");
            return;
        }
        manager.muteAllRemoteAudio(mute);
    }
}
