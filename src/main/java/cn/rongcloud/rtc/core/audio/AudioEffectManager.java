package cn.rongcloud.rtc.core.audio;

import android.content.Context;

import cn.rongcloud.rtc.api.IAudioEffectManager;

/**
 * The engine's audio effect manager, made at init and handed to the default microphone stream.
 * IAudioEffectManager offers no effect yet, so it keeps nothing of the capture format it is given.
 */
public class AudioEffectManager implements IAudioEffectManager {

    public AudioEffectManager(Context context, int sampleRate, int channels, int bytesPerSample) {
    }
}
