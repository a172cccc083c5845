// Stand-in for the media engine's MediaStream: a labelled group of tracks (the SDK's stream id,
// userId + "_" + tag). Local streams are added to a PeerConnection, which sends their tracks;
// remote ones are made by the PeerConnection for what it receives.
package cn.rongcloud.rtc.core;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {

    private final String id;
    private final List<MediaStreamTrack> tracks = new ArrayList<MediaStreamTrack>();
    /**
     * Video tracks that outlive the stream: dispose() leaves them alone.
     */
    private final List<VideoTrack> preservedVideoTracks = new ArrayList<VideoTrack>();

    MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * False when the track is in the stream already.
     */
    public synchronized boolean addTrack(MediaStreamTrack track) {
        if (tracks.contains(track) || preservedVideoTracks.contains(track)) {
            return false;
        }
        return tracks.add(track);
    }

    public synchronized boolean addPreservedTrack(VideoTrack track) {
        if (tracks.contains(track) || preservedVideoTracks.contains(track)) {
            return false;
        }
        return preservedVideoTracks.add(track);
    }

    public synchronized boolean removeTrack(MediaStreamTrack track) {
        return tracks.remove(track) | preservedVideoTracks.remove(track);
    }

    public synchronized int getAllTrackSize() {
        return tracks.size() + preservedVideoTracks.size();
    }

    /**
     * The audio tracks first, then the video tracks, each in the order they were added.
     */
    synchronized List<MediaStreamTrack> getTracks() {
        List<MediaStreamTrack> all = new ArrayList<MediaStreamTrack>();
        for (MediaStreamTrack track : tracks) {
            if (MediaStreamTrack.AUDIO_TRACK_KIND.equals(track.kind())) {
                all.add(track);
            }
        }
        for (MediaStreamTrack track : tracks) {
            if (!MediaStreamTrack.AUDIO_TRACK_KIND.equals(track.kind())) {
                all.add(track);
            }
        }
        all.addAll(preservedVideoTracks);
        return all;
    }

    /**
     * Disposes the tracks still in the stream, except the preserved ones, and empties it.
     */
    public synchronized void dispose() {
        for (MediaStreamTrack track : tracks) {
            track.dispose();
        }
        tracks.clear();
        preservedVideoTracks.clear();
    }
}
