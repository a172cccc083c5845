/*
 * Holds one video stream's bit-rate limits, frame rate and resolution, filled in through the
 * nested Builder. The Builder records only what the caller sets, using -1 for an unset rate and
 * null for an unset fps or resolution. build() then copies the set values onto a new config, and
 * the config's field initializers supply the rest. Because the config's setters are private, once
 * built its values change only through code inside this class.
 */
package cn.rongcloud.rtc.center.config;

import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.base.RCRTCParamsType;

public class RCVideoConfigImpl implements RCRTCVideoStreamConfig {

    /**
     * Stays -1 when the builder gets neither this rate nor a resolution, and formatLogString then
     * prints -1 as it is.
     */
    private int maxRate = -1;
    private int minRate = -1;
    /**
     * These two defaults apply whenever the builder leaves fps or resolution null, so neither
     * field is ever null after build().
     */
    private RCRTCParamsType.RCRTCVideoFps videoFps = RCRTCParamsType.RCRTCVideoFps.Fps_15;
    private RCRTCParamsType.RCRTCVideoResolution videoResolution = RCRTCParamsType.RCRTCVideoResolution.RESOLUTION_480_640;

    @Override
    public int getMaxRate() {
        return maxRate;
    }

    @Override
    public int getMinRate() {
        return minRate;
    }

    @Override
    public RCRTCParamsType.RCRTCVideoFps getVideoFps() {
        return videoFps;
    }

    @Override
    public RCRTCParamsType.RCRTCVideoResolution getVideoResolution() {
        return videoResolution;
    }


    private void setMaxRate(int maxRate) {
        this.maxRate = maxRate;
    }

    private void setMinRate(int minRate) {
        this.minRate = minRate;
    }

    private void setVideoFps(RCRTCParamsType.RCRTCVideoFps videoFps) {
        this.videoFps = videoFps;
    }

    private void setVideoResolution(RCRTCParamsType.RCRTCVideoResolution videoResolution) {
        this.videoResolution = videoResolution;
    }


    /**
     * Calls methods on videoFps and videoResolution directly, which relies on build() only ever
     * replacing them with non-null values.
     */
    public String formatLogString() {
        return "{" +
                "maxRate=" + maxRate +
                ", minRate=" + minRate +
                ", videoFps=" + videoFps.getFps() +
                ", videoResolution=" + videoResolution.getLabel() +
                '}';
    }

    public static class Builder extends RCRTCVideoStreamConfig.Builder {
        /**
         * -1 is the unset marker, so calling setMaxRate(-1) has the same effect as never calling
         * it.
         */
        private int maxRate = -1;
        private int minRate = -1;
        private RCRTCParamsType.RCRTCVideoFps videoFps;
        private RCRTCParamsType.RCRTCVideoResolution videoResolution;

        @Override
        public RCRTCVideoStreamConfig build() {
            RCVideoConfigImpl config = new RCVideoConfigImpl();
            if (maxRate != -1) {
                config.setMaxRate(maxRate);
            }
            if (minRate != -1) {
                config.setMinRate(minRate);
            }
            if (videoFps != null) {
                config.setVideoFps(videoFps);
            }
            // Example: with resolution R and only setMaxRate(1000), the result has maxRate 1000
            // and minRate R.getMinBitRate(). Without a resolution, an unset minRate stays -1.
            if (videoResolution != null) {
                config.setVideoResolution(videoResolution);
                // Bit rates not set explicitly fall back to the resolution's defaults
                if(maxRate == -1)
                {
                    config.setMaxRate(videoResolution.getMaxBitRate());
                }
                if (minRate == -1)
                {
                    config.setMinRate(videoResolution.getMinBitRate());
                }
            }
            return config;
        }

        @Override
        public RCRTCVideoStreamConfig.Builder setMaxRate(int maxRate) {
            this.maxRate = maxRate;
            return this;
        }

        @Override
        public RCRTCVideoStreamConfig.Builder setMinRate(int minRate) {
            this.minRate = minRate;
            return this;
        }

        @Override
        public RCRTCVideoStreamConfig.Builder setVideoFps(RCRTCParamsType.RCRTCVideoFps videoFps) {
            this.videoFps = videoFps;
            return this;
        }

        @Override
        public RCRTCVideoStreamConfig.Builder setVideoResolution(RCRTCParamsType.RCRTCVideoResolution videoResolution) {
            this.videoResolution = videoResolution;
            return this;
        }
    }
}
