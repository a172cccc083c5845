package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.core.MediaStreamTrack;

/**
 * One media resource as the connection code sees it: a single audio or video track of a stream.
 * The stream id is userId + "_" + tag, and resources with the same stream id share one
 * MediaStream on the connection.
 */
public interface IStreamResource {

    String getTag();

    String getStreamId();

    /**
     * The URI the media server gave this resource; null until it is published (local) or known
     * from signalling (remote).
     */
    String getUri();

    RCRTCMediaType getMediaType();

    RCRTCResourceState getResourceState();

    /**
     * Null until a track is bound (local) or received (remote).
     */
    MediaStreamTrack getTrack();

    void setTrack(MediaStreamTrack track);
}
