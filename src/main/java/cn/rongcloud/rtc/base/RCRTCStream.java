package cn.rongcloud.rtc.base;

import cn.rongcloud.rtc.webrtc.IStreamResource;

/**
 * 音视频流：本地输出流和远端输入流的共同类型
 */
public interface RCRTCStream extends IStreamResource {
}
