package cn.rongcloud.rtc.api;

/**
 * RTC 房间中的用户
 */
public interface RCRTCUser {
    /**
     * 获取用户 ID
     *
     * @return 用户 ID
     */
    String getUserId();
}
