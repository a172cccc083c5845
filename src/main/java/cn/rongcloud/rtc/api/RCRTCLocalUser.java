package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.api.stream.RCRTCMicOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;

import io.rong.imlib.model.MessageContent;

import java.util.List;
import java.util.Map;

/**
 * RTC 引擎本地用户
 */
public interface RCRTCLocalUser extends RCRTCUser {
    /**
     * 设置自定义属性值
     *
     * @param key      属性key
     * @param value    属性值
     * @param message  消息内容
     * @param callback 设置属性结果的回调
     */
    void setAttributeValue(String key, String value, MessageContent message, IRCRTCResultCallback callback);

    /**
     * 获取属性值
     *
     * @param keys         属性key列表
     * @param callback     用户属性结果回调
     */
    void getAttributes(List<String> keys, IRCRTCResultDataCallback<Map<String, String>> callback);

    /**
     * 移除属性设置
     *
     * @param keys     属性key
     * @param message  消息内容
     * @param callback 移除结果的回调
     */
    void deleteAttributes(List<String> keys, MessageContent message, IRCRTCResultCallback callback);

    /**
     * 设置当前用户角色
     *
     * @param role     角色类型
     * @param callback 结果回调
     */
    void setRole(String role, IRCRTCResultCallback callback);

    /**
     * 判断传入的流是否包括在流集合中
     *
     * @param stream 需要判断的流
     * @return true 包含；false不包含
     */
    boolean containsStream(RCRTCOutputStream stream);

    /**
     * 获取默认的视频输出流
     */
    RCRTCCameraOutputStream getDefaultVideoStream();

    /**
     * 获取默认的音频输出流
     */
    RCRTCMicOutputStream getDefaultAudioStream();

    /**
     * 发布默认的音频和视频资源
     *
     * @param callback 发布结果回调
     */
    void publishDefaultStreams(IRCRTCResultCallback callback);

    /**
     * 发布音视频资源
     *
     * @param stream 本地流
     * @param callback 发布结果回调
     */
    void publishStream(RCRTCOutputStream stream, IRCRTCResultCallback callback);

    /**
     * 发布本地媒体资源
     *
     * @param streams  媒体资源列表
     * @param callback 发布结果回调
     */
    void publishStreams(List<? extends RCRTCOutputStream> streams, IRCRTCResultCallback callback);

    /**
     * 推送默认的音视频流到直播
     *
     * @param callback 结果回调
     */
    void publishDefaultLiveStreams(IRCRTCResultDataCallback<RCRTCLiveInfo> callback);

    /**
     * 推送指定音频或视频流到直播
     *
     * @param outputStream 发布的媒体资源
     * @param callback     结果回调
     */
    void publishLiveStream(RCRTCOutputStream outputStream, IRCRTCResultDataCallback<RCRTCLiveInfo> callback);

    /**
     * 取消发布默认的音频和视频资源
     *
     * @param callback 发布结果回调
     */
    void unpublishDefaultStreams(IRCRTCResultCallback callback);

    /**
     * 取消发布音视频资源
     *
     * @param outputStream 本地流
     * @param callback 发布结果回调
     */
    void unpublishStream(RCRTCOutputStream outputStream, IRCRTCResultCallback callback);

    /**
     * 取消发布本地媒体资源
     *
     * @param streams  媒体资源列表
     * @param callback 发布结果回调
     */
    void unpublishStreams(List<RCRTCOutputStream> streams, IRCRTCResultCallback callback);

    /**
     * 订阅对方输入流
     *
     * @param stream   对方输入流
     * @param callback 订阅资源回调
     */
    void subscribeStream(RCRTCInputStream stream, IRCRTCResultCallback callback);

    /**
     * 订阅指定输入流
     *
     * @param streams  输入流类表
     * @param callback 订阅结果回调
     */
    void subscribeStreams(List<? extends RCRTCInputStream> streams, IRCRTCResultCallback callback);

    /**
     * 取消订阅指定输入流
     *
     * @param inputStream 输入流
     * @param callback    回调结果
     */
    void unsubscribeStream(RCRTCInputStream inputStream, IRCRTCResultCallback callback);

    /**
     * 取消订阅指定输入流
     *
     * @param inputStreams 输入流
     * @param callback     回调结果
     */
    void unsubscribeStreams(List<? extends RCRTCInputStream> inputStreams, IRCRTCResultCallback callback);

    /**
     * 获取本地用户的输出流
     *
     * @return 输出流列表
     */
    List<RCRTCOutputStream> getStreams();
}
