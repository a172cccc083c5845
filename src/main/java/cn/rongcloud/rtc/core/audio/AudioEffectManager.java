package cn.rongcloud.rtc.core.audio;

import android.content.Context;

import cn.rongcloud.rtc.api.IAudioEffectManager;

/**
 * The engine's audio effect manager, made at init with the PCM format that the microphone stream
 * captures in, and handed to the default microphone stream.
 */
public class AudioEffectManager implements IAudioEffectManager {

    private final Context context;
    private final int sampleRate;
    private final int channels;
    private final int bytesPerSample;

    public AudioEffectManager(Context context, int sampleRate, int channels, int bytesPerSample) {
        this.context = context;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bytesPerSample = bytesPerSample;
    }
}
