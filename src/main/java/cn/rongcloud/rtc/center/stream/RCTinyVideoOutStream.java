package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.center.config.RCVideoConfigImpl;

/**
 * The small stream published beside the default camera stream when tiny streams are enabled. It
 * has its own tag (the camera's plus "Tiny") and track, sent as simulcast TINY at 180x320, 15 fps;
 * the camera stream passes it each frame it sends itself.
 */
public class RCTinyVideoOutStream extends RCVideoOutputStreamImpl {

    static final String TINY_TAG = DEFAULT_TAG + "Tiny";

    public RCTinyVideoOutStream(String userId) {
        super(userId, TINY_TAG, new RCVideoConfigImpl.Builder()
                .setVideoResolution(RCRTCParamsType.RCRTCVideoResolution.RESOLUTION_180_320)
                .setVideoFps(RCRTCParamsType.RCRTCVideoFps.Fps_15)
                .build());
    }

    @Override
    public RCRTCStreamType getStreamType() {
        return RCRTCStreamType.TINY;
    }
}
