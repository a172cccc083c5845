// Stand-in for the media engine's PeerConnectionFactory: makes the audio and video sources and
// tracks, local streams and PeerConnections. It keeps the audio device module it is built with
// and gives it to each PeerConnection it makes.
package cn.rongcloud.rtc.core;

import android.content.Context;

import cn.rongcloud.rtc.core.audio.AudioDeviceModule;

public class PeerConnectionFactory {

    /**
     * Process-wide engine settings, given once before any factory is built.
     */
    public static class InitializationOptions {
        private final Context applicationContext;
        private final String fieldTrials;
        private final boolean enableInternalTracer;

        private InitializationOptions(Context applicationContext, String fieldTrials,
                                      boolean enableInternalTracer) {
            this.applicationContext = applicationContext;
            this.fieldTrials = fieldTrials;
            this.enableInternalTracer = enableInternalTracer;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private String fieldTrials = "";
            private boolean enableInternalTracer;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setFieldTrials(String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                this.enableInternalTracer = enableInternalTracer;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext, fieldTrials, enableInternalTracer);
            }
        }
    }

    public static class Options {
        public boolean disableEncryption;
        public boolean disableNetworkMonitor;
    }

    public static class Builder {
        private Options options;
        private AudioDeviceModule audioDeviceModule;
        private VideoEncoderFactory videoEncoderFactory;
        private VideoDecoderFactory videoDecoderFactory;

        Builder() {
        }

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            this.videoEncoderFactory = videoEncoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            this.videoDecoderFactory = videoDecoderFactory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(options, audioDeviceModule, videoEncoderFactory,
                    videoDecoderFactory);
        }
    }

    private static InitializationOptions initializationOptions;
    /**
     * The field trials in force: those of initialize(), replaced by initializeFieldTrials().
     */
    private static String fieldTrials = "";

    private final Options options;
    private AudioDeviceModule audioDeviceModule;
    private final VideoEncoderFactory videoEncoderFactory;
    private final VideoDecoderFactory videoDecoderFactory;

    private PeerConnectionFactory(Options options, AudioDeviceModule audioDeviceModule,
                                  VideoEncoderFactory videoEncoderFactory,
                                  VideoDecoderFactory videoDecoderFactory) {
        this.options = options;
        this.audioDeviceModule = audioDeviceModule;
        this.videoEncoderFactory = videoEncoderFactory;
        this.videoDecoderFactory = videoDecoderFactory;
    }

    public static synchronized void initialize(InitializationOptions options) {
        initializationOptions = options;
        fieldTrials = options.fieldTrials;
    }

    /**
     * Field trials are "Name/Value/" entries joined together.
     */
    public static synchronized void initializeFieldTrials(String fieldTrialsInitString) {
        fieldTrials = fieldTrialsInitString;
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
        return new VideoSource(isScreencast);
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
