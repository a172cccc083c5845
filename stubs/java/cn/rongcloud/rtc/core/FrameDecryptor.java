// Stand-in for the media engine's FrameDecryptor: a frame decryptor living on the native side,
// given to an RtpReceiver by its native handle.
package cn.rongcloud.rtc.core;

public interface FrameDecryptor {

    long getNativeFrameDecryptor();
}
