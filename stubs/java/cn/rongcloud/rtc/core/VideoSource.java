// Stand-in for the media engine's VideoSource: takes the frames of a local video (camera, the app's
// own source or a file) and passes them on to the tracks made over it, at no more than the frame
// rate it was adapted to.
package cn.rongcloud.rtc.core;

import cn.rongcloud.rtc.base.RCRTCVideoFrame;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {

    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<VideoTrack>();
    /**
     * 0 until adaptOutputFormat sets a frame rate: every frame is passed on.
     */
    private long frameIntervalNs;
    private long nextFrameTimeNs;

    VideoSource() {
    }

    /**
     * Sets the output format. Width and height may come in either order (the orientation follows
     * the frames). The stand-in does not scale frames; it keeps to the frame rate by dropping
     * frames that come too early.
     */
    public synchronized void adaptOutputFormat(int width, int height, int fps) {
        frameIntervalNs = fps > 0 ? 1000000000L / fps : 0;
        nextFrameTimeNs = 0;
    }

    /**
     * A captured frame, from the camera, the app's source or a file decoder. It reaches every track
     * of this source unless it comes more than a quarter interval before the next frame is due.
     */
    public void onFrameCaptured(RCRTCVideoFrame frame) {
        if (!takeFrame(System.nanoTime())) {
            return;
        }
        for (VideoTrack track : tracks) {
            track.onFrame(frame);
        }
    }

    private synchronized boolean takeFrame(long nowNs) {
        if (frameIntervalNs <= 0) {
            return true;
        }
        if (nextFrameTimeNs != 0 && nowNs < nextFrameTimeNs - frameIntervalNs / 4) {
            return false;
        }
        // Due times stay on a steady grid while frames keep up; after a gap the grid restarts.
        if (nextFrameTimeNs != 0 && nowNs - nextFrameTimeNs < frameIntervalNs) {
            nextFrameTimeNs += frameIntervalNs;
        } else {
            nextFrameTimeNs = nowNs + frameIntervalNs;
        }
        return true;
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    void removeTrack(VideoTrack track) {
        tracks.remove(track);
    }
}
