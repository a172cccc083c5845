// Stand-in for the media engine's PeerConnection: one connection to the media server. It keeps the
// local streams added to it (one RtpSender per local track), writes offers and answers in the plain
// SDP form of SessionDescription, and from each remote description makes the remote tracks, their
// RtpReceivers and streams, telling its Observer. There is no network path: ICE counts as connected
// once a remote description is applied, and each remote video receiver then yields one black frame
// as the first decoded picture. The audio device module records while a negotiated local
// description sends audio and plays while remote audio is received.
package cn.rongcloud.rtc.core;

import android.util.Log;

import cn.rongcloud.rtc.base.RCRTCVideoFrame;
import cn.rongcloud.rtc.core.audio.AudioDeviceModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PeerConnection {

    private static final String TAG = "PeerConnection";

    private static final String LINE_BREAK = "\r\n";
    private static final String VERSION_LINE = "v=0";
    private static final String ICE_RESTART_LINE = "a=ice-restart";
    private static final String MEDIA_PREFIX = "m=";
    private static final String MSID_PREFIX = "a=msid:";
    /**
     * Offer constraint asking for new ICE credentials.
     */
    private static final String ICE_RESTART_CONSTRAINT = "IceRestart";

    private static final int FIRST_FRAME_WIDTH = 320;
    private static final int FIRST_FRAME_HEIGHT = 240;

    public enum IceConnectionState {
        NEW,
        CHECKING,
        CONNECTED,
        DISCONNECTED,
        CLOSED
    }

    /**
     * Connection events, called on the thread that applies the description.
     */
    public interface Observer {
        void onIceConnectionChange(IceConnectionState newState);

        /**
         * A new remote track; streams holds the remote stream it belongs to.
         */
        void onAddTrack(RtpReceiver receiver, MediaStream[] streams);

        /**
         * A remote track that left the remote description.
         */
        void onRemoveTrack(RtpReceiver receiver);

        /**
         * A remote stream whose last track left the remote description.
         */
        void onRemoveStream(MediaStream stream);
    }

    /**
     * Connection settings. The stand-in has no ICE servers or transport policies to set.
     */
    public static class RTCConfiguration {
    }

    private final Observer observer;
    private final AudioDeviceModule audioDeviceModule;

    private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
    /** Senders by track id. */
    private final Map<String, RtpSender> senders = new LinkedHashMap<String, RtpSender>();
    /** Receivers by track id. */
    private final Map<String, RtpReceiver> receivers = new LinkedHashMap<String, RtpReceiver>();
    /** Remote streams by stream id. */
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<String, MediaStream>();
    /** Remote video receivers that have not yet given their first frame. */
    private final List<RtpReceiver> waitingForFirstFrame = new ArrayList<RtpReceiver>();

    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private boolean recordingActive;
    private boolean playoutActive;

    PeerConnection(Observer observer, AudioDeviceModule audioDeviceModule) {
        this.observer = observer;
        this.audioDeviceModule = audioDeviceModule;
    }

    /**
     * False when the stream is on the connection already. Tracks added to the stream later are
     * sent too.
     */
    public boolean addStream(MediaStream stream) {
        if (localStreams.contains(stream)) {
            return false;
        }
        localStreams.add(stream);
        return true;
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    /**
     * One sender per track of the local streams, in stream order.
     */
    public List<RtpSender> getSenders() {
        updateSenders();
        return new ArrayList<RtpSender>(senders.values());
    }

    /**
     * An offer with a section per local track. The constraint "IceRestart" = "true" asks for an ICE
     * restart.
     */
    public SessionDescription createOffer(MediaConstraints constraints) {
        boolean iceRestart = false;
        if (constraints != null) {
            for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
                if (ICE_RESTART_CONSTRAINT.equals(pair.getKey())) {
                    iceRestart = Boolean.parseBoolean(pair.getValue());
                }
            }
        }
        return new SessionDescription(SessionDescription.Type.OFFER, writeDescription(iceRestart));
    }

    /**
     * An answer to the remote description, with a section per local track.
     *
     * @throws IllegalStateException when no remote description has been applied
     */
    public SessionDescription createAnswer(MediaConstraints constraints) {
        if (remoteDescription == null) {
            throw new IllegalStateException("no remote description to answer");
        }
        return new SessionDescription(SessionDescription.Type.ANSWER, writeDescription(false));
    }

    /**
     * Applies an offer or answer made here. An offer asking for an ICE restart puts a connected
     * ICE back to checking until the next remote description.
     *
     * @throws IllegalArgumentException when the text is not a session description
     */
    public void setLocalDescription(SessionDescription sdp) {
        List<String> lines = readLines(sdp);
        localDescription = sdp;
        if (lines.contains(ICE_RESTART_LINE) && iceConnectionState == IceConnectionState.CONNECTED) {
            setIceConnectionState(IceConnectionState.CHECKING);
        }
        updateAudioDevice();
    }

    /**
     * Applies the media server's offer or answer: it lists every remote track the connection
     * receives. Tracks new to the connection get a track, a receiver and (if new) a stream, and are
     * reported through onAddTrack; tracks no longer listed are reported through onRemoveTrack and
     * disposed, and a stream left empty is reported through onRemoveStream. ICE then counts as connected.
     *
     * @throws IllegalArgumentException when the text is not a session description
     */
    public void setRemoteDescription(SessionDescription sdp) {
        List<String[]> remoteTracks = readRemoteTracks(readLines(sdp));
        remoteDescription = sdp;

        List<String> listedTrackIds = new ArrayList<String>();
        for (String[] remoteTrack : remoteTracks) {
            listedTrackIds.add(remoteTrack[2]);
        }
        for (RtpReceiver receiver : new ArrayList<RtpReceiver>(receivers.values())) {
            if (!listedTrackIds.contains(receiver.id())) {
                removeReceiver(receiver);
            }
        }
        for (String[] remoteTrack : remoteTracks) {
            if (!receivers.containsKey(remoteTrack[2])) {
                addReceiver(remoteTrack[0], remoteTrack[1], remoteTrack[2]);
            }
        }

        if (iceConnectionState != IceConnectionState.CONNECTED) {
            setIceConnectionState(IceConnectionState.CONNECTED);
        }
        deliverFirstFrames();
        updateAudioDevice();
    }

    /**
     * Send bit rate limits in bits per second; null leaves a limit unset. False when the minimum
     * is above the maximum. The stand-in sends no media, so valid limits change nothing.
     */
    public boolean setBitrate(Integer min, Integer current, Integer max) {
        return min == null || max == null || min <= max;
    }

    /**
     * Closes the connection: every sender and receiver is disposed (their dispose observers are
     * told), remote tracks and streams are disposed, recording and playout stop. The local streams
     * stay with their owner.
     */
    public void dispose() {
        for (RtpSender sender : senders.values()) {
            sender.dispose();
        }
        senders.clear();
        for (RtpReceiver receiver : receivers.values()) {
            receiver.dispose();
            receiver.track().dispose();
        }
        receivers.clear();
        waitingForFirstFrame.clear();
        for (MediaStream stream : remoteStreams.values()) {
            stream.dispose();
        }
        remoteStreams.clear();
        localStreams.clear();
        iceConnectionState = IceConnectionState.CLOSED;
        updateAudioDevice();
    }

    /**
     * Gives each track of the local streams a sender, and disposes the senders of tracks that left.
     */
    private void updateSenders() {
        List<String> trackIds = new ArrayList<String>();
        for (MediaStream stream : localStreams) {
            for (MediaStreamTrack track : stream.getTracks()) {
                trackIds.add(track.id());
                if (!senders.containsKey(track.id())) {
                    senders.put(track.id(), new RtpSender(track));
                }
            }
        }
        for (RtpSender sender : new ArrayList<RtpSender>(senders.values())) {
            if (!trackIds.contains(sender.id())) {
                senders.remove(sender.id());
                sender.dispose();
            }
        }
    }

    private String writeDescription(boolean iceRestart) {
        updateSenders();
        StringBuilder builder = new StringBuilder(VERSION_LINE);
        if (iceRestart) {
            builder.append(LINE_BREAK).append(ICE_RESTART_LINE);
        }
        for (MediaStream stream : localStreams) {
            for (MediaStreamTrack track : stream.getTracks()) {
                builder.append(LINE_BREAK).append(MEDIA_PREFIX).append(track.kind());
                builder.append(LINE_BREAK).append(MSID_PREFIX).append(stream.getId())
                        .append(' ').append(track.id());
            }
        }
        return builder.toString();
    }

    private static List<String> readLines(SessionDescription sdp) {
        if (sdp == null || sdp.description == null) {
            throw new IllegalArgumentException("no session description");
        }
        List<String> lines = Arrays.asList(sdp.description.split("\r?\n"));
        if (!VERSION_LINE.equals(lines.get(0))) {
            throw new IllegalArgumentException("not a session description: " + sdp.description);
        }
        return lines;
    }

    /**
     * {kind, streamId, trackId} for each a=msid line, the kind taken from the m= line above it.
     */
    private static List<String[]> readRemoteTracks(List<String> lines) {
        List<String[]> remoteTracks = new ArrayList<String[]>();
        String kind = null;
        for (String line : lines) {
            if (line.startsWith(MEDIA_PREFIX)) {
                kind = line.substring(MEDIA_PREFIX.length()).split(" ")[0];
            } else if (line.startsWith(MSID_PREFIX)) {
                String[] ids = line.substring(MSID_PREFIX.length()).split(" ");
                if (kind == null || ids.length != 2) {
                    throw new IllegalArgumentException("bad media section: " + line);
                }
                remoteTracks.add(new String[]{kind, ids[0], ids[1]});
            }
        }
        return remoteTracks;
    }

    private void addReceiver(String kind, String streamId, String trackId) {
        MediaStreamTrack track;
        if (MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind)) {
            track = new AudioTrack(trackId, null);
        } else {
            track = new VideoTrack(trackId, null);
        }
        RtpReceiver receiver = new RtpReceiver(track);
        receivers.put(trackId, receiver);
        if (track instanceof VideoTrack) {
            // Given its first frame once ICE is connected.
            waitingForFirstFrame.add(receiver);
        }
        MediaStream stream = remoteStreams.get(streamId);
        if (stream == null) {
            stream = new MediaStream(streamId);
            remoteStreams.put(streamId, stream);
        }
        stream.addTrack(track);
        Log.d(TAG, "remote track added: " + kind + " " + streamId + " " + trackId);
        observer.onAddTrack(receiver, new MediaStream[]{stream});
    }

    private void removeReceiver(RtpReceiver receiver) {
        receivers.remove(receiver.id());
        observer.onRemoveTrack(receiver);
        waitingForFirstFrame.remove(receiver);
        receiver.dispose();
        MediaStreamTrack track = receiver.track();
        for (MediaStream stream : new ArrayList<MediaStream>(remoteStreams.values())) {
            if (stream.removeTrack(track) && stream.getAllTrackSize() == 0) {
                remoteStreams.remove(stream.getId());
                observer.onRemoveStream(stream);
                stream.dispose();
            }
        }
        track.dispose();
        Log.d(TAG, "remote track removed: " + receiver.id());
    }

    /**
     * Once ICE is connected, each new remote video receiver gives its track one black NV21 frame.
     */
    private void deliverFirstFrames() {
        if (iceConnectionState != IceConnectionState.CONNECTED) {
            return;
        }
        for (RtpReceiver receiver : waitingForFirstFrame) {
            ((VideoTrack) receiver.track()).onFrame(blackFrame());
        }
        waitingForFirstFrame.clear();
    }

    private static RCRTCVideoFrame blackFrame() {
        int lumaSize = FIRST_FRAME_WIDTH * FIRST_FRAME_HEIGHT;
        byte[] data = new byte[lumaSize * 3 / 2];
        Arrays.fill(data, 0, lumaSize, (byte) 16);
        Arrays.fill(data, lumaSize, data.length, (byte) 128);
        return new RCRTCVideoFrame(FIRST_FRAME_WIDTH, FIRST_FRAME_HEIGHT, 0, System.nanoTime(), data);
    }

    private void setIceConnectionState(IceConnectionState state) {
        iceConnectionState = state;
        Log.d(TAG, "ice connection state: " + state);
        observer.onIceConnectionChange(state);
    }

    /**
     * Records while the negotiated local description sends audio; plays while a remote audio
     * track is received. The module is told only of changes.
     */
    private void updateAudioDevice() {
        boolean open = iceConnectionState != IceConnectionState.CLOSED;
        boolean sendsAudio = false;
        if (open && localDescription != null && remoteDescription != null) {
            sendsAudio = readLines(localDescription).contains(MEDIA_PREFIX + MediaStreamTrack.AUDIO_TRACK_KIND);
        }
        boolean receivesAudio = false;
        if (open) {
            for (RtpReceiver receiver : receivers.values()) {
                if (MediaStreamTrack.AUDIO_TRACK_KIND.equals(receiver.track().kind())) {
                    receivesAudio = true;
                }
            }
        }
        if (audioDeviceModule == null) {
            return;
        }
        if (sendsAudio != recordingActive) {
            recordingActive = sendsAudio;
            audioDeviceModule.setRecordingActive(sendsAudio);
        }
        if (receivesAudio != playoutActive) {
            playoutActive = receivesAudio;
            audioDeviceModule.setPlayoutActive(receivesAudio);
        }
    }
}
