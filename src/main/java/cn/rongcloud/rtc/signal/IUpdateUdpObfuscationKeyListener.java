package cn.rongcloud.rtc.signal;

/**
 * Hears the UDP obfuscation key that the media server sends with its answers
 * ("udpObfuscationKey", read by MediaSignalWrapper).
 */
public interface IUpdateUdpObfuscationKeyListener {
    void onUpdate(String value);
}
