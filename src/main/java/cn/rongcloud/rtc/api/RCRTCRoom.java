package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.model.MessageContent;

import java.util.List;

/**
 * RTC 房间：加入房间成功后获得
 */
public interface RCRTCRoom {
    /**
     * 获取房间 ID
     */
    String getRoomId();

    /**
     * 获取本地用户
     */
    RCRTCLocalUser getLocalUser();

    /**
     * 获取房间中的远端用户
     *
     * @return 远端用户列表（副本）
     */
    List<RCRTCRemoteUser> getRemoteUsers();

    /**
     * 获取指定的远端用户
     *
     * @param userId 用户 ID
     * @return 远端用户，不在房间中时为 null
     */
    RCRTCRemoteUser getRemoteUser(String userId);

    /**
     * 注册房间事件监听，事件在主线程回调。A later call replaces the listener; null removes it.
     *
     * @param listener 房间事件监听
     */
    void registerRoomListener(IRCRTCRoomEventsListener listener);

    /**
     * 向房间内其他成员发送 IM 消息
     *
     * @param message  消息内容
     * @param callback 发送结果回调
     */
    void sendMessage(MessageContent message, IRongCallback.ISendMessageCallback callback);
}
