package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.callback.IRCRTCAudioDataListener;
import cn.rongcloud.rtc.api.stream.RCRTCAudioStreamConfig;
import cn.rongcloud.rtc.api.stream.RCRTCMicOutputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.base.RCRTCSyncCallBack;
import cn.rongcloud.rtc.core.AudioTrack;
import cn.rongcloud.rtc.core.OnAudioBufferAvailableListener;
import cn.rongcloud.rtc.core.audio.AudioEffectManager;
import cn.rongcloud.rtc.engine.RCEvent;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.module.AudioDeviceManager;

/**
 * The default microphone stream. Capture itself runs in the audio device module while a
 * connection sends this stream's track; this stream reaches it through the AudioDeviceManager
 * (mute, volume, constraints, scenario, listeners).
 */
public class RCMicOutputStreamImpl extends RCOutputStreamImpl implements RCRTCMicOutputStream {

    private final AudioDeviceManager mAudioDeviceManager;

    /**
     * The effect manager is the engine's (RCRTCEngine.getAudioEffectManager); the stream itself
     * takes nothing from it.
     */
    public RCMicOutputStreamImpl(String userId, AudioDeviceManager audioDeviceManager,
                                 AudioEffectManager audioEffectManager) {
        super(userId, DEFAULT_TAG, RCRTCMediaType.AUDIO);
        this.mAudioDeviceManager = audioDeviceManager;
    }

    public boolean isRecording() {
        return mAudioDeviceManager.isRecording();
    }

    public void registerAudioBufferListener(OnAudioBufferAvailableListener listener) {
        mAudioDeviceManager.registerAudioBufferListener(listener);
    }

    public void unregisterAudioBufferListener(OnAudioBufferAvailableListener listener) {
        mAudioDeviceManager.unregisterAudioBufferListener(listener);
    }

    @Override
    public boolean isMicrophoneDisable() {
        return mAudioDeviceManager.isAudioMute();
    }

    /**
     * Capture goes on but sends silence. A published stream tells the room its new state (3100).
     */
    @Override
    public void setMicrophoneDisable(boolean disabled) {
        mAudioDeviceManager.muteAudio(disabled);
        mResourceState = disabled ? RCRTCResourceState.DISABLED : RCRTCResourceState.NORMAL;
        if (isPublished()) {
            RTCEngineImpl.getInstance().sendMessage(RCEvent.EVENT_MODIFY_RESOURCE, this, disabled);
        }
    }

    @Override
    public void adjustRecordingVolume(int volume) {
        mAudioDeviceManager.adjustRecordingVolume(volume);
    }

    @Override
    public int getRecordingVolume() {
        return mAudioDeviceManager.getRecordingVolume();
    }

    /**
     * Applies to the track's audio source; before the first publish there is no track yet and the
     * manager ignores the call.
     */
    @Override
    public void setAudioConfig(RCRTCAudioStreamConfig config) {
        mAudioDeviceManager.updateAudioConfig(config, getAudioTrack());
    }

    @Override
    public void changeAudioScenario(RCRTCParamsType.AudioScenario scenario, RCRTCSyncCallBack callback) {
        mAudioDeviceManager.switchSpeechMusicMode(getAudioTrack(), scenario, callback);
    }

    @Override
    public void setAudioDataListener(IRCRTCAudioDataListener listener) {
        mAudioDeviceManager.setAudioDataListener(listener);
    }

    private AudioTrack getAudioTrack() {
        return mTrack instanceof AudioTrack ? (AudioTrack) mTrack : null;
    }

    @Override
    public void release() {
        mAudioDeviceManager.release();
        super.release();
    }
}
