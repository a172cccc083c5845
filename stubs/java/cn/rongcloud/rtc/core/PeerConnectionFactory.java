// Stand-in for the media engine's PeerConnectionFactory: makes the audio and video sources and
// tracks, local streams and PeerConnections. It keeps the audio device module it is built with
// and gives it to each PeerConnection it makes. The engine settings (initialization options, field
// trials, options, video codec factories) are taken and not used: the stand-in engine has no
// network path or codecs for them to change.
package cn.rongcloud.rtc.core;

import android.content.Context;

import cn.rongcloud.rtc.core.audio.AudioDeviceModule;

public class PeerConnectionFactory {

    /**
     * Process-wide engine settings, given once before any factory is built.
     */
    public static class InitializationOptions {

        private InitializationOptions() {
        }

        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {

            Builder() {
            }

            public Builder setFieldTrials(String fieldTrials) {
                return this;
            }

            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Options {
        public boolean disableEncryption;
        public boolean disableNetworkMonitor;
    }

    public static class Builder {
        private AudioDeviceModule audioDeviceModule;

        Builder() {
        }

        public Builder setOptions(Options options) {
            return this;
        }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(audioDeviceModule);
        }
    }

    private AudioDeviceModule audioDeviceModule;

    private PeerConnectionFactory(AudioDeviceModule audioDeviceModule) {
        this.audioDeviceModule = audioDeviceModule;
    }

    public static void initialize(InitializationOptions options) {
    }

    /**
     * Field trials are "Name/Value/" entries joined together.
     */
    public static void initializeFieldTrials(String fieldTrialsInitString) {
    }

    public static Builder builder() {
        return new Builder();
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id, source);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    /**
     * The connection gets this factory's audio device module. rtcConfig and constraints carry
     * nothing the stand-in connection uses.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
                                               MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        return new PeerConnection(observer, audioDeviceModule);
    }

    /**
     * Connections made later get no audio device module.
     */
    public void dispose() {
        audioDeviceModule = null;
    }
}
