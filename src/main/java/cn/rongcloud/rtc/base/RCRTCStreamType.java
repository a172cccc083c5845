package cn.rongcloud.rtc.base;

/**
 * 枚举，描述视频流的类别：大流或小流。The value is sent to the media server as "simulcast".
 */
public enum RCRTCStreamType {
    /**
     * 大流（正常分辨率）
     */
    NORMAL(1),
    /**
     * 小流（低分辨率）
     */
    TINY(2);

    private int value;

    RCRTCStreamType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
