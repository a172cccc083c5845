// Stand-in for the media engine's DevicesUtils: the static device settings (encoder, camera and
// audio capture options, play mode) that the SDK hands the engine at init, and the audio mode the
// device is in. The audio source is read by CustomAudioRecord and the play mode by the playout
// stand-in; the encoder, camera and other audio settings are taken and not used, as the stand-in
// engine encodes nothing.
package cn.rongcloud.rtc.core.rongRTC;

import android.media.AudioManager;
import android.media.MediaRecorder;

import cn.rongcloud.rtc.base.RCRTCParamsType;

import java.util.Map;

public class DevicesUtils {

    /**
     * SPEEK plays remote audio as a call, MUSIC as media.
     */
    public enum AudioPlayMode {
        SPEEK,
        MUSIC
    }

    private static volatile int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    private static volatile AudioPlayMode playMode = AudioPlayMode.SPEEK;
    private static volatile AudioManager audioManager;

    public static int getAudioSource() {
        return audioSource;
    }

    public static void setAudioSource(int audioSource) {
        DevicesUtils.audioSource = audioSource;
    }

    public static void setAudioSampleRate(int sampleRate) {
    }

    public static void setAudioStereo(boolean stereo) {
    }

    public static void setHighProfile(boolean highProfile) {
    }

    public static void setEnCodeColor(int color) {
    }

    public static void setDeCodeColor(int color) {
    }

    public static void setEnCodeBitRateMode(RCRTCParamsType.VideoBitrateMode mode) {
    }

    public static void setTexture(boolean texture) {
    }

    public static void setCustomizedCameraParameter(Map<String, String> parameter) {
    }

    public static void setPlayMode(AudioPlayMode mode) {
        playMode = mode;
    }

    /**
     * Read by the playout stand-in (RongAudioTrack) when it opens its track.
     */
    public static AudioPlayMode getPlayMode() {
        return playMode;
    }

    /**
     * Given by the audio device module when it is built, so the device's audio mode can be read.
     */
    public static void setAudioManager(AudioManager manager) {
        audioManager = manager;
    }

    /**
     * The AudioManager mode the device is in now; AudioManager.MODE_INVALID before a device module
     * has been built.
     */
    public static int getAudioMode() {
        AudioManager manager = audioManager;
        return manager == null ? AudioManager.MODE_INVALID : manager.getMode();
    }
}
