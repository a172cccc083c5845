package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.base.DataResult;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.PeerConnection;
import cn.rongcloud.rtc.core.RtpReceiver;
import cn.rongcloud.rtc.core.RtpSender;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.crypto.CustomAudioFrameDecryptor;
import cn.rongcloud.rtc.crypto.CustomAudioFrameEncryptor;
import cn.rongcloud.rtc.crypto.CustomFrameDecryptorFactory;
import cn.rongcloud.rtc.crypto.CustomFrameEncryptorFactory;
import cn.rongcloud.rtc.crypto.CustomVideoFrameDecryptor;
import cn.rongcloud.rtc.crypto.CustomVideoFrameEncryptor;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One peer connection to the media server and the local streams on it. The sync methods run the
 * offer/answer steps one after another on the calling thread (the pub/sub task thread) and give
 * their outcome as a DataResult. With audio or video encryption on in the config, each local track
 * of that kind is sent through a frame encryptor and each remote one received through a frame
 * decryptor, both freed when their sender or receiver is disposed.
 */
public class RTCConnectionHolder {

    private static final String TAG = "RTCConnectionHolder";

    /**
     * Offer constraint asking for new ICE credentials.
     */
    private static final String ICE_RESTART = "IceRestart";

    private final RCRTCConfigImpl mConfig;
    private final RTCConnectionEvents mEvents;
    /**
     * Null once released, or when the factory could not make a connection.
     */
    private volatile PeerConnection mPeerConnection;
    /**
     * The local streams on the connection, by stream id.
     */
    private final Map<String, MediaStream> mLocalStreams = new LinkedHashMap<>();
    private boolean mOfferCreated;

    public RTCConnectionHolder(PeerConnectionFactoryHolder factoryHolder, RCRTCConfigImpl config,
                               RTCConnectionEvents events) {
        mConfig = config;
        mEvents = events;
        mPeerConnection = factoryHolder.createPeerConnection(new PeerConnection.RTCConfiguration(),
                new MediaConstraints(), new PCObserver());
        FinLog.d(TAG, "peer connection created: " + (mPeerConnection != null));
    }

    public boolean isAvailable() {
        return mPeerConnection != null;
    }

    public int getPublishedStreamSize() {
        synchronized (mLocalStreams) {
            return mLocalStreams.size();
        }
    }

    /**
     * The local stream with this id on the connection, or null.
     */
    public MediaStream getMediaStream(String streamId) {
        synchronized (mLocalStreams) {
            return mLocalStreams.get(streamId);
        }
    }

    /**
     * True when the stream is on the connection, including when it was already there.
     */
    public boolean addStream(MediaStream stream) {
        PeerConnection peerConnection = mPeerConnection;
        if (peerConnection == null) {
            return false;
        }
        synchronized (mLocalStreams) {
            if (mLocalStreams.get(stream.getId()) == stream) {
                return true;
            }
            if (!peerConnection.addStream(stream)) {
                return false;
            }
            mLocalStreams.put(stream.getId(), stream);
        }
        return true;
    }

    public void removeStream(MediaStream stream) {
        PeerConnection peerConnection = mPeerConnection;
        if (peerConnection != null) {
            peerConnection.removeStream(stream);
        }
        synchronized (mLocalStreams) {
            mLocalStreams.remove(stream.getId());
        }
    }

    /**
     * Puts a frame encryptor on the sender of this local track when the config encrypts its kind.
     * The encryptor is freed when the sender is disposed.
     */
    public void bindStreamEncryption(MediaStreamTrack track) {
        PeerConnection peerConnection = mPeerConnection;
        if (peerConnection == null || track == null) {
            return;
        }
        boolean isAudio = MediaStreamTrack.AUDIO_TRACK_KIND.equals(track.kind());
        if (isAudio ? !mConfig.isAudioEncryption() : !mConfig.isVideoEncryption()) {
            return;
        }
        for (RtpSender sender : peerConnection.getSenders()) {
            if (sender.track() != track) {
                continue;
            }
            CustomFrameEncryptorFactory factory = CustomFrameEncryptorFactory.getInstance();
            if (isAudio) {
                CustomAudioFrameEncryptor encryptor = factory.createCustomAudioFrameEncryptor(track.kind(), sender.id());
                sender.setFrameEncryptor(encryptor);
            } else {
                CustomVideoFrameEncryptor encryptor = factory.createCustomVideoFrameEncryptor(track.kind(), sender.id());
                sender.setFrameEncryptor(encryptor);
            }
            sender.setDisposeObserver(factory);
            FinLog.i(TAG, "custom_crypto bind frameEncryptor " + sender.id());
        }
    }

    /**
     * Decryptor counterpart of bindStreamEncryption, for a remote track's receiver.
     */
    private void bindStreamDecryption(RtpReceiver receiver) {
        MediaStreamTrack track = receiver.track();
        boolean isAudio = MediaStreamTrack.AUDIO_TRACK_KIND.equals(track.kind());
        if (isAudio ? !mConfig.isAudioEncryption() : !mConfig.isVideoEncryption()) {
            return;
        }
        CustomFrameDecryptorFactory factory = CustomFrameDecryptorFactory.getInstance();
        if (isAudio) {
            CustomAudioFrameDecryptor decryptor = factory.createCustomAudioFrameDecryptor(track.kind(), receiver.id());
            receiver.setFrameDecryptor(decryptor);
        } else {
            CustomVideoFrameDecryptor decryptor = factory.createCustomVideoFrameDecryptor(track.kind(), receiver.id());
            receiver.setFrameDecryptor(decryptor);
        }
        receiver.setDisposeObserver(factory);
        FinLog.i(TAG, "custom_crypto bind frameDecryptor " + receiver.id());
    }

    /**
     * True once an offer was created and set here; from then on the media server offers and this
     * side answers.
     */
    public boolean everOfferIsCreated() {
        return mOfferCreated;
    }

    /**
     * Creates an offer for the local streams (with new ICE credentials when iceRestart is set) and
     * sets it as the local description. maxBitrate (kbps, 0 for none) caps what the connection
     * sends.
     */
    public DataResult<SessionDescription> syncCreateAndSetOffer(String roomId, boolean iceRestart, int maxBitrate) {
        PeerConnection peerConnection = mPeerConnection;
        if (peerConnection == null) {
            return DataResult.create(RTCErrorCode.RongRTCCodeRTCConnectionIsNull).getResult();
        }
        MediaConstraints constraints = new MediaConstraints();
        if (iceRestart) {
            constraints.mandatory.add(new MediaConstraints.KeyValuePair(ICE_RESTART, "true"));
        }
        SessionDescription offer;
        try {
            offer = peerConnection.createOffer(constraints);
            peerConnection.setLocalDescription(offer);
        } catch (RuntimeException e) {
            FinLog.e(TAG, "create or set offer failed (" + roomId + "): " + e.getMessage());
            return DataResult.create(RTCErrorCode.RongRTCCodeSessionNegotiateOfferError).getResult();
        }
        if (maxBitrate > 0) {
            peerConnection.setBitrate(null, null, maxBitrate * 1000);
        }
        mOfferCreated = true;
        FinLog.d(TAG, "local offer set (" + roomId + ", iceRestart " + iceRestart + ")");
        return DataResult.create(offer).getResult();
    }

    /**
     * Sets the media server's description as the remote one; its new tracks reach the events
     * through onAddTrack. The bit rates (kbps, 0 for none) bound what the connection sends.
     */
    public DataResult syncSetRemoteDescription(SessionDescription sdp, int maxBitrate, int minBitrate) {
        PeerConnection peerConnection = mPeerConnection;
        if (peerConnection == null) {
            return DataResult.create(RTCErrorCode.RongRTCCodeRTCConnectionIsNull).getResult();
        }
        try {
            peerConnection.setRemoteDescription(sdp);
        } catch (RuntimeException e) {
            FinLog.e(TAG, "set remote description failed: " + e.getMessage());
            return DataResult.create(RTCErrorCode.RongRTCCodeSessionNegotiateSetRemoteError).getResult();
        }
        if (maxBitrate > 0) {
            peerConnection.setBitrate(minBitrate > 0 ? minBitrate * 1000 : null, null, maxBitrate * 1000);
        }
        return DataResult.create().getResult();
    }

    /**
     * Answers the remote offer set before and sets the answer as the local description.
     */
    public DataResult syncCreateAnswer(String roomId) {
        PeerConnection peerConnection = mPeerConnection;
        if (peerConnection == null) {
            return DataResult.create(RTCErrorCode.RongRTCCodeRTCConnectionIsNull).getResult();
        }
        SessionDescription answer;
        try {
            answer = peerConnection.createAnswer(new MediaConstraints());
            peerConnection.setLocalDescription(answer);
        } catch (RuntimeException e) {
            FinLog.e(TAG, "create or set answer failed (" + roomId + "): " + e.getMessage());
            return DataResult.create(RTCErrorCode.CREATE_ANSWER_FAILURE).getResult();
        }
        return DataResult.create(answer).getResult();
    }

    /**
     * Disposes the connection (its senders and receivers free their encryptors and decryptors).
     * The local streams stay with their owners.
     */
    public void release() {
        PeerConnection peerConnection = mPeerConnection;
        mPeerConnection = null;
        if (peerConnection != null) {
            peerConnection.dispose();
        }
        synchronized (mLocalStreams) {
            mLocalStreams.clear();
        }
        FinLog.d(TAG, "released");
    }

    /**
     * Passes the connection's events on to the RTCConnectionEvents given to the holder.
     */
    public class PCObserver implements PeerConnection.Observer {

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            FinLog.d(TAG, "onIceConnectionChange: " + newState);
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                mEvents.onIceConnected();
            } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                mEvents.onIceDisconnected();
            }
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
            bindStreamDecryption(receiver);
            mEvents.onAddTrack(receiver, streams);
        }

        @Override
        public void onRemoveTrack(RtpReceiver receiver) {
            mEvents.onRemoveTrack(receiver);
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
            mEvents.onRemoveStream(stream);
        }
    }
}
