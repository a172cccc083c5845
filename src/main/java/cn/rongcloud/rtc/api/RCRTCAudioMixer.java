/*
 * Abstract API for mixing a music file or raw PCM data into the outgoing audio. It also controls
 * pause and resume, separate mixing and playback volumes, seeking and an end-of-mix listener. Mode
 * selects whether the extra audio is ignored, mixed with the live input, or replaces it.
 * getInstance hands back the AudioMixer implementation, so callers depend only on this abstract
 * type.
 */
package cn.rongcloud.rtc.api;

import android.support.annotation.FloatRange;
import android.support.annotation.IntRange;

import cn.rongcloud.rtc.core.audio.AudioMixer;

/**
 * 音频混音类
 */
public abstract class RCRTCAudioMixer {
    /**
     * 混音模式
     */
    public enum Mode {
        /**
         * 不做任何处理
         */
        NONE,
        /**
         * 混音
         */
        MIX,
        /**
         * 替换实时音频输入源
         */
        REPLACE
    }

    /**
     * 音乐播放停止回调接口
     */
    public interface AudioMixingStateChangeListener {
        /**
         * 音乐播放完成或者主动终止播放，会触发
         */
        void onMixEnd();
    }

    /**
     * Each call delegates to AudioMixer.getInstance(), so whether callers share one mixer is
     * decided there.
     */
    public static RCRTCAudioMixer getInstance() {
        return AudioMixer.getInstance();
    }

    public abstract boolean startMix(String filePath, Mode mode, boolean replaceFilePlayback, int loop);

    public abstract void pause();

    public abstract void resume();

    public abstract void stop();

    /**
     * @param val [0,100]
     */
    public abstract void setVolume(@IntRange(from = 0, to = 100) int val);

    public abstract int getPlaybackVolume();

    /**
     * @param val [0,100]
     */
    public abstract void setPlaybackVolume(@IntRange(from = 0, to = 100) int val);

    /**
     * 播放音乐后是否可以听到自己的声音
     */
    public abstract void setPlayback(boolean enablePlayback);

    public abstract int getMixingVolume();

    /**
     * @param val [0,100]
     */
    public abstract void setMixingVolume(@IntRange(from = 0, to = 100) int val);

    /**
     * 音乐文件总时间, 单位毫秒
     */
    public abstract int getDurationMillis();

    public abstract int getDurationMillis(String path);

    public abstract float getCurrentPosition();

    /**
     * 进度调整
     *
     * @param val [0,1.0]
     */
    public abstract void seekTo(@FloatRange(from = 0, to = 1.0) float val);

    /**
     * The sample rate, channel count and audio format arrive with each call together with a volume
     * and Mode, so each chunk describes its own format.
     */
    public abstract void write(byte[] data, int sampleRate, int channelCount, int audioFormat, int volume, Mode mode);

    public abstract void setAudioMixingStateChangeListener(AudioMixingStateChangeListener listener);

}
