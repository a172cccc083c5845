package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;

import io.rong.imlib.model.Message;

import java.util.List;

/**
 * 房间事件监听器
 */
public interface IRCRTCRoomEventsListener {
    /**
     * 远端用户发布了资源
     *
     * @param remoteUser 远端用户
     * @param streams    发布的流
     */
    void onRemoteUserPublishResource(RCRTCRemoteUser remoteUser, List<RCRTCInputStream> streams);

    /**
     * 远端用户开关了麦克风
     *
     * @param remoteUser 远端用户
     * @param stream     音频流
     * @param mute       true 已静音
     */
    void onRemoteUserMuteAudio(RCRTCRemoteUser remoteUser, RCRTCInputStream stream, boolean mute);

    /**
     * 远端用户开关了摄像头
     *
     * @param remoteUser 远端用户
     * @param stream     视频流
     * @param enable     true 已开启
     */
    void onRemoteUserMuteVideo(RCRTCRemoteUser remoteUser, RCRTCInputStream stream, boolean enable);

    /**
     * 远端用户取消发布了资源
     *
     * @param remoteUser 远端用户
     * @param streams    取消发布的流
     */
    void onRemoteUserUnpublishResource(RCRTCRemoteUser remoteUser, List<RCRTCInputStream> streams);

    /**
     * 远端用户加入房间
     *
     * @param remoteUser 远端用户
     */
    void onUserJoined(RCRTCRemoteUser remoteUser);

    /**
     * 远端用户离开房间
     *
     * @param remoteUser 远端用户
     */
    void onUserLeft(RCRTCRemoteUser remoteUser);

    /**
     * 远端用户掉线
     *
     * @param remoteUser 远端用户
     */
    void onUserOffline(RCRTCRemoteUser remoteUser);

    /**
     * 订阅的远端视频流收到了轨道
     *
     * @param userId 远端用户Id
     * @param tag    流标识
     */
    void onVideoTrackAdd(String userId, String tag);

    /**
     * 远端视频首帧渲染完成
     *
     * @param userId 远端用户Id
     * @param tag    流标识
     */
    void onFirstRemoteVideoFrame(String userId, String tag);

    /**
     * 因网络等原因被迫离开房间
     *
     * @param reasonCode 原因 {@link cn.rongcloud.rtc.base.RCRTCParamsType.LeaveRoomReason}
     */
    void onLeaveRoom(int reasonCode);

    /**
     * 收到房间内的其他消息
     *
     * @param message 消息
     */
    void onReceiveMessage(Message message);

    /**
     * 被服务踢出房间
     */
    void onKickedByServer();
}
