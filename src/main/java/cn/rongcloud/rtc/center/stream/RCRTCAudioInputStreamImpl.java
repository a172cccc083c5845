package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.stream.RCRTCAudioInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

/**
 * A remote audio stream; its track plays through the audio device module once received.
 */
public class RCRTCAudioInputStreamImpl extends RCInputStreamImpl implements RCRTCAudioInputStream {

    /**
     * A stream known only from its received track (live watching).
     */
    public RCRTCAudioInputStreamImpl(String userId, String tag, String streamId) {
        super(userId, tag, streamId, RCRTCMediaType.AUDIO);
    }

    /**
     * A stream announced by signalling.
     */
    public RCRTCAudioInputStreamImpl(String userId, MediaResourceInfo resourceInfo) {
        super(userId, resourceInfo);
    }
}
