package cn.rongcloud.rtc.crypto;

import cn.rongcloud.rtc.core.FrameDecryptor;

public class CustomVideoFrameDecryptor implements FrameDecryptor {
    private long nativeVideoFrameDecryptor;

    @Override
    public long getNativeFrameDecryptor() {
        return nativeVideoFrameDecryptor;
    }


    public static CustomVideoFrameDecryptor create() {
        return new CustomVideoFrameDecryptor();
    }


    private CustomVideoFrameDecryptor() {
        nativeCustomVideoFrameDecryptor();
    }


    public void release() {
        release(nativeVideoFrameDecryptor);
    }


    @Override
    public String toString() {
        return "nativeVideoFrameDecryptor " + nativeVideoFrameDecryptor;
    }

    private native void nativeCustomVideoFrameDecryptor();


    private native void release(long frameDecryptor);
}
