package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.base.RCRTCStreamType;

/**
 * A remote video resource; its stream type says whether the normal or the tiny stream is
 * subscribed.
 */
public interface IRemoteVideoStreamResource extends IStreamResource {

    RCRTCStreamType getStreamType();
}
