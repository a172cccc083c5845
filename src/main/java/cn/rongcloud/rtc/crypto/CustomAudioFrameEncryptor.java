/*
 * Wraps a native audio frame encryptor as a long handle. create() runs the native constructor,
 * getNativeFrameEncryptor hands the handle to the RTC core, and release() passes it back to native
 * code.
 */
package cn.rongcloud.rtc.crypto;

import cn.rongcloud.rtc.core.FrameEncryptor;

public class CustomAudioFrameEncryptor implements FrameEncryptor {
    /**
     * No Java code assigns this, so it stays 0 unless the native constructor call writes it.
     */
    private long nativeAudioFrameEncryptor;

    @Override
    public long getNativeFrameEncryptor() {
        return nativeAudioFrameEncryptor;
    }


    public static CustomAudioFrameEncryptor create() {
        return new CustomAudioFrameEncryptor();
    }


    private CustomAudioFrameEncryptor() {
        nativeCustomAudioFrameEncryptor();
    }


    public void release() {
        release(nativeAudioFrameEncryptor);
    }


    @Override
    public String toString() {
        return "nativeAudioFrameEncryptor " + nativeAudioFrameEncryptor;
    }

    private native void nativeCustomAudioFrameEncryptor();


    private native void release(long frameEncryptor);
}
