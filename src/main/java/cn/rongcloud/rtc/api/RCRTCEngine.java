package cn.rongcloud.rtc.api;

import android.content.Context;

import cn.rongcloud.rtc.api.callback.IRCRTCAudioDataListener;
import cn.rongcloud.rtc.api.callback.IRCRTCEngineEventListener;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCFileVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCMicOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.engine.RTCEngineImpl;

/**
 * 融云 RTC 音视频引擎
 */
public abstract class RCRTCEngine {

    /**
     * 获取 RCRTCEngine 实例
     *
     * @return RCRTCEngine 实例对象
     */
    public static RCRTCEngine getInstance() {
        // Always returns what RTCEngineImpl.getInstance() returns. RongRTCExtensionModule calls
        // that same method to pass in the app key, the IM login and connection status changes, and
        // to read the default mic and camera streams. Those IM callbacks can reach the engine
        // whether or not init has been called here.
        return RTCEngineImpl.getInstance();
    }

    /**
     * 引擎初始化
     *
     * @param context 安卓的App或Activity上下文
     * @param config  引擎的配置信息
     */
    public abstract void init(Context context, RCRTCConfig config);

    /**
     * 反初始化。使用完成后释放资源
     */
    public abstract void unInit();

    /**
     * 注册本地引擎事件监听器，接收引擎状态信息
     *
     * @param listener 事件监听器
     */
    public abstract void registerEventListener(IRCRTCEngineEventListener listener);

    /**
     * 注销本地引擎事件监听器，不再接收引擎状态信息
     */
    public abstract void unregisterEventListener();

    /**
     * 注册 SDK 运行情况状态上报监听器
     *
     * @param listener 状态上报监听器
     */
    public abstract void registerStatusReportListener(IRCRTCStatusReportListener listener);

    /**
     * 注销 SDK 运行情况状态上报监听器
     */
    public abstract void unregisterStatusReportListener();

    /**
     * 设置私有云配置信息
     * 注意：若要使用私有云服务，此方法必须在 {@link #init(Context, RCRTCConfig)} 前调用，否则无效
     *
     * @param url 私有云服务信息
     */
    public abstract void setMediaServerUrl(String url);

    /**
     * 加入房间
     *
     * @param roomId   房间Id
     * @param callback 结果回调
     */
    public abstract void joinRoom(String roomId, IRCRTCResultDataCallback<RCRTCRoom> callback);

    /**
     * 加入房间
     * @param roomId   房间Id
     * {@link RCRTCRoomType}
     * @param roomType 房间类型
     * @param callback 加入房间的结果回调
     */
    public abstract void joinRoom(String roomId, RCRTCRoomType roomType, IRCRTCResultDataCallback<RCRTCRoom> callback);

    /**
     * 离开房间
     * 当加入房间失败时，需调用此方法释放已申请分配的媒体资源
     * @param callback 结果回调
     */
    public abstract void leaveRoom(IRCRTCResultCallback callback);

    /**
     * 获取当前房间
     * @return 当前房间
     */
    public abstract RCRTCRoom getRoom();

    /**
     * 获取默认音频流
     * @return 默认音频流
     */
    public abstract RCRTCMicOutputStream getDefaultAudioStream();

    /**
     * 获取默认视频流
     * @return 默认视频流
     */
    public abstract RCRTCCameraOutputStream getDefaultVideoStream();

    /**
     * 创建视频流
     *
     * @param tag     视频流的标识
     * @param config  视频参数配置项 {@link RCRTCVideoStreamConfig}
     * @return 视频流对象
     */
    public abstract RCRTCVideoOutputStream createVideoStream(String tag, RCRTCVideoStreamConfig config);

    /**
     * 创建视频文件流
     * @param tag        视频流标识
     * @param repeat     播放完成后，是否循环
     * @param useHardEnc 是否使用硬件编码
     * @param uri        视频数据源文件地址
     * @param config     视频参数配置项{@link RCRTCVideoStreamConfig}
     * @return 视频文件流
     */
    public abstract RCRTCFileVideoOutputStream createFileVideoOutputStream(String tag, boolean repeat,
            boolean useHardEnc, String uri, RCRTCVideoStreamConfig config);

    /**
     *  返回EGL上下文，以便SDK内部进行GPU渲染
     * @return EGL上下文对象
     */
    public abstract EglBase.Context getEglBaseContext();

    /**
     * 是否开启扬声器
     */
    public abstract void enableSpeaker(boolean enable);

    /**
     * 订阅直播流
     *
     * @param liveUrl  直播流地址
     * @param type     直播流音视频流类型
     * @param callback 结果回调
     */
    public abstract void subscribeLiveStream(String liveUrl, RCRTCAVStreamType type, RCRTCLiveCallback callback);

    /**
     * 取消订阅直播流
     *
     * @param liveUrl  直播流地址
     * @param callback 结果回调
     */
    public abstract void unsubscribeLiveStream(String liveUrl, IRCRTCResultCallback callback);

    /**
     * 获取音频音效管理接口
     *
     * @return 音效管理接口
     */
    public abstract IAudioEffectManager getAudioEffectManager();

    /**
     * 设置远端音频数据（PCM）回调监听
     */
    public abstract void setRemoteAudioDataListener(IRCRTCAudioDataListener listener);

    /**
     * 静音或恢复全部远端音频
     */
    public abstract void muteAllRemoteAudio(boolean mute);
}
