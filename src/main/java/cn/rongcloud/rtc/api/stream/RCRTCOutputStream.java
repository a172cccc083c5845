package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.base.RCRTCStream;

/**
 * 输出流：本地用户发布的音频或视频流
 */
public interface RCRTCOutputStream extends RCRTCStream {
}
