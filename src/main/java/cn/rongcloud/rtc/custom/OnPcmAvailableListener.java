package cn.rongcloud.rtc.custom;

/**
 * Receives the PCM that a MediaAudioDecoder decodes, on the decoder's thread.
 */
public interface OnPcmAvailableListener {

    /**
     * @param data one decoded chunk, in the decoder's sample rate, channel count and encoding
     * @param pts  presentation time of the chunk in microseconds from the start of the file
     */
    void onPcm(byte[] data, long pts);

    /**
     * The file has been played as many times as the repeat count asks, or could not be decoded
     * further. Not called after stop().
     */
    void onPcmEnd();
}
