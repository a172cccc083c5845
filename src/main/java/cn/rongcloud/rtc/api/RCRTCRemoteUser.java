package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;

import java.util.List;

/**
 * RTC 房间中的远端用户
 */
public interface RCRTCRemoteUser extends RCRTCUser {
    /**
     * 获取远端用户发布的指定输入流
     *
     * @param tag       流标签
     * @param mediaType 媒体类型
     * @return 输入流，不存在时为 null
     */
    RCRTCInputStream getStream(String tag, RCRTCMediaType mediaType);

    /**
     * 获取远端用户发布的所有输入流
     *
     * @return 输入流列表（副本）
     */
    List<RCRTCInputStream> getStreams();

    /**
     * 切换订阅的视频流为小流或大流。The stream's type changes at once and goes back if the media
     * server refuses the switch.
     *
     * @param isTiny   true 切换为小流，false 切换为大流
     * @param stream   该用户的视频输入流
     * @param callback 结果回调
     */
    void switchStream(boolean isTiny, RCRTCVideoInputStream stream, IRCRTCResultCallback callback);
}
