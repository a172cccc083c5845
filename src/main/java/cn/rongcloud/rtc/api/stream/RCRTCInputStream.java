package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.base.RCRTCStream;

/**
 * 输入流：远端用户发布的音频或视频流
 */
public interface RCRTCInputStream extends RCRTCStream {
}
