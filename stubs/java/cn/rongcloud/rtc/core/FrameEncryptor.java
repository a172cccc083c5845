// Stand-in for the media engine's FrameEncryptor: a frame encryptor living on the native side,
// given to an RtpSender by its native handle.
package cn.rongcloud.rtc.core;

public interface FrameEncryptor {

    long getNativeFrameEncryptor();
}
