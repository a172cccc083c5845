package cn.rongcloud.rtc.base;

/**
 * 枚举，描述已发布资源的状态。The value travels as "state" in the resource JSON
 * (MediaResourceInfo) that the media server and the resource messages carry.
 */
public enum RCRTCResourceState {
    /**
     * 正常：音频未静音、视频已开启
     */
    NORMAL(0),
    /**
     * 禁用：音频已静音、视频已关闭
     */
    DISABLED(1);

    private int value;

    RCRTCResourceState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
