/*
 * Takes the engine out of a session. On entering, it closes the RTC core's peer connection, then
 * routes the messages that follow. An uninit request tears down the engine's streams, RTC core,
 * EGL objects and context, then moves to the uninit state. An IM login is deferred while the
 * engine stays here. Any other message is deferred and the engine falls back to the idle state,
 * which sees it again. The teardown also resets the uninit state's flag and latch, so that state
 * starts fresh.
 */
package cn.rongcloud.rtc.engine;

import android.os.Message;

import cn.rongcloud.rtc.core.audio.AudioMixer;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.webrtc.IWebRTCCore;

import io.rong.imlib.ModuleManager;

import java.util.concurrent.CountDownLatch;

/**
 * 断开连接请求状态
 */
public class DisconnectingState extends AbstractBaseState {
    private static final String TAG = "DisconnectingState";

    public DisconnectingState(RTCEngineImpl engine) {
        super(engine);
    }

    @Override
    public void enter() {
        super.enter();
        closePeerConnection();
    }

    //关闭连接
    private void closePeerConnection() {
        IWebRTCCore core = mEngine.mRTCCore;
        if (core != null) {
            core.closePeerConnection();
        }
    }

    @Override
    protected boolean handleMessage(Message msg, MsgObjectWraper objectWraper) {
        // Every branch returns true. Uninit is acted on here; all other messages are deferred
        // rather than dropped.
        switch (msg.what) {
            // 反初始化
            case RCEvent.EVENT_UNINIT:
                unInit();
                mEngine.transitionTo(mEngine.mUnInitState);
                break;
            case RCEvent.EVENT_IM_LOGIN:
                mEngine.deferMessage(msg);
                break;
            default:
                mEngine.deferMessage(msg);
                mEngine.transitionTo(mEngine.mIdleState);
                break;
        }
        return true;
    }

    //反初始化
    private void unInit() {
        FinLog.d(TAG, "unInit --> enter");
        UnInitState state = mEngine.mUnInitState;
        state.mCallInited = false;
        // A new latch with count one is installed each time, because a CountDownLatch cannot be
        // reset once counted down.
        state.mDownLatch = new CountDownLatch(1);
        if (state.mMessageRouter != null) {
            ModuleManager.removeMessageRouter(state.mMessageRouter);
            state.mMessageRouter = null;
        }
        if (state.networkConnectChangedReceiver != null && mEngine.mContext != null) {
            try {
                // Unregistering needs the context, so this runs before mContext is cleared at the
                // end. A failure is only printed, so the rest of the teardown still runs.
                mEngine.mContext.unregisterReceiver(state.networkConnectChangedReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            state.networkConnectChangedReceiver = null;
        }
        if (mEngine.mDefaultAudioStream != null) {
            mEngine.mDefaultAudioStream.release();
            mEngine.mDefaultAudioStream = null;
        }
        AudioMixer.getInstance().setDefaultAudioStream(null);
        mEngine.mAudioDeviceManager = null;
        mEngine.mAudioEffectManager = null;
        if (mEngine.mDefaultVideoStream != null) {
            mEngine.mDefaultVideoStream.release();
            mEngine.mDefaultVideoStream = null;
        }
        if (mEngine.mRTCCore != null) {
            mEngine.mRTCCore.release();
            mEngine.mRTCCore = null;
        }
        if (mEngine.mEglBase != null) {
            // The EGL base is detached from the current thread before it is released, and the
            // shared EGL context reference is dropped along with it.
            mEngine.mEglBase.detachCurrent();
            mEngine.mEglBase.release();
            mEngine.mEglBase = null;
            mEngine.mEglContext = null;
        }
        mEngine.mContext = null;
        FinLog.d(TAG, "unInit --> over");
    }

    @Override
    public String getName() {
        return TAG;
    }
}
