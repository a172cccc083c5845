// Stand-in for the media engine's playout device: while playout runs it takes the engine's mix of
// the remote audio every 10 ms, offers it to the app's remote audio listener (which may replace
// it), silences it while the speaker is muted, and writes it to an android.media.AudioTrack (call
// or music stream after DevicesUtils' play mode). The stand-in's remote tracks carry no samples,
// so the engine's mix is silence.
package cn.rongcloud.rtc.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import cn.rongcloud.rtc.api.callback.IRCRTCAudioDataListener;
import cn.rongcloud.rtc.base.RCRTCAudioFrame;
import cn.rongcloud.rtc.core.rongRTC.DevicesUtils;

public class RongAudioTrack {

    private static final String TAG = "RongAudioTrack";
    private static final int CALLBACK_BUFFER_SIZE_MS = 10;

    private volatile IRCRTCAudioDataListener audioDataListener;
    private volatile boolean speakerMute;
    private int sampleRate;
    private int channels;
    private AudioTrack audioTrack;
    private PlayoutThread playoutThread;

    public RongAudioTrack() {
    }

    public void setAudioDataListener(IRCRTCAudioDataListener listener) {
        this.audioDataListener = listener;
    }

    public void setSpeakerMute(boolean mute) {
        speakerMute = mute;
    }

    /**
     * Opens the track for 16-bit PCM at sampleRate with channels channels. False when the device
     * refuses the format.
     */
    public synchronized boolean initPlayout(int sampleRate, int channels) {
        if (audioTrack != null) {
            return true;
        }
        int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize <= 0) {
            Logging.e(TAG, "initPlayout: bad format " + sampleRate + "/" + channels);
            return false;
        }
        int streamType = DevicesUtils.getPlayMode() == DevicesUtils.AudioPlayMode.MUSIC
                ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;
        AudioTrack track = new AudioTrack(streamType, sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            track.release();
            return false;
        }
        this.sampleRate = sampleRate;
        this.channels = channels;
        audioTrack = track;
        return true;
    }

    public synchronized boolean startPlayout() {
        if (audioTrack == null || playoutThread != null) {
            return false;
        }
        audioTrack.play();
        playoutThread = new PlayoutThread();
        playoutThread.start();
        return true;
    }

    /**
     * Ends the playout loop and releases the track.
     */
    public void stopPlayout() {
        PlayoutThread thread;
        synchronized (this) {
            thread = playoutThread;
            playoutThread = null;
        }
        if (thread != null) {
            thread.keepAlive = false;
            ThreadUtils.joinUninterruptibly(thread, 2000);
        }
        synchronized (this) {
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
        }
    }

    private class PlayoutThread extends Thread {
        private volatile boolean keepAlive = true;

        PlayoutThread() {
            super("AudioTrackJavaThread");
        }

        @Override
        public void run() {
            int bytes = sampleRate / (1000 / CALLBACK_BUFFER_SIZE_MS) * channels * 2;
            byte[] silence = new byte[bytes];
            RCRTCAudioFrame frame = new RCRTCAudioFrame();
            long startNanos = System.nanoTime();
            long played = 0;
            while (keepAlive) {
                // The engine's mix of the remote audio for the next 10 ms.
                byte[] data = new byte[bytes];
                IRCRTCAudioDataListener listener = audioDataListener;
                if (listener != null) {
                    frame.setBytes(data);
                    frame.setLength(bytes);
                    frame.setChannels(channels);
                    frame.setSampleRate(sampleRate);
                    frame.setAudioFormat(AudioFormat.ENCODING_PCM_16BIT);
                    byte[] processed = listener.onAudioFrame(frame);
                    if (processed != null && processed.length == bytes) {
                        data = processed;
                    }
                }
                if (speakerMute) {
                    data = silence;
                }
                audioTrack.write(data, 0, bytes);
                played++;
                long waitNanos = startNanos + played * CALLBACK_BUFFER_SIZE_MS * 1000000L - System.nanoTime();
                if (waitNanos > 0) {
                    try {
                        Thread.sleep(waitNanos / 1000000, (int) (waitNanos % 1000000));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }
}
