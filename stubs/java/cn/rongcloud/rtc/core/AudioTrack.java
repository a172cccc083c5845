// Stand-in for the media engine's AudioTrack: a local audio track over an AudioSource, or a remote
// one (no source) received by a PeerConnection.
package cn.rongcloud.rtc.core;

public class AudioTrack extends MediaStreamTrack {

    private final AudioSource audioSource;

    /**
     * source is null for a remote track.
     */
    AudioTrack(String id, AudioSource source) {
        super(id, AUDIO_TRACK_KIND);
        this.audioSource = source;
    }

    /**
     * Null for a remote track.
     */
    public AudioSource getAudioSource() {
        return audioSource;
    }
}
