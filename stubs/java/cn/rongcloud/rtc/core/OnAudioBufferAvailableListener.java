// Stand-in for the media engine's capture buffer callback: RongAudioRecord calls it with every
// buffer it reads, before the engine takes the buffer.
package cn.rongcloud.rtc.core;

import java.nio.ByteBuffer;

public interface OnAudioBufferAvailableListener {

    /**
     * @param buffer       the capture buffer; changes made to it are what the engine sends
     * @param length       bytes read into it
     * @param sampleRate   capture sample rate
     * @param channelCount capture channel count
     * @param audioFormat  AudioFormat.ENCODING_* of the samples
     */
    void onAudioBuffer(ByteBuffer buffer, int length, int sampleRate, int channelCount, int audioFormat);
}
