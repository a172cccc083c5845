/*
 * Wraps a native audio frame decryptor as a long handle. create() runs the native constructor,
 * getNativeFrameDecryptor hands the handle to the RTC core, and release() passes it back to native
 * code.
 */
package cn.rongcloud.rtc.crypto;

import cn.rongcloud.rtc.core.FrameDecryptor;

public class CustomAudioFrameDecryptor implements FrameDecryptor {
    /**
     * No Java code assigns this, so it stays 0 unless the native constructor call writes it.
     */
    private long nativeAudioFrameDecryptor;

    @Override
    public long getNativeFrameDecryptor() {
        return nativeAudioFrameDecryptor;
    }


    public static CustomAudioFrameDecryptor create() {
        return new CustomAudioFrameDecryptor();
    }


    private CustomAudioFrameDecryptor() {
        nativeCustomAudioFrameDecryptor();
    }


    public void release() {
        release(nativeAudioFrameDecryptor);
    }


    @Override
    public String toString() {
        return "nativeAudioFrameDecryptor " + nativeAudioFrameDecryptor;
    }

    private native void nativeCustomAudioFrameDecryptor();


    private native void release(long frameDecryptor);
}
