package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.callback.IRCRTCVideoOutputFrameListener;
import cn.rongcloud.rtc.api.callback.IRCRTCVideoSource;
import cn.rongcloud.rtc.api.stream.RCRTCVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.base.RCRTCVideoFrame;
import cn.rongcloud.rtc.center.config.RCVideoConfigImpl;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.VideoSource;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.RCEvent;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.webrtc.ILocalVideoStreamResource;

/**
 * A local video stream (RCRTCEngine.createVideoStream) and the base of the camera, file and tiny
 * streams. Its frames come from the app's source (setSource) or from the subclass; each passes the
 * frame listener, then goes into the video source of the stream's track, which hands it to the
 * track's sinks (the view set here) and the connection.
 */
public class RCVideoOutputStreamImpl extends RCOutputStreamImpl implements RCRTCVideoOutputStream,
        ILocalVideoStreamResource {

    private volatile RCRTCVideoStreamConfig mVideoConfig;
    private volatile IRCRTCVideoOutputFrameListener mFrameListener;
    /**
     * Guarded by this, like the view's place on the track.
     */
    private RCRTCVideoView mVideoView;
    private volatile IRCRTCVideoSource mVideoSource;

    /**
     * A null config gives 480x640 at 15 fps with that resolution's bit rates.
     */
    public RCVideoOutputStreamImpl(String userId, String tag, RCRTCVideoStreamConfig config) {
        super(userId, tag, RCRTCMediaType.VIDEO);
        mVideoConfig = config != null ? config : new RCVideoConfigImpl.Builder()
                .setVideoResolution(RCRTCParamsType.RCRTCVideoResolution.RESOLUTION_480_640)
                .build();
    }

    /**
     * The view is added to the stream's track as a sink; without a track yet, it is added when the
     * track is bound. A previous view is taken off.
     */
    @Override
    public synchronized void setVideoView(RCRTCVideoView videoView) {
        VideoTrack track = getVideoTrack();
        if (track != null && mVideoView != null) {
            track.removeSink(mVideoView);
        }
        mVideoView = videoView;
        if (track != null && videoView != null) {
            track.addSink(videoView);
        }
    }

    synchronized RCRTCVideoView getVideoView() {
        return mVideoView;
    }

    /**
     * The new size and rate reach the track's video source at once, and the media server when the
     * stream is published (3050).
     */
    @Override
    public void setVideoConfig(RCRTCVideoStreamConfig config) {
        mVideoConfig = config;
        VideoTrack track = getVideoTrack();
        VideoSource source = track != null ? track.getVideoSource() : null;
        if (source != null) {
            // Height first, as PeerConnectionFactoryHolder adapts a new source.
            source.adaptOutputFormat(getHeight(), getWidth(), getVideoFps().getFps());
        }
        if (isPublished()) {
            RTCEngineImpl.getInstance().sendMessage(RCEvent.EVENT_CHANGE_VIDEO_SIZE);
        }
    }

    @Override
    public RCRTCVideoStreamConfig getVideoConfig() {
        return mVideoConfig;
    }

    /**
     * The previous source is stopped, the new one started with a consumer that takes its frames
     * for as long as it is this stream's source. Null only stops the previous one.
     */
    @Override
    public void setSource(final IRCRTCVideoSource videoSource) {
        IRCRTCVideoSource old;
        synchronized (this) {
            old = mVideoSource;
            mVideoSource = videoSource;
        }
        if (old != null) {
            old.onStop();
        }
        if (videoSource != null) {
            videoSource.onStart(new IRCRTCVideoSource.IRCVideoConsumer() {
                @Override
                public void writeVideoFrame(RCRTCVideoFrame videoFrame) {
                    if (mVideoSource == videoSource) {
                        onCapturedFrame(videoFrame);
                    }
                }
            });
        }
    }

    protected boolean hasSource() {
        return mVideoSource != null;
    }

    @Override
    public void setVideoFrameListener(IRCRTCVideoOutputFrameListener videoFrameListener) {
        mFrameListener = videoFrameListener;
    }

    /**
     * One captured frame: through the frame listener, then into the track.
     */
    protected void onCapturedFrame(RCRTCVideoFrame frame) {
        sendFrame(processFrame(frame));
    }

    /**
     * The frame the listener returns replaces the captured one; null keeps it.
     */
    protected RCRTCVideoFrame processFrame(RCRTCVideoFrame frame) {
        IRCRTCVideoOutputFrameListener listener = mFrameListener;
        if (listener != null) {
            RCRTCVideoFrame processed = listener.processVideoFrame(frame);
            if (processed != null) {
                return processed;
            }
        }
        return frame;
    }

    /**
     * Without a bound track the frame goes nowhere.
     */
    protected void sendFrame(RCRTCVideoFrame frame) {
        VideoTrack track = getVideoTrack();
        VideoSource source = track != null ? track.getVideoSource() : null;
        if (source != null) {
            source.onFrameCaptured(frame);
        }
    }

    /**
     * The view moves from the old track to the new one.
     */
    @Override
    public synchronized void setTrack(MediaStreamTrack track) {
        VideoTrack old = getVideoTrack();
        if (old != null && mVideoView != null) {
            old.removeSink(mVideoView);
        }
        super.setTrack(track);
        VideoTrack now = getVideoTrack();
        if (now != null && mVideoView != null) {
            now.addSink(mVideoView);
        }
    }

    protected VideoTrack getVideoTrack() {
        MediaStreamTrack track = mTrack;
        return track instanceof VideoTrack ? (VideoTrack) track : null;
    }

    @Override
    public RCRTCStreamType getStreamType() {
        return RCRTCStreamType.NORMAL;
    }

    @Override
    public int getWidth() {
        return mVideoConfig.getVideoResolution().getWidth();
    }

    @Override
    public int getHeight() {
        return mVideoConfig.getVideoResolution().getHeight();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    @Override
    public RCRTCParamsType.RCRTCVideoFps getVideoFps() {
        return mVideoConfig.getVideoFps();
    }

    /**
     * Only the camera's track outlives an unpublish; this stream is released after it.
     */
    @Override
    public boolean isPreserved() {
        return false;
    }

    /**
     * Stops the source and takes the view off; a track that is not preserved is disposed here,
     * a preserved one by the factory holder.
     */
    @Override
    public void release() {
        setSource(null);
        VideoTrack track;
        synchronized (this) {
            track = getVideoTrack();
            if (track != null && mVideoView != null) {
                track.removeSink(mVideoView);
            }
        }
        if (track != null && !isPreserved()) {
            track.dispose();
        }
        super.release();
    }
}
