// Stand-in for the media engine's VideoTrack: a local video track fed by its VideoSource, or a
// remote one fed by its PeerConnection's receiver. It passes each frame to the sinks added to it
// (video views, frame observers).
package cn.rongcloud.rtc.core;

import cn.rongcloud.rtc.base.RCRTCVideoFrame;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {

    /**
     * Receives the frames of the tracks it is added to, on the thread that delivers them.
     */
    public interface VideoSink {
        void onFrame(RCRTCVideoFrame frame);
    }

    private final List<VideoSink> sinks = new CopyOnWriteArrayList<VideoSink>();
    private volatile VideoSource videoSource;
    /**
     * The last frame passed on, given at once to a sink added later, as a renderer shows the
     * current picture as soon as it is attached.
     */
    private volatile RCRTCVideoFrame lastFrame;

    /**
     * source is null for a remote track.
     */
    VideoTrack(String id, VideoSource source) {
        super(id, VIDEO_TRACK_KIND);
        setVideoSource(source);
    }

    /**
     * The track takes its frames from this source from now on, and no longer from the previous
     * one.
     */
    public void setVideoSource(VideoSource source) {
        VideoSource old = videoSource;
        if (old == source) {
            return;
        }
        if (old != null) {
            old.removeTrack(this);
        }
        videoSource = source;
        if (source != null) {
            source.addTrack(this);
        }
    }

    /**
     * The source that feeds this track (camera, app source or file); null for a remote track.
     */
    public VideoSource getVideoSource() {
        return videoSource;
    }

    /**
     * Adding a sink twice has no effect. A sink added after frames went by gets the last one at
     * once, on the calling thread.
     */
    public void addSink(VideoSink sink) {
        if (sinks.contains(sink)) {
            return;
        }
        sinks.add(sink);
        RCRTCVideoFrame frame = lastFrame;
        if (frame != null && isEnabled()) {
            sink.onFrame(frame);
        }
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    /**
     * A frame for this track, from its source or its receiver. A disabled track passes nothing
     * on.
     */
    void onFrame(RCRTCVideoFrame frame) {
        if (!isEnabled()) {
            return;
        }
        lastFrame = frame;
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
    }

    /**
     * Detaches the track from its source and drops its sinks.
     */
    @Override
    public void dispose() {
        setVideoSource(null);
        sinks.clear();
        lastFrame = null;
    }
}
