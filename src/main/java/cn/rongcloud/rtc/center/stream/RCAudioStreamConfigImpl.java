/*
 * Keeps each audio processing setting (bit rate, AGC, noise suppression, echo cancellation,
 * filters, pre-amplifier, audio scenario) in an RCConfigField, which accepts both a local value
 * and a server value, and exposes what each field resolves to through getters. RCBuilderImpl owns
 * a single config instance. Its setters write local values, buildMusicMode and buildDefaultMode
 * overwrite all thirteen local values with a preset, and build() pulls server values from
 * RCServerConfig into eleven of the fields. All three build methods return that same instance, so
 * later builder calls still change a config already handed out. A preset build also replaces any
 * local value set before it.
 */
package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.stream.RCRTCAudioStreamConfig;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.center.config.RCConfigField;
import cn.rongcloud.rtc.center.config.RCServerConfig;

public class RCAudioStreamConfigImpl implements RCRTCAudioStreamConfig {
    /**
     * The create() arguments here match the local values that initDefaultMode writes, so the
     * default preset restates these values.
     */
    private RCConfigField<Integer> audioBitrate = RCConfigField.create(32);
    private RCConfigField<Integer> agcCompression = RCConfigField.create(9);
    private RCConfigField<Float> AGCTargetdbov = RCConfigField.create(-3f);
    private RCConfigField<Boolean> isHighPassFilters = RCConfigField.create(true);
    private RCConfigField<RCRTCParamsType.NSMode> noiseSuppression = RCConfigField.create(RCRTCParamsType.NSMode.NS_MODE0);
    private RCConfigField<RCRTCParamsType.NSLevel> noiseSuppressionLevel = RCConfigField.create(RCRTCParamsType.NSLevel.NS_MODERATE);
    private RCConfigField<RCRTCParamsType.AECMode> echoCancel = RCConfigField.create(RCRTCParamsType.AECMode.AEC_MODE2);
    private RCConfigField<Boolean> isEchoFilter = RCConfigField.create(false);
    private RCConfigField<Boolean> isPreAmplifier = RCConfigField.create(false);
    private RCConfigField<Float> preAmplifierLevel = RCConfigField.create(1f);
    private RCConfigField<Boolean> isAGCControl = RCConfigField.create(true);
    /**
     * audioEFCTMode and isAGCLimiter are not touched by updateServerConfig, so only their create()
     * value and local values reach them.
     */
    private RCConfigField<RCRTCParamsType.AudioScenario> audioEFCTMode = RCConfigField.create(RCRTCParamsType.AudioScenario.DEFAULT);

    private RCConfigField<Boolean> isAGCLimiter = RCConfigField.create(true);

    public boolean isAGCLimiter() {
        return isAGCLimiter.getValue();
    }

    public float getAGCTargetdbov() {
        return AGCTargetdbov.getValue();
    }

    public boolean isHighPassFilters() {
        return isHighPassFilters.getValue();
    }

    public float getPreAmplifierLevel() {
        return preAmplifierLevel.getValue();
    }

    public RCRTCParamsType.AudioScenario getAudioEFCTMode() {
        return audioEFCTMode.getValue();
    }

    public int getAudioBitrate() {
        return audioBitrate.getValue();
    }

    public boolean isPreAmplifier() {
        return isPreAmplifier.getValue();
    }

    public boolean isAGCControl() {
        return isAGCControl.getValue();
    }

    public boolean isEchoFilter() {
        return isEchoFilter.getValue();
    }

    public RCRTCParamsType.AECMode getEchoCancel() {
        return echoCancel.getValue();
    }

    public RCRTCParamsType.NSLevel getNoiseSuppressionLevel() {
        return noiseSuppressionLevel.getValue();
    }

    public RCRTCParamsType.NSMode getNoiseSuppression() {
        return noiseSuppression.getValue();
    }

    /**
     * Returns the boxed Integer, unlike the other numeric getters, which convert to primitives.
     */
    public Integer getAgcCompression() {
        return agcCompression.getValue();
    }

    /**
     * Enum-valued settings log the result of the enum's own getValue() rather than its name, so
     * the log shows the numeric or coded value used for that mode.
     */
    public String formatLogString(){
        return "{" +
                "isAGCLimiter=" + isAGCLimiter.getValue() +
                ", AGCTargetdbov=" + AGCTargetdbov.getValue() +
                ", isHighPassFilters=" + isHighPassFilters.getValue() +
                ", preAmplifierLevel=" + preAmplifierLevel.getValue() +
                ", isPreAmplifier=" + isPreAmplifier.getValue() +
                ", isAGCControl=" + isAGCControl.getValue() +
                ", isEchoFilter=" + isEchoFilter.getValue() +
                ", echoCancel=" + echoCancel.getValue().getValue() +
                ", noiseSuppressionLevel=" + noiseSuppressionLevel.getValue().getValue() +
                ", noiseSuppression=" + noiseSuppression.getValue().getValue() +
                ", agcCompression=" + agcCompression.getValue() +
                ", audioEFCTMode=" + audioEFCTMode.getValue().getValue() +
                ", audioBitrate=" + audioBitrate.getValue() +
                '}';
    }



    /**
     * Called by the builder's build(). It sets only the server side of eleven fields and leaves
     * local values as they are, so local choices made before or after this call are kept.
     */
    public void updateServerConfig(){
        audioBitrate.setServerValue(RCServerConfig.getAudioBitRate());
        agcCompression.setServerValue(RCServerConfig.getAGCCompression());
        // The server getter's result is cast to float to fit the Float-typed field.
        AGCTargetdbov.setServerValue((float)RCServerConfig.getAGCTargetdbov());
        isHighPassFilters.setServerValue(RCServerConfig.isHighPass());
        noiseSuppression.setServerValue(RCServerConfig.getNoiseSuppression());
        noiseSuppressionLevel.setServerValue(RCServerConfig.getNoiseSuppressionLevel());
        echoCancel.setServerValue(RCServerConfig.getEchoCancel());
        isEchoFilter.setServerValue(RCServerConfig.isEchoCancelFilterEnable());
        isPreAmplifier.setServerValue(RCServerConfig.isPreAmplifier());
        preAmplifierLevel.setServerValue(RCServerConfig.getPreAmplifierLevel());
        isAGCControl.setServerValue(RCServerConfig.isAGCControl());
    }

    /**
     * The builder carries no values of its own; every setter writes straight into the config that
     * the build methods return.
     */
    public static class RCBuilderImpl extends Builder {

        /**
         * Created once per builder. Repeated build calls return this same object, so a caller
         * wanting two independent configs needs two builders.
         */
        private RCAudioStreamConfigImpl config = new RCAudioStreamConfigImpl();


        @Override
        public RCRTCAudioStreamConfig buildMusicMode() {
            // Unlike build(), this does not call updateServerConfig, so the music preset gets no
            // server values from this path.
            initMusicMode();
            return config;
        }

        /**
         * Differs from initDefaultMode in six settings: bit rate 256 instead of 32, NS_LOW instead
         * of NS_MODERATE, AEC_MODE0 instead of AEC_MODE2, pre-amplifier on, AGC control off, and
         * the MUSIC scenario.
         */
        private void initMusicMode() {
            config.audioBitrate.setLocalValue(256);
            config.agcCompression.setLocalValue(9);
            config.AGCTargetdbov.setLocalValue(-3f);
            config.isHighPassFilters.setLocalValue(true);
            config.noiseSuppression.setLocalValue(RCRTCParamsType.NSMode.NS_MODE0);
            config.noiseSuppressionLevel.setLocalValue(RCRTCParamsType.NSLevel.NS_LOW);
            config.echoCancel.setLocalValue(RCRTCParamsType.AECMode.AEC_MODE0);
            config.isEchoFilter.setLocalValue(false);
            config.isPreAmplifier.setLocalValue(true);
            config.preAmplifierLevel.setLocalValue(1f);
            config.isAGCControl.setLocalValue(false);
            config.audioEFCTMode.setLocalValue(RCRTCParamsType.AudioScenario.MUSIC);
            config.isAGCLimiter.setLocalValue(true);
        }

        private void initDefaultMode() {
            config.audioBitrate.setLocalValue(32);
            config.agcCompression.setLocalValue(9);
            config.AGCTargetdbov.setLocalValue(-3f);
            config.isHighPassFilters.setLocalValue(true);
            config.noiseSuppression.setLocalValue(RCRTCParamsType.NSMode.NS_MODE0);
            config.noiseSuppressionLevel.setLocalValue(RCRTCParamsType.NSLevel.NS_MODERATE);
            config.echoCancel.setLocalValue(RCRTCParamsType.AECMode.AEC_MODE2);
            config.isEchoFilter.setLocalValue(false);
            config.isPreAmplifier.setLocalValue(false);
            config.preAmplifierLevel.setLocalValue(1f);
            config.isAGCControl.setLocalValue(true);
            config.audioEFCTMode.setLocalValue(RCRTCParamsType.AudioScenario.DEFAULT);
            config.isAGCLimiter.setLocalValue(true);
        }

        @Override
        public RCRTCAudioStreamConfig buildDefaultMode() {
            // Any setter called on this builder before this point is overwritten, because
            // initDefaultMode rewrites every local value.
            initDefaultMode();
            return config;
        }

        @Override
        public RCRTCAudioStreamConfig build() {
            // Applies no preset: the config keeps the local values set through the setters
            // alongside the server values copied in here.
            config.updateServerConfig();
            return config;
        }

        @Override
        public Builder enableAGCLimiter(boolean enable) {
            config.isAGCLimiter.setLocalValue(enable);
            return this;
        }

        @Override
        public Builder setAGCTargetdbov(int targetDbov) {
            // The int is widened to the Float field, for example -3 becomes -3.0f. The float
            // overload below writes the same field without the cast.
            config.AGCTargetdbov.setLocalValue((float) targetDbov);
            return this;
        }

        @Override
        public Builder setPreAmplifierLevel(float level) {
            config.preAmplifierLevel.setLocalValue(level);
            return this;
        }

        @Override
        public Builder setAGCCompression(int compression) {
            config.agcCompression.setLocalValue(compression);
            return this;
        }

        @Override
        public Builder enableHighPassFilter(boolean enable){
            config.isHighPassFilters.setLocalValue(enable);
            return this;
        }

        @Override
        public Builder enablePreAmplifier(boolean enable) {
            config.isPreAmplifier.setLocalValue(enable);
            return this;
        }

        public Builder setAGCLimiter(boolean enable) {
            config.isAGCLimiter.setLocalValue(enable);
            return this;
        }

        public Builder setAGCTargetdbov(float targetDbov) {
            config.AGCTargetdbov.setLocalValue(targetDbov);
            return this;
        }

        public Builder setHighPassFilters(boolean enable) {
            config.isHighPassFilters.setLocalValue(enable);
            return this;
        }

        public Builder setPreAmplifier(boolean enable) {
            config.isPreAmplifier.setLocalValue(enable);
            return this;
        }

        public Builder setAGCControl(boolean enable) {
            config.isAGCControl.setLocalValue(enable);
            return this;
        }

        public Builder setEchoFilter(boolean enable) {
            config.isEchoFilter.setLocalValue(enable);
            return this;
        }

        public Builder setAgcCompression(int compression) {
            config.agcCompression.setLocalValue(compression);
            return this;
        }

        /**
         * The only way to change the audio scenario after construction besides the two presets,
         * since no server value is ever applied to it.
         */
        public Builder setAudioEFCTMode(RCRTCParamsType.AudioScenario scenario) {
            config.audioEFCTMode.setLocalValue(scenario);
            return this;
        }

        /**
         * A later buildMusicMode or buildDefaultMode replaces this bit rate with 256 or 32, and
         * build() may also apply the server bit rate.
         */
        public Builder setAudioBitrate(int bitrate) {
            config.audioBitrate.setLocalValue(bitrate);
            return this;
        }

        @Override
        public Builder enableAGCControl(boolean enable) {
            config.isAGCControl.setLocalValue(enable);
            return this;
        }

        @Override
        public Builder enableEchoFilter(boolean enable) {
            config.isEchoFilter.setLocalValue(enable);
            return this;
        }

        @Override
        public Builder setEchoCancel(RCRTCParamsType.AECMode mode) {
            config.echoCancel.setLocalValue(mode);
            return this;
        }

        @Override
        public Builder setNoiseSuppressionLevel(RCRTCParamsType.NSLevel level) {
            config.noiseSuppressionLevel.setLocalValue(level);
            return this;
        }

        @Override
        public Builder setNoiseSuppression(RCRTCParamsType.NSMode mode) {
            config.noiseSuppression.setLocalValue(mode);
            return this;
        }
    }
}
