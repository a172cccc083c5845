/*
 * Groups the SDK's enumerated parameters: reasons for leaving a room, frame rates, resolutions
 * with bitrate bounds, codecs, bitrate modes and the audio processing options. Each enum pairs its
 * constants with an integer, and most also offer a static parser from an integer or a text label.
 * Those parsers return a fixed default for unknown input instead of throwing, except
 * AudioScenario.valueOf, which returns null.
 */
package cn.rongcloud.rtc.base;

import android.text.TextUtils;

/**
 * SDK 中用到的类型
 */
public class RCRTCParamsType {

    /**
     * 枚举，描述离开房间的原因
     */
    public enum LeaveRoomReason {
        /**
         * 网络不可用
         */
        NETWORK_NOT_AVAILABLE(1),
        /**
         * 用户主动离开
         */
        SELF_LEFT(2);

        LeaveRoomReason(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        private int value;

        /**
         * Only 1 maps to NETWORK_NOT_AVAILABLE; every other value, including 0 and unknown codes,
         * reads as SELF_LEFT.
         */
        public static LeaveRoomReason valueOf(int intValue) {
            switch (intValue) {
                case 1:
                    return NETWORK_NOT_AVAILABLE;
                default:
                    return SELF_LEFT;
            }
        }
    }

    public enum RCRTCVideoFps {
        /**
         * 枚举，描述视频的帧率
         */
        Fps_10(10, 1.0f),
        Fps_15(15, 1.0f),
        Fps_24(24, 1.5f),
        Fps_30(30, 1.5f);

        /**
         * Each rate carries its own multiplier: 1.0 for 10 and 15 fps, and 1.5 for 24 and 30 fps.
         */
        RCRTCVideoFps(int fps, float multiplier) {
            this.mFps = fps;
            this.mMultiplier = multiplier;
        }

        private int mFps;
        private float mMultiplier;


        /**
         * Needs an exact match on the rate, so an unsupported rate such as 20 yields Fps_15.
         */
        public static RCRTCVideoFps parseVideoFps(int fps) {
            for (RCRTCVideoFps videoFps : RCRTCVideoFps.values()) {
                if (videoFps.getFps() == fps) {
                    return videoFps;
                }
            }
            return RCRTCVideoFps.Fps_15;
        }

        /**
         * Looks in the lowercased label for an underscore, the rate and then 'f', so 'video_24f'
         * matches Fps_24, and the first constant in declaration order wins. A null or empty label,
         * or one with no match, yields Fps_15.
         */
        public static RCRTCVideoFps getVideoFps(String label) {
            for (RCRTCVideoFps videoFps : RCRTCVideoFps.values()) {
                if (!TextUtils.isEmpty(label) && label.toLowerCase().contains(String.format("_%df", videoFps.getFps()))) {
                    return videoFps;
                }
            }
            return RCRTCVideoFps.Fps_15;
        }

        public int getFps() {
            return this.mFps;
        }

        public float getMultiplier() {
            return this.mMultiplier;
        }

        /**
         * Returns the constant name, for example 'Fps_30', not the numeric rate.
         */
        @Override
        public String toString() {
            return this.name();
        }
    }

    public enum RCRTCVideoResolution {
        /**
         * 枚举，描述视频分辨率
         */
        RESOLUTION_INVALID(0, 0, 0, 0),
        RESOLUTION_144_176(144, 176, 80, 150),
        RESOLUTION_144_256(144, 256, 120, 240),
        RESOLUTION_180_320(180, 320, 120, 280),
        RESOLUTION_240_240(240, 240, 120, 280),
        RESOLUTION_240_320(240, 320, 120, 400),
        RESOLUTION_360_480(360, 480, 150, 650),
        RESOLUTION_360_640(360, 640, 180, 800),
        RESOLUTION_480_480(480, 480, 180, 800),
        RESOLUTION_480_640(480, 640, 200, 900),
        RESOLUTION_480_720(480, 720, 200, 1000),
        RESOLUTION_720_1280(720, 1280, 250, 2200),
        RESOLUTION_1080_1920(1080, 1920, 400, 4000);

        private int mWidth;
        private int mHeight;
        private String mLabel;
        private int mMinBitRate;
        private int mMaxBitRate;

        /**
         * The label is width, then 'x', then height, so RESOLUTION_360_640 gets '360x640', and the
         * label lookups match against this text. Both bit rates are stored as given; the
         * constructor names them in kbps.
         */
        RCRTCVideoResolution(int width, int height, int minKbps, int maxKbps) {
            this.mWidth = width;
            this.mHeight = height;
            this.mMinBitRate = minKbps;
            this.mMaxBitRate = maxKbps;
            this.mLabel = String.format("%sx%s", width, height);
        }

        /**
         * Compares both dimensions exactly and in order, so a width of 640 with a height of 360
         * does not match RESOLUTION_360_640. Any miss yields RESOLUTION_INVALID.
         */
        public static RCRTCVideoResolution parseVideoResolution(int width, int height) {
            for (RCRTCVideoResolution resolution : RCRTCVideoResolution.values()) {
                if (resolution.getHeight() == height && resolution.getWidth() == width) {
                    return resolution;
                }
            }
            return RESOLUTION_INVALID;
        }

        /**
         * 按标签解析分辨率
         */
        public static RCRTCVideoResolution getVideoResolution(String label) {
            for (RCRTCVideoResolution resolution : RCRTCVideoResolution.values()) {
                if (!TextUtils.isEmpty(label) && label.toLowerCase().contains(resolution.getLabel())) {
                    return resolution;
                }
            }
            return RESOLUTION_INVALID;
        }

        /**
         * Returns the first constant, in declaration order, that matches exactly or whose pixel
         * area is at least width times height. An unlisted 400 by 400 (160000 pixels) therefore
         * rounds up to RESOLUTION_360_480 (172800). The area test runs before later exact matches,
         * so 240 by 240 (57600) returns RESOLUTION_180_320, which has the same area.
         * RESOLUTION_INVALID comes first with area 0, so a zero or negative area returns it, and
         * so does any size larger than 1080 by 1920.
         */
        public static RCRTCVideoResolution getVideoResolution(int width, int height) {
            for (RCRTCVideoResolution res : RCRTCVideoResolution.values()) {
                if (width == res.getWidth() && height == res.getHeight()) {
                    return res;
                }

                if (width * height <= res.getWidth() * res.getHeight()) {
                    return res;
                }
            }
            return RESOLUTION_INVALID;
        }

        public int getWidth() {
            return this.mWidth;
        }

        public int getHeight() {
            return this.mHeight;
        }

        public int getMinBitRate() {
            return this.mMinBitRate;
        }

        public int getMaxBitRate() {
            return this.mMaxBitRate;
        }

        public String getLabel() {
            return this.mLabel;
        }

        @Override
        public String toString() {
            return String.format("Resolution %s width = %s height = %s minBitRate = %s maxBitRate = %s ",
                    this.name(),
                    this.mWidth,
                    this.mHeight,
                    this.mMinBitRate,
                    this.mMaxBitRate);
        }
    }

    public enum RongRTCVideoCodecs {
        /**
         * 视频编解码器
         */
        VP8(0),
        H264(1);

        RongRTCVideoCodecs(int value) {
            val = value;
        }

        private int val;

        public int getVideoCodec() {
            return val;
        }
    }

    public enum VideoBitrateMode {
        CQ(0),
        VBR(1), //Variable Bitrate
        CBR(2); //Constant Bitrate

        private int value;

        VideoBitrateMode(int value) {
            this.value = value;
        }

        /**
         * Overloads the built-in valueOf(String). Any value other than 0 or 1 gives CBR.
         */
        public static VideoBitrateMode valueOf(int value) {
            switch (value) {
                case 0:
                    return VideoBitrateMode.CQ;
                case 1:
                    return VideoBitrateMode.VBR;
                default:
                    return VideoBitrateMode.CBR;
            }
        }

        public int getValue() {
            return value;
        }
    }

    public enum NSLevel {
        /**
         * 降噪强度. 低 中 高 极高
         */
        NS_LOW(0),
        NS_MODERATE(1),
        NS_HIGH(2),
        NS_VERYHIGH(3);

        private int value;

        NSLevel(int level) {
            value = level;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps 0 to 3 onto the four levels; any other value falls back to NS_MODERATE, not the
         * lowest level.
         */
        public static NSLevel parseValue(int value) {
            switch (value) {
                case 0:
                    return NS_LOW;
                case 1:
                    return NS_MODERATE;
                case 2:
                    return NS_HIGH;
                case 3:
                    return NS_VERYHIGH;
            }
            return NS_MODERATE;
        }
    }

    public enum NSMode {
        NS_MODE0(0),
        NS_MODE1(1),
        NS_MODE2(2),
        NS_MODE3(3);

        private int value;

        NSMode(int mode) {
            value = mode;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps 0 to 3 onto the four modes; any other value gives NS_MODE0.
         */
        public static NSMode parseValue(int value) {
            switch (value) {
                case 0:
                    return NS_MODE0;
                case 1:
                    return NS_MODE1;
                case 2:
                    return NS_MODE2;
                case 3:
                    return NS_MODE3;
            }
            return NS_MODE0;
        }
    }

    public enum AudioScenario {
        DEFAULT(0),
        MUSIC(1);

        private int value;

        AudioScenario(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unlike the other parsers here, an unknown value returns null, so callers must check for
         * it.
         */
        public static AudioScenario valueOf(int value) {
            for (AudioScenario scenario : values()) {
                if (scenario.value == value)
                    return scenario;
            }
            return null;
        }
    }

    public enum AECMode {
        AEC_MODE0(0),
        AEC_MODE1(1),
        AEC_MODE2(2);

        private int value;

        AECMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps 0 to 2 onto the three modes; any other value, such as 3, gives AEC_MODE0.
         */
        public static AECMode parseValue(int value) {
            switch (value) {
                case 0:
                    return AEC_MODE0;
                case 1:
                    return AEC_MODE1;
                case 2:
                    return AEC_MODE2;
            }
            return AEC_MODE0;
        }
    }
}
