/*
 * Wraps the app's audio capture and playback devices for an RTC session. The constructor sets the
 * play mode and builds WebRTC-style media constraints from the stream config. It then installs a
 * capture callback and creates the device module from the recorder and player. The callback is the
 * hot path: for each captured buffer it applies mute, then recording volume, then any user data
 * listener, and finally passes the buffer to the raw listeners. Mode switches and config updates
 * rebuild the constraints and push them into a live track's audio source. The track is disabled
 * while the options change.
 */
package cn.rongcloud.rtc.module;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;

import cn.rongcloud.rtc.api.callback.IRCRTCAudioDataListener;
import cn.rongcloud.rtc.api.stream.RCRTCAudioStreamConfig;
import cn.rongcloud.rtc.base.RCRTCAudioFrame;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCSyncCallBack;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.center.stream.RCAudioStreamConfigImpl;
import cn.rongcloud.rtc.core.AudioSource;
import cn.rongcloud.rtc.core.AudioTrack;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.OnAudioBufferAvailableListener;
import cn.rongcloud.rtc.core.RongAudioRecord;
import cn.rongcloud.rtc.core.RongAudioTrack;
import cn.rongcloud.rtc.core.audio.AudioDeviceModule;
import cn.rongcloud.rtc.core.audio.CustomAudioDeviceModule;
import cn.rongcloud.rtc.core.rongRTC.DevicesUtils;
import cn.rongcloud.rtc.utils.AudioUtil;
import cn.rongcloud.rtc.utils.FinLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds mutable state shared between caller threads and the capture callback thread: the mute
 * flag, recording volume, data listener and the buffer listener list. Only the buffer listener
 * list is guarded by a lock.
 */
public class AudioDeviceManager {

    private static final String TAG = AudioDeviceManager.class.getSimpleName();
    /**
     * Linear volume in the caller's units; each captured buffer converts it with
     * AudioUtil.linearToLog before scaling samples.
     */
    private static final int DEFAULT_RECORDING_VOLUME = 100;

    /**
     * 音频优化常量
     */
    private static final String AUDIO_GOOGECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    /**
     * Each key below is added as a mandatory constraint pair in createMediaConstraints, with the
     * value as a string such as "true", "false" or a number.
     */
    private static final String AUDIO_GOOGECHO_CANCELLATION2_CONSTRAINT = "googEchoCancellation2";
    private static final String AUDIO_GOOGDAE_ECHOCANCELLATION_CONSTRAINT = "googDAEchoCancellation";
    private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT_LEVEL = "googNoiseSuppressionLevel";
    private static final String AUDIO_TYPING_DETECTION = "googTypingNoiseDetection";
    private static final String AUDIO_EXPERIMENTAL_AGC = "googAutoGainControl2";
    private static final String AUDIO_EXPERIMENTAL_NS = "googNoiseSuppression2";
    private static final String AUDIO_RESIDUAL_ECHO_DETECTOR = "residualEchoDetector";
    private static final String AUDIO_AGC_TX_AGC_LIMITER = "txAgcLimiter";
    private static final String AUDIO_AGC_TX_AGC_TARGET_DBOV = "txAgcTargetDbov";
    private static final String AUDIO_AGC_TX_AGC_DIGITAL_COMPRESSION_GAIN = "txAgcDigitaCompressionGain";
    private static final String AUDIO_PRE_AMPLIFIER = "preAmplifier";
    private static final String AUDIO_PRE_AMPLIFIER_LEVEL = "fixedGainFactor";
    private static final String AUDIO_STEREO_SWAPPING = "googAudioMirroring";
    private static final String AUDIO_JITTER_BUFFER_MIN_DELAY_MS = "jitterBufferMinDelayMs";
    private static final String AUDIO_JITTER_BUFFER_ENABLE_RTX_HANDLING = "jitterBufferEnableRtxHandling";
    private static final String AUDIO_JITTER_BUFFER_FAST_ACCELERATE = "jitterBufferFastAccelerate";
    private static final String AUDIO_JITTER_BUFFER_MAX_PACKETS = "jitterBufferMaxPackets";

    /**
     * Maps a device model string to an integer; the static block puts a single entry.
     */
    private static final Map<String, Integer> AGC_CONFIG_MAP = new HashMap<>();

    static {
        AGC_CONFIG_MAP.put("Nexus 5", 6);
    }

    private RongAudioTrack mRongAudioTrack;
    private AudioDeviceModule audioDeviceModule;
    private MediaConstraints audioConstraints;
    private RongAudioRecord rongAudioRecord;
    private AudioManager audioManager;
    /**
     * Read on every captured buffer, so a change takes effect from the next callback. No range
     * check is done here.
     */
    private int recordingVolume = DEFAULT_RECORDING_VOLUME;
    /**
     * When true, the capture callback sends silence onward rather than stopping capture, and the
     * data listener is skipped.
     */
    private boolean isAudioMute;

    /**
     * Reused copy of the captured bytes handed to the data listener. It is reallocated only when
     * the buffer length changes.
     */
    private byte[] localFrame;
    /**
     * Created once and refilled on each callback, so the data listener receives the same frame
     * object every time.
     */
    private RCRTCAudioFrame audioFrame = null;
    private final Object audioBufferListenerLock = new Object();
    /**
     * Guarded by audioBufferListenerLock on add, remove, clear and iteration. A listener that
     * registers or unregisters from inside its own callback runs on the thread that already holds
     * the lock.
     */
    private List<OnAudioBufferAvailableListener> audioBufferListeners = new ArrayList<>();
    private IRCRTCAudioDataListener mAudioDataListener;
    private RCAudioStreamConfigImpl audioConfig;

    /**
     * Order matters: initLocalSource reads audioConfig, so it must be assigned first. A null
     * context leaves audioManager null, and switchSpeechMusicMode then refuses to run.
     */
    public AudioDeviceManager(Context context, RCRTCConfigImpl rcrtcConfig,
            RCAudioStreamConfigImpl audioConfig) {
        this.audioConfig = audioConfig;
        this.audioManager = getAudioManager(context);

        initLocalSource();
        initAudioDeviceModule(context, rcrtcConfig);
    }

    private AudioManager getAudioManager(Context context) {
        if (context == null) {
            return null;
        }
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    private void initLocalSource() {
        // Sets the global play mode from the config's scenario before the constraints are built.
        // MUSIC selects music play mode, and any other value selects speech.
        setAudioScenario(audioConfig.getAudioEFCTMode());
        createMediaConstraints();
    }

    private void initAudioDeviceModule(Context context, RCRTCConfigImpl rcrtcConfig) {
        rongAudioRecord = new RongAudioRecord();
        rongAudioRecord.setOnAudioBufferAvailableListener(new OnAudioBufferAvailableListener() {

            // Zero-filled buffer used to overwrite captured audio while muted. Java
            // zero-initialises new arrays, and it is kept until the length changes.
            private byte[] emptyData;

            @Override
            public void onAudioBuffer(ByteBuffer buffer, int length, int sampleRate, int channelCount, int audioFormat) {
                // Muting replaces the first length bytes with zeros. Volume scaling, the data
                // listener branch and the raw listeners still see the silenced buffer.
                if (isAudioMute) {
                    if (emptyData == null || emptyData.length != length) {
                        emptyData = new byte[length];
                    }
                    // clear() resets position to zero and limit to capacity so that put overwrites
                    // from the start.
                    buffer.clear();
                    buffer.put(emptyData);
                }
                // 改变音频大小尽量使用 adjustVolumeAsShort
                AudioUtil.adjustVolumeAsShort(buffer, AudioUtil.linearToLog(recordingVolume));

                // The data listener is only called when not muted and the microphone is enabled. A
                // muted stream therefore never reaches it, even as silence.
                if (!isAudioMute && rcrtcConfig.isMicrophoneEnable() && null != mAudioDataListener) {
                    if (localFrame == null || localFrame.length != length) {
                        localFrame = new byte[length];
                    }
                    // Rewind so the copy starts at byte 0 after the volume adjustment; length
                    // bytes are copied into localFrame.
                    buffer.rewind();
                    buffer.get(localFrame, 0, localFrame.length);

                    if (audioFrame == null) {
                        audioFrame = new RCRTCAudioFrame();
                    }
                    audioFrame.setBytes(localFrame);
                    audioFrame.setLength(localFrame.length);
                    audioFrame.setChannels(channelCount);
                    audioFrame.setSampleRate(sampleRate);
                    audioFrame.setAudioFormat(audioFormat);

                    byte[] callbackFrame = null;
                    // Copied to a local so that a concurrent setAudioDataListener(null) or
                    // release() between the check and the call cannot cause a null dereference.
                    IRCRTCAudioDataListener dataListener = mAudioDataListener;
                    if (dataListener != null) {
                        callbackFrame = dataListener.onAudioFrame(audioFrame);
                    }
                    if (callbackFrame != null) {
                        // Processed data replaces the buffer only when its length equals the
                        // buffer's capacity. For example, with capacity 1920 a returned 1920-byte
                        // array is written back. A 960-byte array is logged as an error, and the
                        // volume-adjusted data stays in the buffer.
                        if (callbackFrame.length == buffer.capacity()) {
                            buffer.clear();
                            buffer.put(callbackFrame);
                        } else {
                            FinLog.e(TAG,
                                    "Error:The processed data is not the same length as the original data.");
                        }
                    }
                }
                // Raw listeners get the final buffer after mute, volume and any replacement by the
                // data listener. They all share the same ByteBuffer instance.
                synchronized (audioBufferListenerLock) {
                    for (OnAudioBufferAvailableListener listener : audioBufferListeners) {
                        listener.onAudioBuffer(buffer, length, sampleRate, channelCount, audioFormat);
                    }
                }
            }
        });

        mRongAudioTrack = new RongAudioTrack();

        // The device module is built around the recorder and player created above. Source, sample
        // rate and stereo come from the RTC config, and stereo input and output always use the
        // same flag.
        audioDeviceModule = CustomAudioDeviceModule.builder(context)
                .setAudioSource(rcrtcConfig.getAudioSource())
                .setSampleRate(rcrtcConfig.getAudioSampleRate())
                .setUseStereoInput(rcrtcConfig.isStereo())
                .setUseStereoOutput(rcrtcConfig.isStereo())
                .createAudioDeviceModule(rongAudioRecord, mRongAudioTrack);
    }

    public AudioDeviceModule getAudioDeviceModule() {
        return audioDeviceModule;
    }

    /**
     * Returns false before the recorder exists; otherwise it asks the recorder.
     */
    public boolean isRecording() {
        if (rongAudioRecord != null) {
            return rongAudioRecord.isRecording();
        }
        return false;
    }

    /**
     * 静音
     */
    public void muteAudio(boolean mute) {
        // Only flips the flag; the capture callback applies it on the next buffer.
        isAudioMute = mute;
    }

    public boolean isAudioMute() {
        return isAudioMute;
    }

    /**
     * 按音频场景更新音频引擎配置
     */
    private void switchAudioSource(RCRTCParamsType.AudioScenario scenario, RCRTCSyncCallBack callBack,
            AudioTrack track) {
        AudioSource source;
        // If the track or its source is missing, nothing changes. audioConfig is not reset and the
        // sync callback is not run.
        if (track != null && (source = track.getAudioSource()) != null) {
            // The track is disabled around updateOptions and re-enabled after, whatever its
            // enabled state was before.
            track.setEnabled(false);
            refreshAudioConstraints(scenario, callBack);
            source.updateOptions(audioConstraints);
            track.setEnabled(true);

        } else {
            FinLog.w(TAG, "update audio constraints for config failed");
        }
    }

    /**
     * Replaces audioConfig with a preset: the music preset for MUSIC, the default preset for
     * anything else. Any custom settings from updateAudioConfig are therefore lost. The callback
     * runs after the preset is chosen but before the constraints are rebuilt.
     */
    private MediaConstraints refreshAudioConstraints(RCRTCParamsType.AudioScenario scenario,
            RCRTCSyncCallBack rtcSyncCallBack) {
        if (scenario == RCRTCParamsType.AudioScenario.MUSIC) {
            audioConfig = (RCAudioStreamConfigImpl) RCRTCAudioStreamConfig.Builder.create()
                    .buildMusicMode();
        } else {
            audioConfig = (RCAudioStreamConfigImpl) RCRTCAudioStreamConfig.Builder.create()
                    .buildDefaultMode();
        }

        if (rtcSyncCallBack != null) {
            rtcSyncCallBack.syncActions();
        }
        createMediaConstraints();
        return audioConstraints;
    }

    /**
     * 在语音模式与音乐模式之间切换
     */
    public void switchSpeechMusicMode(AudioTrack track, RCRTCParamsType.AudioScenario scenario,
            RCRTCSyncCallBack rtcSyncCallBack) {
        // Without an AudioManager the method returns before touching constraints, play mode,
        // recorder source or audio mode.
        if (audioManager == null) {
            FinLog.e(TAG, "changeAudioScenario failed ! audioManager is null");
            return;
        }

        // Order of steps: new constraints go into the track, then the play mode, then the
        // recorder's input source, and the system audio mode is set last.
        switchAudioSource(scenario, rtcSyncCallBack, track);
        setAudioScenario(scenario);

        // 在通话模式与普通模式之间来回切换
        int nextMode;
        // The audio mode toggles based on the current mode, not on the scenario. A device already
        // in MODE_IN_COMMUNICATION moves to MODE_NORMAL even when switching to speech. Any other
        // current mode moves to MODE_IN_COMMUNICATION.
        if (DevicesUtils.getAudioMode() == AudioManager.MODE_IN_COMMUNICATION) {
            nextMode = AudioManager.MODE_NORMAL;
        } else {
            nextMode = AudioManager.MODE_IN_COMMUNICATION;
        }

        if (rongAudioRecord != null) {
            // MUSIC records from the default microphone source; every other scenario uses the
            // voice-communication source.
            int mediaSource =
                    scenario == RCRTCParamsType.AudioScenario.MUSIC ? MediaRecorder.AudioSource.DEFAULT : MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            rongAudioRecord.switchAudioSource(mediaSource);
        }
        audioManager.setMode(nextMode);
    }

    private void setAudioScenario(RCRTCParamsType.AudioScenario scenario) {
        if (scenario == RCRTCParamsType.AudioScenario.MUSIC) {
            DevicesUtils.setPlayMode(DevicesUtils.AudioPlayMode.MUSIC);
        } else {
            DevicesUtils.setPlayMode(DevicesUtils.AudioPlayMode.SPEEK);
        }
    }

    /**
     * Returns the listener for captured local audio; the remote PCM listener is held by the player
     * instead.
     */
    public IRCRTCAudioDataListener getAudioDataListener() {
        return mAudioDataListener;
    }

    /**
     * <p>
     * 注册采集到音频数据实时回调监听。
     * 可以利用该数据实现：采集音频数据篡改处理 采集音频裸数据发送其他流媒体等能力
     * </p>
     *
     * @param audioDataListener 音频数据回调
     */
    public void setAudioDataListener(
            IRCRTCAudioDataListener audioDataListener) {
        // Read by the capture callback on its own thread. Passing null stops the data listener
        // branch from the next buffer.
        this.mAudioDataListener = audioDataListener;
    }

    /**
     * 注册本地音频裸数据回调 （采集音频未上传）
     * 可以观察 本地采集数据大小
     * Should not use the audio data modified by this listener as other input sources.
     */
    public void registerAudioBufferListener(OnAudioBufferAvailableListener listener) {
        synchronized (audioBufferListenerLock) {
            // The list does not check for duplicates, so a listener added twice is called twice
            // per buffer. remove() then drops only one copy.
            audioBufferListeners.add(listener);
        }
    }

    /**
     * 解注册本地音频裸数据回调
     */
    public void unregisterAudioBufferListener(OnAudioBufferAvailableListener listener) {
        synchronized (audioBufferListenerLock) {
            audioBufferListeners.remove(listener);
        }
    }

    /**
     * 清除所有回调
     */
    private void clearAudioBufferListeners() {
        // Used by release() so that no buffer listener outlives the manager's session.
        synchronized (audioBufferListenerLock) {
            audioBufferListeners.clear();
        }
    }

    /**
     * Resets mute and drops listeners and the player reference. After this,
     * setRemoteAudioPCMBufferListener does nothing. The device module, recorder and audio manager
     * references are kept.
     */
    public void release() {
        clearAudioBufferListeners();
        isAudioMute = false;
        mAudioDataListener = null;
        mRongAudioTrack = null;
    }

    /**
     * Takes effect on the next captured buffer through AudioUtil.linearToLog.
     */
    public void adjustRecordingVolume(int volume) {
        this.recordingVolume = volume;
    }

    public int getRecordingVolume() {
        return this.recordingVolume;
    }

    public void updateAudioConfig(RCRTCAudioStreamConfig audioStreamConfig,
            AudioTrack audioTrack) {

        // Null arguments or a track with no audio source leave both audioConfig and the
        // constraints unchanged.
        if (audioStreamConfig == null || audioTrack == null) {
            return;
        }
        AudioSource source;
        if ((source = audioTrack.getAudioSource()) != null) {
            // The cast means any config that is not an RCAudioStreamConfigImpl fails with a
            // ClassCastException. Unlike refreshAudioConstraints, the caller's own settings are
            // kept as given.
            audioConfig = (RCAudioStreamConfigImpl) audioStreamConfig;

            audioTrack.setEnabled(false);
            createMediaConstraints();
            source.updateOptions(audioConstraints);
            audioTrack.setEnabled(true);
        }
    }

    /**
     * 回调远端数据
     */
    public void setRemoteAudioPCMBufferListener(IRCRTCAudioDataListener listener) {
        // Has effect only while the player reference is set; after release() it is null and the
        // call is ignored.
        if (mRongAudioTrack != null) {
            mRongAudioTrack.setAudioDataListener(listener);
        }
    }

    /**
     * Affects playback of remote audio through the device module's speaker mute. Local capture and
     * the mute flag are left alone.
     */
    public void muteAllRemoteAudio(boolean mute) {
        if (audioDeviceModule != null) {
            // 参数意思是 是否关闭扬声器
            audioDeviceModule.setSpeakerMute(mute);
        }
    }

    /**
     * Each rebuild assigns a new object, so a reference obtained here earlier keeps the old
     * constraints.
     */
    public MediaConstraints getAudioConstraints() {
        return audioConstraints;
    }

    protected void createMediaConstraints() {
        // A fresh constraints object is built on every call rather than edited, so no key from an
        // earlier config can linger.
        audioConstraints = new MediaConstraints();

        FinLog.v(TAG, "audioConfig: highPassFilter: isOn = " + audioConfig.isHighPassFilters());
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT,
                        String.valueOf(audioConfig.isHighPassFilters())));

        FinLog.v(TAG, "audioConfig: echo cancel: mode "
                + audioConfig.getEchoCancel().name() + " filter " + audioConfig.isEchoFilter());

        // The AEC mode selects at most one of two echo cancellers. AEC_MODE1 turns on
        // googEchoCancellation and AEC_MODE2 turns on googDAEchoCancellation. Any other mode sets
        // both to "false". The echo filter flag is set on its own key either way.
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                AUDIO_GOOGECHO_CANCELLATION_CONSTRAINT,
                String.valueOf(audioConfig.getEchoCancel() == RCRTCParamsType.AECMode.AEC_MODE1)));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                AUDIO_GOOGDAE_ECHOCANCELLATION_CONSTRAINT,
                String.valueOf(audioConfig.getEchoCancel() == RCRTCParamsType.AECMode.AEC_MODE2)));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_GOOGECHO_CANCELLATION2_CONSTRAINT,
                        String.valueOf(audioConfig.isEchoFilter())));

        FinLog.v(TAG, "audioConfig: noise suppression: mode "
                + audioConfig.getNoiseSuppression().getValue() + " level "
                + audioConfig.getNoiseSuppressionLevel().getValue());


        // Typing-noise detection and the residual echo detector are always turned off, whatever
        // the config says.
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_TYPING_DETECTION, "false"));

        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_RESIDUAL_ECHO_DETECTOR, "false"));

        // Noise suppression modes map to two switches: MODE0 sets both to false, MODE1 sets only
        // the second, MODE2 sets only the first, and MODE3 sets both. The level key is added only
        // in MODE2 and MODE3. An unlisted mode adds no noise suppression keys.
        switch (audioConfig.getNoiseSuppression()) {
            case NS_MODE0:
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "false"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_EXPERIMENTAL_NS, "false"));
                break;
            case NS_MODE1:
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "false"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_EXPERIMENTAL_NS, "true"));
                break;
            case NS_MODE2:
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "true"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_EXPERIMENTAL_NS, "false"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT_LEVEL, String.valueOf(audioConfig.getNoiseSuppressionLevel().getValue())));
                break;
            case NS_MODE3:
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "true"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_EXPERIMENTAL_NS, "true"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT_LEVEL, String.valueOf(audioConfig.getNoiseSuppressionLevel().getValue())));
                break;
            default:
                break;
        }

        FinLog.v(TAG, "audioConfig: agc: isOn " + audioConfig.isAGCControl());
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT,
                        String.valueOf(audioConfig.isAGCControl())));

        // The experimental AGC is always off and the limiter always on; only the AGC
        // switch, target and compression gain come from audioConfig.
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_EXPERIMENTAL_AGC, "false"));

        FinLog.v(TAG, "audioConfig: agc config: targetDBOV "
                + audioConfig.getAGCTargetdbov() + " compressionLevel " + audioConfig.getAgcCompression());
        // Target and compression gain are added as their numeric values in text form. For example,
        // a target of 3 becomes "3".
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_AGC_TX_AGC_LIMITER, "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_AGC_TX_AGC_TARGET_DBOV, String.valueOf(audioConfig.getAGCTargetdbov())));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_AGC_TX_AGC_DIGITAL_COMPRESSION_GAIN, String.valueOf(audioConfig.getAgcCompression())));

        FinLog.v(TAG, "audioConfig: agc config: MIC PreAmplifier isOn "
                + audioConfig.isPreAmplifier() + " MIC level "
                + audioConfig.getPreAmplifierLevel());
        // The pre-amplifier switch and its gain factor are both always sent; the level is included
        // even when the switch is false.
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_PRE_AMPLIFIER,
                        String.valueOf(audioConfig.isPreAmplifier())));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_PRE_AMPLIFIER_LEVEL,
                        String.valueOf(audioConfig.getPreAmplifierLevel())));

        // Both jitter buffer keys are always sent with "true" and do not depend on audioConfig.
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_JITTER_BUFFER_MIN_DELAY_MS, "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_JITTER_BUFFER_ENABLE_RTX_HANDLING, "true"));
    }

}
