/*
 * Declares the audio stream configuration and its abstract builder. Callers obtain a builder from
 * create() and chain the setters for echo cancellation, noise suppression, high-pass filtering,
 * gain control and pre-amplification, each of which returns a Builder. They then finish with
 * build(), buildDefaultMode() or buildMusicMode() to obtain a configuration.
 */
package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.center.stream.RCAudioStreamConfigImpl;

/**
 * 音频流配置信息
 */
public interface RCRTCAudioStreamConfig {

    abstract class Builder {
        /**
         * Each call constructs a new RCAudioStreamConfigImpl.RCBuilderImpl, which makes this the
         * one place that picks the concrete builder behind the abstract class.
         */
        public static Builder create() {
            return new RCAudioStreamConfigImpl.RCBuilderImpl();
        }

        /* 设置回声消除模式 */
        public abstract Builder setEchoCancel(RCRTCParamsType.AECMode echoCancel);

        /* 启用/关闭回声消除 */
        public abstract Builder enableEchoFilter(boolean enable);

        /* 设置降噪模式 */
        public abstract Builder setNoiseSuppression(RCRTCParamsType.NSMode noiseSuppression);

        /* 设置降噪水平 */
        public abstract Builder setNoiseSuppressionLevel(RCRTCParamsType.NSLevel nsLevel);

        /* 启用/关闭高通滤波器 */
        public abstract Builder enableHighPassFilter(boolean enable);

        /* 启用/关闭自动增益控制 */
        public abstract Builder enableAGCControl(boolean enable);

        /* 设置AGC压缩参数 */
        public abstract Builder setAGCCompression(int agcCompression);

        /* 设置AGC目标参数 */
        public abstract Builder setAGCTargetdbov(int targetDbov);

        /* 启用/关闭AGC限制器 */
        public abstract Builder enableAGCLimiter(boolean enableAGCLimiter);

        /* 启用/关闭预放大 */
        public abstract Builder enablePreAmplifier(boolean enablePreAmplifier);

        /* 设置预放大增益 */
        public abstract Builder setPreAmplifierLevel(float levelDB);

        /**
         * 构建音频流配置
         *
         * @return {@link RCRTCAudioStreamConfig} 音频流配置
         */
        public abstract RCRTCAudioStreamConfig build();

        /**
         * 构建默认语音模式配置
         *
         * @return {@link RCRTCAudioStreamConfig} 音频流配置
         */
        public abstract RCRTCAudioStreamConfig buildDefaultMode();

        /**
         * 构建音乐模式配置选项
         *
         * @return {@link RCRTCAudioStreamConfig} 音频流配置
         */
        public abstract RCRTCAudioStreamConfig buildMusicMode();
    }

}
