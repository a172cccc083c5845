// Stand-in for the media engine's audio utilities: the thread and audio-state log lines that the
// capture code writes when something goes wrong.
package cn.rongcloud.rtc.core.audio;

import android.content.Context;
import android.media.AudioManager;

import cn.rongcloud.rtc.core.Logging;

public class RongRtcAudioUtils {

    /**
     * "@[name=..., id=...]" of the calling thread.
     */
    public static String getThreadInfo() {
        Thread thread = Thread.currentThread();
        return "@[name=" + thread.getName() + ", id=" + thread.getId() + "]";
    }

    /**
     * Logs the audio mode, microphone mute, speakerphone and call/music volumes of the device.
     */
    public static void logAudioState(String tag, Context context, AudioManager audioManager) {
        if (audioManager == null) {
            Logging.d(tag, "Audio state: no AudioManager");
            return;
        }
        Logging.d(tag, "Audio state: mode=" + audioManager.getMode()
                + ", microphone mute=" + audioManager.isMicrophoneMute()
                + ", speakerphone=" + audioManager.isSpeakerphoneOn()
                + ", voice call volume=" + audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
                + "/" + audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
                + ", music volume=" + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                + "/" + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }
}
