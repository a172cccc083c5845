package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.api.RCRTCMixConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;

/**
 * 直播信息及推流地址控制
 */
public interface RCRTCLiveInfo {

    /**
     * 获取用户ID
     *
     * @return 用户Id
     */
    String getUserId();

    /**
     * 获取房间Id
     * @return 房间Id
     */
    String getRoomId();

    /**
     * 获取直播地址
     *
     * @return 直播地址
     */
    String getLiveUrl();

    /**
     * 添加推流服务器地址
     *
     * @param streamUrl 推流地址
     * @param dataCallback 返回推流地址
     */
    void addPublishStreamUrl(final String streamUrl,
                             IRCRTCResultDataCallback<String[]> dataCallback);

    /**
     * 移除推流服务器地址
     *
     * @param streamUrl 推流地址
     * @param dataCallback 返回推流地址
     */
    void removePublishStreamUrl(final String streamUrl,
                                IRCRTCResultDataCallback<String[]> dataCallback);

    /**
     * 设置媒体混合配置
     *
     * @param mixConfig 混合配置信息
     * @param callBack 返回混合数据操作状态
     */
    void setMixConfig(RCRTCMixConfig mixConfig, IRCRTCResultCallback callBack);
}
