// Stand-in for the media engine's RtpSender: sends one local track of a PeerConnection. Its id is
// the track's id. It holds the frame encryptor set on it and tells its dispose observer when the
// connection drops it (the track left the connection, or the connection was disposed).
package cn.rongcloud.rtc.core;

public class RtpSender {

    public interface DisposeObserver {
        void onDispose(RtpSender sender);
    }

    private final MediaStreamTrack track;
    private FrameEncryptor frameEncryptor;
    private DisposeObserver disposeObserver;

    RtpSender(MediaStreamTrack track) {
        this.track = track;
    }

    public String id() {
        return track.id();
    }

    public MediaStreamTrack track() {
        return track;
    }

    /**
     * Each frame sent from now on goes through this encryptor.
     */
    public void setFrameEncryptor(FrameEncryptor frameEncryptor) {
        this.frameEncryptor = frameEncryptor;
    }

    /**
     * Told once, when the sender is disposed.
     */
    public void setDisposeObserver(DisposeObserver observer) {
        this.disposeObserver = observer;
    }

    void dispose() {
        DisposeObserver observer = disposeObserver;
        disposeObserver = null;
        frameEncryptor = null;
        if (observer != null) {
            observer.onDispose(this);
        }
    }
}
