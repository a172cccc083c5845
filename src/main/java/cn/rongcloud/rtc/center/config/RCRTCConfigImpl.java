/*
 * Holds the engine's media and connection options behind RCRTCConfig. BuilderImpl owns one
 * private, mutable RCRTCConfigImpl; each setter writes one field of it and returns the builder for
 * chaining, and build() copies every field into a new instance through the copy constructor. The
 * getters only read fields, except isEncoderTexture, which combines two, and formatLogString,
 * which reports the options for logging. The builder's own config is never handed out, so it can
 * go on changing after a build. The camera parameter map is copied by reference, so built configs
 * share that map object with the caller.
 */
package cn.rongcloud.rtc.center.config;

import android.media.MediaRecorder;

import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.base.RCRTCParamsType;

import java.util.Map;

/**
 * The engine config made by RCRTCConfig.Builder. An option never set keeps the SDK default given
 * at its field. Only the builder sets the options, and each build() gives a new config, so a config
 * handed to init is not changed by later builder calls.
 */
public class RCRTCConfigImpl implements RCRTCConfig {
    private boolean autoReconnect = true;
    private boolean audioEncryption = false;
    private boolean videoEncryption = false;
    /**
     * Off by default: the factory then disables encryption (PeerConnectionFactoryHolder).
     */
    private boolean srtpEnable = false;
    /**
     * SDK default audio bit rate in kbps, the same as the audio stream config's default.
     */
    private int audioBitrate = 32;
    /**
     * Capture sample rate in Hz; 48000 unless setAudioSampleRate stores another value, which is
     * kept as given with no range check.
     */
    private int audioSampleRate = 48000;
    /**
     * An Android MediaRecorder.AudioSource constant; VOICE_COMMUNICATION is the source the
     * platform tunes for voice calls.
     */
    private int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    private boolean stereo = false;
    /**
     * SDK default encoder frame rate, the same as the video stream config's default (15 fps).
     */
    private int encoderFrameRate = 15;
    private boolean hardWareEncoder = true;
    /**
     * Logged by formatLogString through getValue(), not by the enum name.
     */
    private RCRTCParamsType.VideoBitrateMode encoderBitMode = RCRTCParamsType.VideoBitrateMode.VBR;
    private boolean encoderHighProfile = false;
    /**
     * Keeps what the app asked for; the effective value comes from isEncoderTexture, which also
     * requires hardWareEncoder.
     */
    private boolean encoderTexture = true;
    /**
     * Color formats: 0 means none was set, and the codec's own choice applies.
     */
    private int encoderColor = 0;
    private boolean hardWareDecoder = true;
    private int decoderColor = 0;
    private boolean microphoneEnable = true;
    /**
     * Null until setCustomizedCameraParameter; the map given there is stored, not copied.
     */
    private Map<String, String> customizedCameraParameter = null;
    /**
     * Interval of the status reports in milliseconds.
     */
    private int statusReportInterval = 1000;

    /**
     * Only BuilderImpl creates configs, and this one starts with every field at its default.
     */
    private RCRTCConfigImpl() {
    }

    /**
     * Copies each option field one by one. A field added to the class must be added here too, or
     * build() leaves it at its default in the built config. The camera parameter map reference is
     * shared, not duplicated.
     */
    private RCRTCConfigImpl(RCRTCConfigImpl other) {
        autoReconnect = other.autoReconnect;
        audioEncryption = other.audioEncryption;
        videoEncryption = other.videoEncryption;
        srtpEnable = other.srtpEnable;
        audioBitrate = other.audioBitrate;
        audioSampleRate = other.audioSampleRate;
        audioSource = other.audioSource;
        stereo = other.stereo;
        encoderFrameRate = other.encoderFrameRate;
        hardWareEncoder = other.hardWareEncoder;
        encoderBitMode = other.encoderBitMode;
        encoderHighProfile = other.encoderHighProfile;
        encoderTexture = other.encoderTexture;
        encoderColor = other.encoderColor;
        hardWareDecoder = other.hardWareDecoder;
        decoderColor = other.decoderColor;
        microphoneEnable = other.microphoneEnable;
        customizedCameraParameter = other.customizedCameraParameter;
        statusReportInterval = other.statusReportInterval;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public boolean isAudioEncryption() {
        return audioEncryption;
    }

    public boolean isVideoEncryption() {
        return videoEncryption;
    }

    public boolean isSRTPEnable() {
        return srtpEnable;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public int getAudioSource() {
        return audioSource;
    }

    public boolean isStereo() {
        return stereo;
    }

    public int getEncoderFrameRate() {
        return encoderFrameRate;
    }

    public boolean isHardWareEncoder() {
        return hardWareEncoder;
    }

    public RCRTCParamsType.VideoBitrateMode getEncoderBitMode() {
        return encoderBitMode;
    }

    public boolean isEncoderHighProfile() {
        return encoderHighProfile;
    }

    /**
     * Texture encoding goes with hardware encoding (RCRTCConfig.Builder.enableEncoderTexture
     * refers to enableHardwareEncoder): without the hardware encoder it is off whatever was set.
     */
    public boolean isEncoderTexture() {
        // For example, enableEncoderTexture(true) with enableHardwareEncoder(false) gives false.
        // Enabling the hardware encoder again gives true, since the field itself is untouched, and
        // the order of the two builder calls does not matter.
        return encoderTexture && hardWareEncoder;
    }

    public int getEncoderColor() {
        return encoderColor;
    }

    public boolean isHardWareDecoder() {
        return hardWareDecoder;
    }

    public int getDecoderColor() {
        return decoderColor;
    }

    public boolean isMicrophoneEnable() {
        return microphoneEnable;
    }

    public Map<String, String> getCustomizedCameraParameter() {
        return customizedCameraParameter;
    }

    public int getStatusReportInterval() {
        return statusReportInterval;
    }

    /**
     * Every option as it is in force; the bit rate mode by its value.
     */
    public String formatLogString() {
        // Reads fields directly except the texture option, which is logged as isEncoderTexture
        // reports it; a null camera parameter map prints as null.
        return "{" +
                "autoReconnect=" + autoReconnect +
                ", audioEncryption=" + audioEncryption +
                ", videoEncryption=" + videoEncryption +
                ", srtpEnable=" + srtpEnable +
                ", audioBitrate=" + audioBitrate +
                ", audioSampleRate=" + audioSampleRate +
                ", audioSource=" + audioSource +
                ", stereo=" + stereo +
                ", encoderFrameRate=" + encoderFrameRate +
                ", hardWareEncoder=" + hardWareEncoder +
                ", encoderBitMode=" + encoderBitMode.getValue() +
                ", encoderHighProfile=" + encoderHighProfile +
                ", encoderTexture=" + isEncoderTexture() +
                ", encoderColor=" + encoderColor +
                ", hardWareDecoder=" + hardWareDecoder +
                ", decoderColor=" + decoderColor +
                ", microphoneEnable=" + microphoneEnable +
                ", customizedCameraParameter=" + customizedCameraParameter +
                ", statusReportInterval=" + statusReportInterval +
                '}';
    }

    /**
     * Each setter writes into the one private config below and returns this, so calls chain and
     * the last call for an option wins.
     */
    public static class BuilderImpl extends RCRTCConfig.Builder {
        /**
         * Never leaves the builder; build() hands out copies of it.
         */
        private final RCRTCConfigImpl config = new RCRTCConfigImpl();

        public BuilderImpl() {
        }

        @Override
        public RCRTCConfig build() {
            // For example, build(), then setAudioBitrate(64), then build() again gives a first
            // config still at 32 kbps and a second at 64.
            return new RCRTCConfigImpl(config);
        }

        @Override
        public RCRTCConfig.Builder enableAutoReconnect(boolean enable) {
            config.autoReconnect = enable;
            return this;
        }

        @Override
        public RCRTCConfig.Builder enableAudioEncryption(boolean enable) {
            config.audioEncryption = enable;
            return this;
        }

        @Override
        public RCRTCConfig.Builder enableVideoEncryption(boolean enable) {
            config.videoEncryption = enable;
            return this;
        }

        @Override
        public RCRTCConfig.Builder enableSRTP(boolean enable) {
            config.srtpEnable = enable;
            return this;
        }

        @Override
        public RCRTCConfig.Builder setAudioBitrate(int bitrate) {
            // No range check; the value is stored as given.
            config.audioBitrate = bitrate;
            return this;
        }

        @Override
        public RCRTCConfig.Builder setAudioSampleRate(int rate) {
            config.audioSampleRate = rate;
            return this;
        }

        @Override
        public RCRTCConfig.Builder setAudioSource(int audioSource) {
            config.audioSource = audioSource;
            return this;
        }

        @Override
        public RCRTCConfig.Builder enableStereo(boolean enable) {
            config.stereo = enable;
            return this;
        }

        @Override
        public RCRTCConfig.Builder setHardwareEncoderFrameRate(int frameRate) {
            // Stored as given; a later call replaces it, and only configs built after that call
            // see the new rate.
            config.encoderFrameRate = frameRate;
            return this;
        }

        @Override
        public RCRTCConfig.Builder enableHardwareEncoder(boolean enable) {
            // Also gates isEncoderTexture: turning this off turns texture encoding off in configs
            // built afterwards, whatever enableEncoderTexture set.
            config.hardWareEncoder = enable;
            return this;
        }

        @Override
        public RCRTCConfig.Builder setHardwareEncoderBitrateMode(RCRTCParamsType.VideoBitrateMode mode) {
            // The mode object is stored as given and later read through getValue() by
            // formatLogString.
            config.encoderBitMode = mode;
            return this;
        }

        @Override
        public RCRTCConfig.Builder enableHardwareEncoderHighProfile(boolean enable) {
            config.encoderHighProfile = enable;
            return this;
        }

        @Override
        public RCRTCConfig.Builder enableEncoderTexture(boolean enabled) {
            config.encoderTexture = enabled;
            return this;
        }

        @Override
        public RCRTCConfig.Builder setHardwareEncoderColor(int colorFormat) {
            config.encoderColor = colorFormat;
            return this;
        }

        @Override
        public RCRTCConfig.Builder enableHardwareDecoder(boolean enable) {
            config.hardWareDecoder = enable;
            return this;
        }

        @Override
        public RCRTCConfig.Builder setHardwareDecoderColor(int colorFormat) {
            config.decoderColor = colorFormat;
            return this;
        }

        @Override
        public RCRTCConfig.Builder enableMicrophone(boolean enable) {
            config.microphoneEnable = enable;
            return this;
        }

        @Override
        public RCRTCConfig.Builder setCustomizedCameraParameter(Map<String, String> parameters) {
            // Stores the caller's map object itself, so later changes made to that map show both
            // in configs already built and in configs built afterwards.
            config.customizedCameraParameter = parameters;
            return this;
        }

        @Override
        public RCRTCConfig.Builder setStatusReportInterval(int interval) {
            // Stored without a check; configs built before this call keep their earlier interval.
            config.statusReportInterval = interval;
            return this;
        }
    }
}
