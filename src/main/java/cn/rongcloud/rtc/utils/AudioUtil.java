package cn.rongcloud.rtc.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.nio.ByteBuffer;

/**
 * PCM helpers of the audio path. Samples are 16-bit little-endian (Android's PCM byte order);
 * ByteBuffers are read and written by absolute index from 0 to their limit, so their position is
 * neither used nor changed.
 */
public class AudioUtil {

    private static final String TAG = "AudioUtil";
    private static final int MAX_VOLUME = 100;

    /**
     * Maps a 0..100 volume onto a gain for the ear: 1 - ln(100 - volume) / ln(100). 0 gives 0
     * (silence), 90 gives 0.5, 99 and up give 1 (samples unchanged); below 0 counts as 0.
     */
    public static float linearToLog(int volume) {
        if (volume <= 0) {
            return 0f;
        }
        if (volume >= MAX_VOLUME - 1) {
            return 1f;
        }
        return (float) (1 - Math.log(MAX_VOLUME - volume) / Math.log(MAX_VOLUME));
    }

    /**
     * Scales every 16-bit sample of data by volume, clipping to the 16-bit range.
     */
    public static void adjustVolumeAsShort(byte[] data, float volume) {
        if (volume == 1f) {
            return;
        }
        for (int i = 0; i + 1 < data.length; i += 2) {
            putShort(data, i, clip(getShort(data, i) * volume));
        }
    }

    /**
     * Same as {@link #adjustVolumeAsShort(byte[], float)} for the samples between 0 and the
     * buffer's limit.
     */
    public static void adjustVolumeAsShort(ByteBuffer data, float volume) {
        if (volume == 1f) {
            return;
        }
        int end = data.limit();
        for (int i = 0; i + 1 < end; i += 2) {
            putShort(data, i, clip(getShort(data, i) * volume));
        }
    }

    /**
     * Adds the samples of src into dst, sample by sample, clipping each sum to the 16-bit range.
     * Only as many samples as both hold are mixed.
     */
    public static void mixAsShort(byte[] src, ByteBuffer dst) {
        int end = Math.min(src.length, dst.limit());
        for (int i = 0; i + 1 < end; i += 2) {
            putShort(dst, i, clip(getShort(dst, i) + getShort(src, i)));
        }
    }

    /**
     * A playing stream-mode track for PCM in the given MediaFormat (sample rate, channel count
     * and, if it has one, PCM encoding, else 16-bit); null when no such track can be made.
     */
    public static AudioTrack createAudioTrack(MediaFormat format, int sessionId) {
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
            audioFormat = format.getInteger(MediaFormat.KEY_PCM_ENCODING);
        }
        return createAudioTrack(format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                format.getInteger(MediaFormat.KEY_CHANNEL_COUNT), audioFormat, sessionId);
    }

    /**
     * A playing stream-mode music track, with the platform's minimum buffer, for PCM in the given
     * format; sessionId 0 lets the platform pick a session. Null when no such track can be made.
     */
    public static AudioTrack createAudioTrack(int sampleRate, int channelCount, int audioFormat,
            int sessionId) {
        int channelConfig = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        if (bufferSize <= 0) {
            FinLog.e(TAG, "createAudioTrack: unsupported format " + sampleRate + "/" + channelCount + "/" + audioFormat);
            return null;
        }
        AudioTrack track;
        try {
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat,
                    bufferSize, AudioTrack.MODE_STREAM, sessionId);
        } catch (IllegalArgumentException e) {
            FinLog.e(TAG, "createAudioTrack failed: " + e.getMessage());
            return null;
        }
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            track.release();
            return null;
        }
        track.play();
        return track;
    }

    /**
     * The duration in milliseconds that the file's metadata gives, 0 when it can't be read.
     */
    public static int durationOfMediaFile(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Integer.parseInt(duration);
        } catch (RuntimeException e) {
            FinLog.e(TAG, "durationOfMediaFile: " + path + " " + e.getMessage());
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Bytes of one sample in an AudioFormat.ENCODING_* encoding: 8-bit, 16-bit (also
     * ENCODING_DEFAULT) and float PCM; any other throws IllegalArgumentException.
     */
    public static int bytesPerSample(int audioFormat) {
        switch (audioFormat) {
            case AudioFormat.ENCODING_PCM_8BIT:
                return 1;
            case AudioFormat.ENCODING_PCM_16BIT:
            case AudioFormat.ENCODING_DEFAULT:
                return 2;
            case AudioFormat.ENCODING_PCM_FLOAT:
                return 4;
            default:
                throw new IllegalArgumentException("Unsupported audio format " + audioFormat);
        }
    }

    private static short getShort(byte[] data, int index) {
        return (short) ((data[index] & 0xff) | (data[index + 1] << 8));
    }

    private static short getShort(ByteBuffer data, int index) {
        return (short) ((data.get(index) & 0xff) | (data.get(index + 1) << 8));
    }

    private static void putShort(byte[] data, int index, short value) {
        data[index] = (byte) value;
        data[index + 1] = (byte) (value >> 8);
    }

    private static void putShort(ByteBuffer data, int index, short value) {
        data.put(index, (byte) value);
        data.put(index + 1, (byte) (value >> 8));
    }

    private static short clip(float value) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
    }
}
