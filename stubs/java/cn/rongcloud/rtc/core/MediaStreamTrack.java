// Stand-in for the media engine's MediaStreamTrack: one audio or video track, local (made by the
// factory) or remote (made by a PeerConnection for a stream it receives).
package cn.rongcloud.rtc.core;

public class MediaStreamTrack {

    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    private final String id;
    private final String kind;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    /**
     * "audio" or "video".
     */
    public String kind() {
        return kind;
    }

    /**
     * A disabled track still exists on its stream and connection but passes no media on.
     */
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    boolean isEnabled() {
        return enabled;
    }

    public void dispose() {
    }
}
