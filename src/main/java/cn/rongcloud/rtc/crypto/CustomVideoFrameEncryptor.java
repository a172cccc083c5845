package cn.rongcloud.rtc.crypto;

import cn.rongcloud.rtc.core.FrameEncryptor;

public class CustomVideoFrameEncryptor implements FrameEncryptor {
    private long nativeVideoFrameEncryptor;

    @Override
    public long getNativeFrameEncryptor() {
        return nativeVideoFrameEncryptor;
    }


    public static CustomVideoFrameEncryptor create() {
        return new CustomVideoFrameEncryptor();
    }


    private CustomVideoFrameEncryptor() {
        nativeCustomVideoFrameEncryptor();
    }


    public void release() {
        release(nativeVideoFrameEncryptor);
    }


    @Override
    public String toString() {
        return "nativeVideoFrameEncryptor " + nativeVideoFrameEncryptor;
    }

    private native void nativeCustomVideoFrameEncryptor();


    private native void release(long frameEncryptor);
}
