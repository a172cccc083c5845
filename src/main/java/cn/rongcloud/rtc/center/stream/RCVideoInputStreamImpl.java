package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.base.RCRTCVideoFrame;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.RCEvent;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.webrtc.IRemoteVideoStreamResource;

/**
 * A remote video stream. Once its track arrives, the view set here draws it; the first frame that
 * reaches the view is reported to the engine (3301, onFirstRemoteVideoFrame), once per track.
 */
public class RCVideoInputStreamImpl extends RCInputStreamImpl implements RCRTCVideoInputStream,
        IRemoteVideoStreamResource {

    private volatile RCRTCStreamType mStreamType = RCRTCStreamType.NORMAL;
    /**
     * Guarded by this, like the sinks on the track.
     */
    private RCRTCVideoView mVideoView;
    private boolean mFirstFrameReported;

    /**
     * Reports the first frame after the view got it; added after the view, so it sees frames in
     * the same order.
     */
    private final VideoTrack.VideoSink mFirstFrameSink = new VideoTrack.VideoSink() {
        @Override
        public void onFrame(RCRTCVideoFrame frame) {
            synchronized (RCVideoInputStreamImpl.this) {
                if (mFirstFrameReported || mVideoView == null) {
                    return;
                }
                mFirstFrameReported = true;
            }
            RTCEngineImpl.getInstance().sendMessage(RCEvent.EVENT_FIRST_FRAME_RENDERED, mUserId, mTag);
        }
    };

    /**
     * A stream known only from its received track (live watching).
     */
    public RCVideoInputStreamImpl(String userId, String tag, String streamId) {
        super(userId, tag, streamId, RCRTCMediaType.VIDEO);
    }

    /**
     * A stream announced by signalling.
     */
    public RCVideoInputStreamImpl(String userId, MediaResourceInfo resourceInfo) {
        super(userId, resourceInfo);
    }

    @Override
    public RCRTCStreamType getStreamType() {
        return mStreamType;
    }

    /**
     * Which of the publisher's streams a subscription asks for; takes effect with the next
     * subscribe (RCRTCRemoteUser.switchStream).
     */
    @Override
    public void setStreamType(RCRTCStreamType streamType) {
        this.mStreamType = streamType;
    }

    @Override
    public synchronized void setVideoView(RCRTCVideoView videoView) {
        VideoTrack track = getVideoTrack();
        detach(track);
        mVideoView = videoView;
        attach(track);
    }

    @Override
    public synchronized RCRTCVideoView getVideoView() {
        return mVideoView;
    }

    /**
     * The view moves to the new track, whose first frame is reported again.
     */
    @Override
    public synchronized void setTrack(MediaStreamTrack track) {
        VideoTrack old = getVideoTrack();
        detach(old);
        super.setTrack(track);
        VideoTrack now = getVideoTrack();
        if (now != old) {
            mFirstFrameReported = false;
        }
        attach(now);
    }

    private void attach(VideoTrack track) {
        if (track != null && mVideoView != null) {
            track.addSink(mVideoView);
            track.addSink(mFirstFrameSink);
        }
    }

    private void detach(VideoTrack track) {
        if (track != null && mVideoView != null) {
            track.removeSink(mVideoView);
            track.removeSink(mFirstFrameSink);
        }
    }

    private VideoTrack getVideoTrack() {
        MediaStreamTrack track = mTrack;
        return track instanceof VideoTrack ? (VideoTrack) track : null;
    }

    @Override
    public synchronized void release() {
        detach(getVideoTrack());
        super.release();
    }
}
