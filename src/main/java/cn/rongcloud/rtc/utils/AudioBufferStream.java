package cn.rongcloud.rtc.utils;

import android.media.AudioFormat;

/**
 * A PCM FIFO: write() takes PCM in the source format, converts it to the destination sample
 * rate, channel count and encoding, and queues it; read() takes whole frames out. Encodings:
 * ENCODING_PCM_8BIT (unsigned), ENCODING_PCM_16BIT / ENCODING_DEFAULT (signed little-endian) and
 * ENCODING_PCM_FLOAT (little-endian). One source channel is copied to every destination channel,
 * several are averaged into one; the rate is converted by linear interpolation, carried across
 * writes. Writes and reads may come from different threads.
 */
public class AudioBufferStream {

    private final int srcChannels;
    private final int srcAudioFormat;
    private final int srcFrameBytes;
    private final int dstChannels;
    private final int dstAudioFormat;
    private final int dstFrameBytes;
    /**
     * Source frames per destination frame.
     */
    private final double step;

    /**
     * Bytes of a source frame cut by the end of the last write.
     */
    private byte[] pending = new byte[0];
    /**
     * Last source frame (already in destination channels) of the last write, or null before the
     * first one.
     */
    private float[] lastFrame;
    /**
     * Position of the next destination frame, in source frames from the start of the next write
     * (-1 is lastFrame).
     */
    private double position;

    private byte[] queue = new byte[0];
    private int queued;

    public AudioBufferStream(int srcSampleRate, int srcChannels, int srcAudioFormat,
            int dstSampleRate, int dstChannels, int dstAudioFormat) {
        this.srcChannels = srcChannels;
        this.srcAudioFormat = srcAudioFormat;
        this.srcFrameBytes = AudioUtil.bytesPerSample(srcAudioFormat) * srcChannels;
        this.dstChannels = dstChannels;
        this.dstAudioFormat = dstAudioFormat;
        this.dstFrameBytes = AudioUtil.bytesPerSample(dstAudioFormat) * dstChannels;
        this.step = srcSampleRate / (double) dstSampleRate;
    }

    public synchronized void write(byte[] data) {
        byte[] input = data;
        if (pending.length > 0) {
            input = new byte[pending.length + data.length];
            System.arraycopy(pending, 0, input, 0, pending.length);
            System.arraycopy(data, 0, input, pending.length, data.length);
        }
        int frames = input.length / srcFrameBytes;
        int used = frames * srcFrameBytes;
        pending = new byte[input.length - used];
        System.arraycopy(input, used, pending, 0, pending.length);
        if (frames == 0) {
            return;
        }

        float[][] source = new float[frames][];
        for (int i = 0; i < frames; i++) {
            source[i] = toDstChannels(input, i * srcFrameBytes);
        }

        int capacity = (int) (frames / step) + 2;
        byte[] out = new byte[capacity * dstFrameBytes];
        int outFrames = 0;
        if (step == 1.0) {
            for (int i = 0; i < frames; i++) {
                encode(source[i], out, outFrames++ * dstFrameBytes);
            }
        } else {
            float[] frame = new float[dstChannels];
            // Frames 0..frames-1 of this write, with lastFrame at -1; a position needs the frame
            // after it, so the last one of this write waits for the next write.
            while (position < frames - 1 && outFrames < capacity) {
                int index = (int) Math.floor(position);
                float fraction = (float) (position - index);
                float[] a = index < 0 ? lastFrame : source[index];
                float[] b = source[index + 1];
                if (a == null) {
                    a = b;
                }
                for (int c = 0; c < dstChannels; c++) {
                    frame[c] = a[c] + (b[c] - a[c]) * fraction;
                }
                encode(frame, out, outFrames++ * dstFrameBytes);
                position += step;
            }
            position -= frames;
            lastFrame = source[frames - 1];
        }
        append(out, outFrames * dstFrameBytes);
    }

    /**
     * The next frames destination frames, or null (nothing taken) while fewer are queued.
     */
    public synchronized byte[] read(int frames) {
        int size = frames * dstFrameBytes;
        if (size <= 0 || queued < size) {
            return null;
        }
        byte[] result = new byte[size];
        System.arraycopy(queue, 0, result, 0, size);
        System.arraycopy(queue, size, queue, 0, queued - size);
        queued -= size;
        return result;
    }

    /**
     * Bytes queued, in the destination format.
     */
    public synchronized int size() {
        return queued;
    }

    /**
     * Drops everything queued and the conversion state.
     */
    public synchronized void release() {
        queue = new byte[0];
        queued = 0;
        pending = new byte[0];
        lastFrame = null;
        position = 0;
    }

    private void append(byte[] data, int length) {
        if (queued + length > queue.length) {
            byte[] grown = new byte[Math.max(queue.length * 2, queued + length)];
            System.arraycopy(queue, 0, grown, 0, queued);
            queue = grown;
        }
        System.arraycopy(data, 0, queue, queued, length);
        queued += length;
    }

    /**
     * Decodes the source frame at offset to samples in -1..1, in the destination channel count.
     */
    private float[] toDstChannels(byte[] data, int offset) {
        int sampleBytes = srcFrameBytes / srcChannels;
        float[] frame = new float[dstChannels];
        if (srcChannels == dstChannels) {
            for (int c = 0; c < dstChannels; c++) {
                frame[c] = decode(data, offset + c * sampleBytes);
            }
        } else if (dstChannels == 1) {
            float sum = 0;
            for (int c = 0; c < srcChannels; c++) {
                sum += decode(data, offset + c * sampleBytes);
            }
            frame[0] = sum / srcChannels;
        } else {
            // One source channel goes to every destination channel; otherwise channel c takes
            // source channel c, and those past the source's last take its last.
            for (int c = 0; c < dstChannels; c++) {
                frame[c] = decode(data, offset + Math.min(c, srcChannels - 1) * sampleBytes);
            }
        }
        return frame;
    }

    private float decode(byte[] data, int offset) {
        switch (srcAudioFormat) {
            case AudioFormat.ENCODING_PCM_8BIT:
                return ((data[offset] & 0xff) - 128) / 128f;
            case AudioFormat.ENCODING_PCM_FLOAT:
                return Float.intBitsToFloat((data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8
                        | (data[offset + 2] & 0xff) << 16 | data[offset + 3] << 24);
            default:
                return (short) ((data[offset] & 0xff) | data[offset + 1] << 8) / 32768f;
        }
    }

    private void encode(float[] frame, byte[] out, int offset) {
        int sampleBytes = dstFrameBytes / dstChannels;
        for (int c = 0; c < dstChannels; c++) {
            float value = frame[c];
            int at = offset + c * sampleBytes;
            switch (dstAudioFormat) {
                case AudioFormat.ENCODING_PCM_8BIT:
                    out[at] = (byte) (Math.max(0, Math.min(255, Math.round(value * 128) + 128)));
                    break;
                case AudioFormat.ENCODING_PCM_FLOAT:
                    int bits = Float.floatToIntBits(value);
                    out[at] = (byte) bits;
                    out[at + 1] = (byte) (bits >> 8);
                    out[at + 2] = (byte) (bits >> 16);
                    out[at + 3] = (byte) (bits >> 24);
                    break;
                default:
                    int sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value * 32768)));
                    out[at] = (byte) sample;
                    out[at + 1] = (byte) (sample >> 8);
                    break;
            }
        }
    }
}
