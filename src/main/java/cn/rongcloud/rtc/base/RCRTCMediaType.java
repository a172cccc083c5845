/*
 * Maps the media kinds of a stream to integer codes and text descriptions, with a lookup from a
 * code back to its kind.
 */
package cn.rongcloud.rtc.base;

/**
 * 枚举，描述通话流的音视频属性
 */
public enum RCRTCMediaType {

    /**
     * 音频流
     */
    AUDIO(0, "audio"),

    /**
     * 视频流
     */
    VIDEO(1, "video"),

    /**
     * 应用流
     */
    APPLICATION(2, "application");

    /**
     * 类型值
     */
    private int value;

    /**
     * 描述
     */
    private String description;

    RCRTCMediaType(int value, String description) {
        this.value = value;
        this.description = description;
    }

    /**
     * Scans the constants in order; any unlisted code, such as 5 or -1, falls back to AUDIO rather
     * than failing.
     */
    public static RCRTCMediaType getMediaType(int value) {
        for (RCRTCMediaType mediaType : RCRTCMediaType.values()) {
            if (value == mediaType.value) {
                return mediaType;
            }
        }
        return RCRTCMediaType.AUDIO;
    }

    public int getValue() {
        return this.value;
    }

    public String getDescription() {
        return this.description;
    }
}
