/*
 * Connects the RTC engine to the IM library's extension lifecycle. On create it initializes the
 * session manager with the context and gives the app key to the engine singleton. Login details
 * and connection status changes are passed on to that same engine. It gives the IM library the RTC
 * signalling message classes and declines command messages and incoming messages. Hardware
 * resource requests are answered from the state of the engine's default microphone or camera
 * stream.
 */
package cn.rongcloud.rtc;

import android.content.Context;

import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCMicOutputStream;
import cn.rongcloud.rtc.center.stream.RCCameraOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.proxy.message.KickMessage;
import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.RoomUserStateMessage;
import cn.rongcloud.rtc.proxy.message.TotalContentResources;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RongRTCSessionManager;

import io.rong.imlib.IMLibExtensionModule;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.HardwareResource;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.List;

public class RongRTCExtensionModule implements IMLibExtensionModule {
    private static final String TAG = "RongRTCExtensionModule";

    @Override
    public void onCreate(Context context, String appKey) {
        FinLog.d(TAG, "onCreate: ");
        // Every engine call in this class goes through RTCEngineImpl.getInstance(), so onLogin,
        // onConnectStatusChanged and onRequestHardwareResource all reach the instance that
        // receives the app key here.
        RongRTCSessionManager.getInstance().init(context);
        RTCEngineImpl.getInstance().setAppKey(appKey);
    }

    @Override
    public void onLogin(String userId, String token) {
        FinLog.d(TAG, "onLogin: ");
        RTCEngineImpl.getInstance().onIMLogin(userId, token);
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public List<Class<? extends MessageContent>> getMessageContentList() {
        // A new list is built on each call, holding the six resource, user-state, kick and
        // total-resource message classes that this module offers to the IM library.
        List<Class<? extends MessageContent>> contentList = new ArrayList<>();
        contentList.add(PublishResourceMessage.class);
        contentList.add(UnPublishResourceMessage.class);
        contentList.add(ModifyResourceMessage.class);
        contentList.add(RoomUserStateMessage.class);
        contentList.add(KickMessage.class);
        contentList.add(TotalContentResources.class);
        return contentList;
    }

    @Override
    public List<Class<? extends MessageContent>> getCmdMessageContentList() {
        // Returns null rather than an empty list, so a caller must handle null.
        return null;
    }

    @Override
    public boolean onReceiveMessage(Message message, int left, boolean hasPackage, int offline) {
        // Returns false for every message without reading it or any of the counters.
        return false;
    }

    @Override
    public void onConnectStatusChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus) {
        FinLog.v(TAG, "onChanged() connectionStatus = " + connectionStatus);
        RTCEngineImpl.getInstance().onIMConnectChanged(connectionStatus);
    }

    @Override
    public void onLogout() {

    }

    @Override
    public boolean onRequestHardwareResource(HardwareResource.ResourceType resourceType) {
        // The result is true only for AUDIO with a default mic stream that is recording, or VIDEO
        // with a default camera stream that is capturing; any other type, or a null stream, falls
        // through to false, e.g. VIDEO before any default video stream exists gives false.
        if (resourceType == HardwareResource.ResourceType.AUDIO) {
            RCRTCMicOutputStream outputStream = RTCEngineImpl.getInstance().getDefaultAudioStream();
            if (outputStream != null) {
                // The stream is cast to its implementation class to read its live recording state.
                return ((RCMicOutputStreamImpl)outputStream).isRecording();
            }
        } else if (resourceType == HardwareResource.ResourceType.VIDEO) {
            RCRTCCameraOutputStream outputStream = RTCEngineImpl.getInstance().getDefaultVideoStream();
            if (outputStream != null) {
                return ((RCCameraOutputStreamImpl)outputStream).isCapturing();
            }
        }
        return false;
    }
}
