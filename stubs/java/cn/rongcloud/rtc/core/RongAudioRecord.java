// Stand-in for the media engine's capture device: wraps android.media.AudioRecord as the
// recording device of CustomAudioRecord, and hands every buffer it reads to its
// OnAudioBufferAvailableListener before the engine takes it. Reads return at the pace the device
// records (a buffer is handed over once its playing time has passed since start), as a blocking
// AudioRecord read does.
package cn.rongcloud.rtc.core;

import android.media.AudioFormat;
import android.media.AudioRecord;

import cn.rongcloud.rtc.core.audio.CustomAudioRecord;

import java.nio.ByteBuffer;

public class RongAudioRecord implements CustomAudioRecord.AudioRecordProxy {

    private static final String TAG = "RongAudioRecord";

    private final Object lock = new Object();
    private AudioRecord audioRecord;
    private volatile OnAudioBufferAvailableListener listener;
    private int audioSource;
    private boolean sourceSwitched;
    private int sampleRate;
    private int channelConfig;
    private int audioFormat;
    private int bufferSizeInBytes;
    private long startNanos;
    private long bytesRead;

    public RongAudioRecord() {
    }

    public void setOnAudioBufferAvailableListener(OnAudioBufferAvailableListener listener) {
        this.listener = listener;
    }

    /**
     * Records from another source from now on: a recording in progress goes on from the new
     * source, and later inits use it too.
     */
    public void switchAudioSource(int audioSource) {
        synchronized (lock) {
            sourceSwitched = true;
            if (this.audioSource == audioSource) {
                return;
            }
            this.audioSource = audioSource;
            if (audioRecord == null) {
                return;
            }
            boolean recording = audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
            audioRecord.release();
            audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSizeInBytes);
            if (recording) {
                audioRecord.startRecording();
            }
            Logging.d(TAG, "switchAudioSource: " + audioSource);
        }
    }

    @Override
    public void init(int audioSource, int sampleRate, int channelConfig, int audioFormat,
            int bufferSizeInBytes) {
        synchronized (lock) {
            if (!sourceSwitched) {
                this.audioSource = audioSource;
            }
            this.sampleRate = sampleRate;
            this.channelConfig = channelConfig;
            this.audioFormat = audioFormat;
            this.bufferSizeInBytes = bufferSizeInBytes;
            audioRecord = new AudioRecord(this.audioSource, sampleRate, channelConfig, audioFormat,
                    bufferSizeInBytes);
        }
    }

    @Override
    public boolean isInitialized() {
        synchronized (lock) {
            return audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED;
        }
    }

    @Override
    public void start() {
        synchronized (lock) {
            if (audioRecord == null) {
                throw new IllegalStateException("start() called before init()");
            }
            audioRecord.startRecording();
            startNanos = System.nanoTime();
            bytesRead = 0;
        }
    }

    @Override
    public boolean isRecording() {
        synchronized (lock) {
            return audioRecord != null
                    && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
        }
    }

    /**
     * Reads len bytes into buffer from its start (its position is not used), then hands it, with
     * position 0, to the listener. Returns the byte count or an AudioRecord error code.
     */
    @Override
    public int read(ByteBuffer buffer, int len) {
        ByteBuffer target = buffer.duplicate();
        target.clear();
        int read;
        int bytesPerSecond;
        synchronized (lock) {
            if (audioRecord == null) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
            read = audioRecord.read(target, len);
            bytesPerSecond = sampleRate * channelCount() * bytesPerSample();
        }
        if (read <= 0) {
            return read;
        }
        bytesRead += read;
        long waitNanos = startNanos + bytesRead * 1000000000L / bytesPerSecond - System.nanoTime();
        if (waitNanos > 0) {
            try {
                Thread.sleep(waitNanos / 1000000, (int) (waitNanos % 1000000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        OnAudioBufferAvailableListener bufferListener = listener;
        if (bufferListener != null) {
            buffer.rewind();
            bufferListener.onAudioBuffer(buffer, read, sampleRate, channelCount(), audioFormat);
        }
        return read;
    }

    @Override
    public void stop() {
        synchronized (lock) {
            if (audioRecord != null) {
                audioRecord.stop();
            }
        }
    }

    @Override
    public void release() {
        synchronized (lock) {
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
        }
    }

    private int channelCount() {
        return channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
    }

    private int bytesPerSample() {
        switch (audioFormat) {
            case AudioFormat.ENCODING_PCM_8BIT:
                return 1;
            case AudioFormat.ENCODING_PCM_FLOAT:
                return 4;
            default:
                return 2;
        }
    }
}
