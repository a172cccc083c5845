package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCStreamType;

/**
 * A local video resource. Only resources of this type get a video track from
 * PeerConnectionFactoryHolder; the size and frame rate set up its video source.
 */
public interface ILocalVideoStreamResource extends IStreamResource {

    /**
     * NORMAL for a full stream, TINY for the small stream published beside the camera.
     */
    RCRTCStreamType getStreamType();

    int getWidth();

    int getHeight();

    boolean isScreencast();

    RCRTCParamsType.RCRTCVideoFps getVideoFps();

    /**
     * A preserved track outlives unpublishing: it is kept by the factory holder and disposed only
     * with it.
     */
    boolean isPreserved();
}
