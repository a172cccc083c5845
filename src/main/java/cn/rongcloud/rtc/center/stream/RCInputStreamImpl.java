/*
 * Holds the state of a stream a remote user publishes: its identity and resource state, taken from
 * a signalling resource entry or given directly, plus its subscribe state. The setters let later
 * signalling change these fields in place, and the subscribe state is volatile so a read on any
 * thread sees the latest write.
 */
package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

/**
 * A stream a remote user publishes. Its fields follow the resource entries signalling brings;
 * its track arrives once it is subscribed.
 */
public abstract class RCInputStreamImpl extends RCStreamImpl implements RCRTCInputStream {

    /**
     * INIT until setSubscribeState changes it.
     */
    private volatile RCRTCSubscribeState mSubscribeState = RCRTCSubscribeState.INIT;

    protected RCInputStreamImpl(String userId, String tag, String streamId, RCRTCMediaType mediaType) {
        super(userId, tag, streamId, mediaType);
    }

    /**
     * Tag, stream id and type go through the base constructor; the uri and resource state are then
     * copied from the same entry.
     */
    protected RCInputStreamImpl(String userId, MediaResourceInfo resourceInfo) {
        super(userId, resourceInfo.getTag(), resourceInfo.getStreamId(), resourceInfo.getType());
        mUri = resourceInfo.getUri();
        mResourceState = resourceInfo.getRCRTCResourceState();
    }

    public RCRTCSubscribeState getSubscribeState() {
        return mSubscribeState;
    }

    public void setSubscribeState(RCRTCSubscribeState state) {
        this.mSubscribeState = state;
    }

    public void setResourceState(RCRTCResourceState state) {
        this.mResourceState = state;
    }

    public void setStreamId(String streamId) {
        this.mStreamId = streamId;
    }

    public void setType(RCRTCMediaType type) {
        this.mMediaType = type;
    }

    public void setTag(String tag) {
        this.mTag = tag;
    }
}
