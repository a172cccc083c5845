package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.core.MediaStreamTrack;

/**
 * What every stream, local or remote, holds: its user, tag, stream id (userId + "_" + tag),
 * media type, URI, resource state and track. The fields are written from the app, engine and
 * pub/sub threads, hence volatile.
 */
public abstract class RCStreamImpl implements RCRTCStream {

    /**
     * Tag of the default mic and camera streams; they share one stream id and so one MediaStream.
     * Tags carry no '_', since a remote stream id is split at its last '_'.
     */
    static final String DEFAULT_TAG = "default";

    protected final String mUserId;
    protected volatile String mTag;
    protected volatile String mStreamId;
    protected volatile RCRTCMediaType mMediaType;
    protected volatile String mUri;
    protected volatile RCRTCResourceState mResourceState = RCRTCResourceState.NORMAL;
    protected volatile MediaStreamTrack mTrack;

    protected RCStreamImpl(String userId, String tag, String streamId, RCRTCMediaType mediaType) {
        this.mUserId = userId;
        this.mTag = tag;
        this.mStreamId = streamId;
        this.mMediaType = mediaType;
    }

    public static String makeStreamId(String userId, String tag) {
        return userId + "_" + tag;
    }

    @Override
    public String getTag() {
        return mTag;
    }

    @Override
    public String getStreamId() {
        return mStreamId;
    }

    @Override
    public String getUri() {
        return mUri;
    }

    public void setUri(String uri) {
        this.mUri = uri;
    }

    @Override
    public RCRTCMediaType getMediaType() {
        return mMediaType;
    }

    @Override
    public RCRTCResourceState getResourceState() {
        return mResourceState;
    }

    @Override
    public MediaStreamTrack getTrack() {
        return mTrack;
    }

    @Override
    public void setTrack(MediaStreamTrack track) {
        this.mTrack = track;
    }

    /**
     * Drops the track; subclasses also stop whatever feeds or shows it.
     */
    public void release() {
        mTrack = null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{streamId=" + mStreamId + ", type=" + mMediaType
                + ", uri=" + mUri + ", state=" + mResourceState + "}";
    }
}
