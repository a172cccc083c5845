/*
 * Holds the RTC engine in its first state until both an IM login and an init request have arrived,
 * in either order. Each event is accepted once: login stores the user id and token and requests
 * server config, while init stores the context and config, registers the message router and
 * network receiver, and releases the init latch. Both handlers call onNext. Whichever event
 * arrives second finds every field set, builds the audio, camera and WebRTC objects on the engine,
 * and moves the engine to its idle state.
 */
package cn.rongcloud.rtc.engine;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;

import cn.rongcloud.rtc.RongRTCMessageRouter;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.stream.RCRTCAudioStreamConfig;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.center.config.RCServerConfig;
import cn.rongcloud.rtc.center.stream.RCAudioStreamConfigImpl;
import cn.rongcloud.rtc.center.stream.RCCameraOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.core.MediaCodecProperties;
import cn.rongcloud.rtc.core.audio.AudioEffectManager;
import cn.rongcloud.rtc.core.audio.AudioMixer;
import cn.rongcloud.rtc.core.rongRTC.DevicesUtils;
import cn.rongcloud.rtc.module.AudioDeviceManager;
import cn.rongcloud.rtc.module.camera.CameraManagerImpl;
import cn.rongcloud.rtc.monitor.NetworkConnectChangedReceiver;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCSessionManager;
import cn.rongcloud.rtc.webrtc.IWebRTCCore;
import cn.rongcloud.rtc.webrtc.WebRTCCoreImpl;

import io.rong.common.RLog;
import io.rong.imlib.ModuleManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class UnInitState extends AbstractBaseState {
    private static final String TAG = "UnInitState";

    /**
     * True once a login has been handled; it blocks repeat logins and keeps enter from wiping the
     * stored user id and token.
     */
    boolean mIMConnected;
    /**
     * True once EVENT_INIT has been handled, so onPrepare and its receiver registration run only
     * once while this flag stays set.
     */
    boolean mCallInited;

    NetworkConnectChangedReceiver networkConnectChangedReceiver;
    RongRTCMessageRouter mMessageRouter;
    /**
     * Volatile so that a thread blocked in waitInitComplete reads whichever latch is currently
     * installed in this non-final field.
     */
    volatile CountDownLatch mDownLatch = new CountDownLatch(1);


    public UnInitState(RTCEngineImpl engine) {
        super(engine);
    }

    @Override
    public void enter() {
        super.enter();
        // Without an IM login, credentials are cleared, so onNext cannot proceed on an old user id
        // or token until a new login supplies them.
        if (!mIMConnected) {
            mEngine.mUserId = "";
            mEngine.mToken = "";
        }
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public boolean handleMessage(Message msg, MsgObjectWraper wraper) {
        switch (msg.what) {
            // IM 已连接
            case RCEvent.EVENT_IM_LOGIN: {
                if (!mIMConnected) {
                    mIMConnected = true;
                    // Data slot 0 carries the user id and slot 1 the token; onNext later requires
                    // both to be non-empty.
                    mEngine.mUserId = wraper.getData(0);
                    mEngine.mToken = wraper.getData(1);

                    // The config request is asynchronous and its reply is only saved, so onNext
                    // goes ahead without waiting for it.
                    doGetConfig();

                    onNext();
                }
                // Returns true even for a repeated login, so the event is reported as handled.
                return true;
            }
            // 初始化
            case RCEvent.EVENT_INIT: {
                if (!mCallInited) {
                    String osVersion = "Android" + '-' + Build.VERSION.RELEASE;
                    // Reports the device model, a platform string such as Android-13 and the SDK
                    // version string, once per init.
                    ReportUtil.appStatus(ReportUtil.TAG.RTCINIT, "model|platform|rtcSDK", Build.MODEL, osVersion, "4.0.4");
                    mCallInited = true;
                    // Slot 0 is the Android context and slot 1 the engine config; onNext checks
                    // both for null.
                    mEngine.mContext = wraper.getData(0);
                    mEngine.mConfig = wraper.getData(1);

                    // onPrepare runs before onNext, so the router and network receiver are
                    // registered before the engine can leave this state.
                    onPrepare(mEngine.mContext);
                    onNext();
                    // Runs after onNext, so if the login came first the RTC objects are already
                    // built when waiters wake; otherwise waiters are released while the engine is
                    // still in this state.
                    notifyInitComplete();
                }
                return true;
            }
        }
        return false;
    }

    private void doGetConfig() {

        SignalManager.getInstance().getRTCConfig(Build.MODEL, String.valueOf(Build.VERSION.SDK_INT), System
                .currentTimeMillis(), "4.0.4", new IRCRTCResultDataCallback<String>() {
            @Override
            public void onSuccess(String config) {
                if (!TextUtils.isEmpty(config)) {
                    // Stores the raw server config string in the session manager; an empty reply
                    // is only logged.
                    RCServerConfig.saveConfig(RongRTCSessionManager.getInstance(), config);
                } else {
                    FinLog.e(TAG, "doGetConfig Failed data is Null");
                }
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
            }
        });
    }

    private void onPrepare(Context context) {
        mMessageRouter = new RongRTCMessageRouter();
        ModuleManager.addMessageRouter(mMessageRouter);
        registerNetWorkReceiver(context);
        MediaCodecProperties.init();
    }

    private void registerNetWorkReceiver(Context context) {
        try {
            // Unregistering any earlier receiver first keeps the context from holding two
            // registered instances if this runs again.
            if (networkConnectChangedReceiver != null) {
                context.unregisterReceiver(networkConnectChangedReceiver);
            }
            networkConnectChangedReceiver = new NetworkConnectChangedReceiver();
            IntentFilter filter = new IntentFilter();
            // Listens for connectivity changes, the custom reconnect action and USER_PRESENT
            // (screen unlock) broadcasts.
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            filter.addAction("action_reconnect");
            filter.addAction("android.intent.action.USER_PRESENT");
            context.registerReceiver(networkConnectChangedReceiver, filter);
        } catch (Exception e) {
            RLog.e(TAG, "registerNetWorkReceiver failed: " + e.getMessage());
        }
    }

    /**
     * Gate shared by both event handlers. Example: init arrives first while the user id is empty,
     * so nothing happens. The later login fills in the user id and token, and the same call now
     * passes, builds the RTC objects and transitions to mIdleState.
     */
    private void onNext() {
        if (mCallInited
                && mEngine.mConfig != null
                && mEngine.mContext != null
                && !TextUtils.isEmpty(mEngine.mUserId)
                && !TextUtils.isEmpty(mEngine.mToken)) {
            FinLog.d(TAG, "onNext --> enter");
            onInitRTC();
            // The transition comes after onInitRTC, so the idle state starts with mRTCCore and the
            // default streams already set.
            mEngine.transitionTo(mEngine.mIdleState);
            FinLog.d(TAG, "onNext --> over");
        }
    }

    private void onInitRTC() {
        RCRTCConfigImpl config = mEngine.mConfig;
        // Static device settings are copied from the config before any audio, camera or WebRTC
        // object is created.
        updateRTCDevice(config);

        // The cast requires the builder to return the RCAudioStreamConfigImpl implementation.
        RCRTCAudioStreamConfig audioStreamConfig = RCRTCAudioStreamConfig.Builder.create().buildDefaultMode();
        AudioDeviceManager audioDeviceManager = new AudioDeviceManager(mEngine.mContext
                , config
                , (RCAudioStreamConfigImpl) audioStreamConfig);

        AudioEffectManager audioEffectManager = new AudioEffectManager(mEngine.mContext
                , config.getAudioSampleRate()
                , config.isStereo() ? 2 : 1
                , 2);

        CameraManagerImpl cameraManager = new CameraManagerImpl(config.isEncoderTexture()
                , mEngine.getEglBaseContext()
                , mEngine.mContext);

        // The WebRTC core takes the audio device module and constraints, so the AudioDeviceManager
        // must be built before this call.
        mEngine.mRTCCore = new WebRTCCoreImpl(mEngine.mContext
                , config
                , audioDeviceManager.getAudioDeviceModule()
                , audioDeviceManager.getAudioConstraints());

        // 绑定track
        IWebRTCCore rtcCore = mEngine.mRTCCore;
        String userID = mEngine.mUserId;

        mEngine.mDefaultVideoStream = new RCCameraOutputStreamImpl(userID, cameraManager);
        // Only the camera stream is bound to the core here; the microphone stream is instead
        // registered with AudioMixer as its default stream.
        rtcCore.bindingTrack(mEngine.mDefaultVideoStream);
        mEngine.mDefaultAudioStream = new RCMicOutputStreamImpl(userID, audioDeviceManager, audioEffectManager);
        AudioMixer.getInstance().setDefaultAudioStream(mEngine.mDefaultAudioStream);
        // The managers are stored on the engine alongside the default streams, which already hold
        // references to them.
        mEngine.mAudioDeviceManager = audioDeviceManager;
        mEngine.mAudioEffectManager = audioEffectManager;
    }

    /**
     * Pushes each encoder, decoder, camera and audio value from the config into the static
     * DevicesUtils settings, one setter per value.
     */
    @Deprecated
    private void updateRTCDevice(RCRTCConfigImpl config) {
        // 设置：是否设置高清编码
        DevicesUtils.setHighProfile(config.isEncoderHighProfile());
        // 设置：编码颜色格式
        DevicesUtils.setEnCodeColor(config.getEncoderColor());
        // 设置：解码颜色格式
        DevicesUtils.setDeCodeColor(config.getDecoderColor());
        // 设置：码率模式
        DevicesUtils.setEnCodeBitRateMode(config.getEncoderBitMode());
        // 设置：是否使用纹理编码
        DevicesUtils.setTexture(config.isEncoderTexture());
        // 设置：自定义Camera分辨率接口
        DevicesUtils.setCustomizedCameraParameter(config.getCustomizedCameraParameter());
        // 设置：adm音频采集模式
        DevicesUtils.setAudioSource(config.getAudioSource());
        // 设置：音频采样率
        DevicesUtils.setAudioSampleRate(config.getAudioSampleRate());
        // 设置：是否支持立体声
        DevicesUtils.setAudioStereo(config.isStereo());
    }

    /**
     * Returns true if init released the latch within millis and false on timeout. A caller that
     * starts waiting after the release returns true at once, until unInit installs a new latch.
     */
    public boolean waitInitComplete(long millis) throws InterruptedException {
        return mDownLatch.await(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Releases current and later waiters. A CountDownLatch cannot be reset, so unInit installs a
     * fresh latch for the next init.
     */
    public void notifyInitComplete() {
        mDownLatch.countDown();
    }
}
