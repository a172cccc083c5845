package cn.rongcloud.rtc.api.callback;

/**
 * SDK 运行情况状态上报监听器。连接存在期间，按配置的上报间隔，对连接中的每条轨道回调一次
 */
public interface IRCRTCStatusReportListener {
    /**
     * 一条轨道的状态上报
     *
     * @param userId   轨道所属用户Id
     * @param streamId 流Id（userId_tag）
     * @param trackId  轨道Id
     */
    void onConnectionStats(String userId, String streamId, String trackId);
}
