// Stand-in for the media engine's RtpReceiver: receives one remote track of a PeerConnection. Its
// id is the track's id. It holds the frame decryptor set on it and tells its dispose observer when
// the connection drops it (the track is no longer in the remote description, or the connection
// was disposed).
package cn.rongcloud.rtc.core;

public class RtpReceiver {

    public interface DisposeObserver {
        void onDispose(RtpReceiver receiver);
    }

    private final MediaStreamTrack track;
    private FrameDecryptor frameDecryptor;
    private DisposeObserver disposeObserver;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public String id() {
        return track.id();
    }

    public MediaStreamTrack track() {
        return track;
    }

    /**
     * Each frame received from now on goes through this decryptor.
     */
    public void setFrameDecryptor(FrameDecryptor frameDecryptor) {
        this.frameDecryptor = frameDecryptor;
    }

    /**
     * Told once, when the receiver is disposed.
     */
    public void setDisposeObserver(DisposeObserver observer) {
        this.disposeObserver = observer;
    }

    void dispose() {
        DisposeObserver observer = disposeObserver;
        disposeObserver = null;
        frameDecryptor = null;
        if (observer != null) {
            observer.onDispose(this);
        }
    }
}
