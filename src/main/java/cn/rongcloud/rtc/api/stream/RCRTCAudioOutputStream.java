package cn.rongcloud.rtc.api.stream;

/**
 * 音频输出流
 */
public interface RCRTCAudioOutputStream extends RCRTCOutputStream {
}
