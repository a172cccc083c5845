package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;

import java.util.Map;

/**
 * RCRTC 引擎配置类
 */
public interface RCRTCConfig {
    /**
     * 引擎配置类构造器
     */
    abstract class Builder {
        /**
         * 构造器实例化
         *
         * @return 配置类构造器
         */
        public static Builder create() {
            // Each call creates a new RCRTCConfigImpl.BuilderImpl, so every builder starts with no
            // options set. The setters return a Builder, so calls can be chained before build().
            // Where an option is never set, the setter comments say the SDK default applies: audio
            // bitrate, sample rate and source, encoder frame rate and bitrate mode. Texture
            // encoding is tied to hardware encoding through its @see reference.
            return new RCRTCConfigImpl.BuilderImpl();
        }

        /**
         * 构建配置类实例对象
         *
         * @return 配置类对象
         */
        public abstract RCRTCConfig build();

        /**
         * 是否启动断线重连。 传入true打开断线重连，传入false关闭。
         *
         * @param enable true 或 false
         * @return 配置类构造器
         */
        public abstract Builder enableAutoReconnect(boolean enable);

        /**
         * 是否启动音频加密。 传入true打开音频加密，传入false关闭。
         *
         * @param enable true 或 false
         * @return 配置类构造器
         */
        public abstract Builder enableAudioEncryption(boolean enable);

        /**
         * 是否启用视频加密。传入true打开视频加密，传入false关闭。
         *
         * @param enable true 或 false
         * @return 配置类构造器
         */
        public abstract Builder enableVideoEncryption(boolean enable);

        /**
         * 是否启用SRTP。传入true打开SRTP，传入false关闭。
         *
         * @param enable true 或 false
         * @return 配置类构造器
         */
        public abstract Builder enableSRTP(boolean enable);

        /**
         * 设置音频码率。不配置这个参数则使用sdk默认码率。
         *
         * @param bitrate 码率
         * @return 配置类构造器
         */
        public abstract Builder setAudioBitrate(int bitrate);

        /**
         * 设置音频采集采样率。 不配置这个参数则使用sdk默认采样率。
         *
         * @param rate 采样率
         * @return 配置类构造器
         */
        public abstract Builder setAudioSampleRate(int rate);

        /**
         * 设置音频采集源。 不配置这个参数则使用sdk默认音波源。
         *
         * @param audioSource 音频源
         * @return 配置类构造器
         */
        public abstract Builder setAudioSource(int audioSource);

        /**
         * 设置是否立体声音效
         *
         * @param enable true 或 false
         * @return 配置类构造器
         */
        public abstract Builder enableStereo(boolean enable);

        /**
         * 设置硬件编码帧率。不配置这个参数则使用sdk默认帧率。
         *
         * @param frameRate 编码帧率
         * @return 配置类构造器
         */
        public abstract Builder setHardwareEncoderFrameRate(int frameRate);

        /**
         * 是否启用硬件编码。传入true启用硬件编码，传入false不启用。
         *
         * @param enable true 或 false
         * @return 配置类构造器
         */
        public abstract Builder enableHardwareEncoder(boolean enable);

        /**
         * 设置硬件编码比特率调度策略。不配置这个参数则使用sdk的默认策略。
         *
         * @param mode 调度策略
         * @return 配置类构造器
         * @see RCRTCParamsType.VideoBitrateMode
         */
        public abstract Builder setHardwareEncoderBitrateMode(RCRTCParamsType.VideoBitrateMode mode);

        /**
         * 设置是否对彩色输入使用高配置文件进行硬件编码。传入true硬件编码使用高配置文件，传入false则使用基准配置文件。
         *
         * @param enable true 或 false
         * @return 配置类构造器
         */
        public abstract Builder enableHardwareEncoderHighProfile(boolean enable);

        /**
         * 设置是否使用纹理进行编码。传入true使用纹理进行编码，传入false使用缓冲区进行编码。
         *
         * @see #enableHardwareEncoder
         * @param enabled true 或 false
         * @return 配置类构造器
         */
        public abstract Builder enableEncoderTexture(boolean enabled);

        /**
         * 设置硬件编码色彩滤镜
         *
         * @param colorFormat 色彩滤镜
         * @return 配置类构造器
         */
        public abstract Builder setHardwareEncoderColor(int colorFormat);

        /**
         * 设置是否使用硬件解码。传入true使用硬件解码，传入false则不使用。
         *
         * @param enable true 或 false
         * @return 配置类构造器
         */
        public abstract Builder enableHardwareDecoder(boolean enable);

        /**
         * 设置硬件解码色彩滤镜
         *
         * @param colorFormat 色彩滤镜
         * @return 配置类构造器
         */
        public abstract Builder setHardwareDecoderColor(int colorFormat);

        /**
         * 是否启用本地录制设备音频数据到实时音频。传入true启用本地录制设备（如麦克风）的音频数据，false不启用。
         *
         * @param enable true 或 false
         * @return 配置类构造器
         */
        public abstract Builder enableMicrophone(boolean enable);

        /**
         * 设置相机自定义参数
         *
         * @param parameters 自定义参数
         * @return 配置类构造器
         */
        public abstract Builder setCustomizedCameraParameter(Map<String, String> parameters);

        /**
         * 设置 SDK 的状态上报时间间隔
         *
         * @param interval 间隔时间
         * @return 配置类构造器
         */
        public abstract Builder setStatusReportInterval(int interval);

    }
}
