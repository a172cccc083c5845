package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.center.config.RCVideoConfigImpl;

/**
 * 视频流配置信息
 */
public interface RCRTCVideoStreamConfig {

    /**
     * 最大码率 (kbps)，-1 表示未设置
     */
    int getMaxRate();

    /**
     * 最小码率 (kbps)，-1 表示未设置
     */
    int getMinRate();

    /**
     * 帧率
     */
    RCRTCParamsType.RCRTCVideoFps getVideoFps();

    /**
     * 分辨率
     */
    RCRTCParamsType.RCRTCVideoResolution getVideoResolution();

    /**
     * Abstract builder for the video stream config; each setter returns a Builder so calls can be
     * chained.
     */
    abstract class Builder {
        public static Builder create() {
            return new RCVideoConfigImpl.Builder();
        }

        /**
         * 构建视频流配置
         */
        public abstract RCRTCVideoStreamConfig build();

        /* 设置最大码率 */
        public abstract Builder setMaxRate(int maxRate);

        /* 设置最小码率 */
        public abstract Builder setMinRate(int minRate);

        /* 设置帧率 */
        public abstract Builder setVideoFps(RCRTCParamsType.RCRTCVideoFps videoFps);

        /* 设置分辨率 */
        public abstract Builder setVideoResolution(RCRTCParamsType.RCRTCVideoResolution videoResolution);
    }
}
