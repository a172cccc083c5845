/*
 * A plain holder for one frame of raw audio and its format, filled through setters and passed to
 * IRCRTCAudioDataListener. Nothing is checked or derived: until set, bytes is null and the numbers
 * are 0, and length is set separately from the array.
 */
package cn.rongcloud.rtc.base;

/**
 * 一帧音频裸数据及其格式，交给 IRCRTCAudioDataListener。
 */
public class RCRTCAudioFrame {

    private byte[] bytes;
    /**
     * Set on its own, not taken from bytes.length, so a reader depends on whoever filled the frame
     * keeping the two consistent.
     */
    private int length;
    private int channels;
    private int sampleRate;
    /**
     * android.media.AudioFormat.ENCODING_* value.
     */
    private int audioFormat;

    public RCRTCAudioFrame() {
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getAudioFormat() {
        return audioFormat;
    }

    public void setAudioFormat(int audioFormat) {
        this.audioFormat = audioFormat;
    }
}
