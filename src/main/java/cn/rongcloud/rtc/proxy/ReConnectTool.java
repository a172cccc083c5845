package cn.rongcloud.rtc.proxy;

import cn.rongcloud.rtc.base.DataResult;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ResourceTools;
import cn.rongcloud.rtc.utils.RongRTCUtils;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import io.rong.imlib.model.RTCStatusDate;

import java.util.List;

import org.json.JSONArray;

/**
 * The room signalling part of a reconnect (RTCPubSubManager.syncReConnected), run after the
 * renegotiation with the media server.
 */
public class ReConnectTool {
    private static final String TAG = "ReConnectTool";

    /**
     * After a rejoin ({@code isSendSetResourceSignal}), the room knows nothing of what this user
     * published: the user's "uris" data is set again from the media server's answer
     * ({@code localDescriptionList}) and a publish message tells the other members. After a plain ICE
     * restart the room is unchanged and nothing is sent. With nothing published there is nothing to
     * announce either.
     */
    public static DataResult sendSourceMessage(String roomId,
                                               boolean isSendSetResourceSignal,
                                               List<MediaResourceInfo> localDescriptionList,
                                               List<? extends IStreamResource> pubList) {
        if (!isSendSetResourceSignal || RongRTCUtils.isEmpty(pubList) || RongRTCUtils.isEmpty(localDescriptionList)) {
            FinLog.d(TAG, "sendSourceMessage: nothing to send, resend = " + isSendSetResourceSignal);
            return DataResult.create().getResult();
        }
        JSONArray uris = ResourceTools.toJsonArray(localDescriptionList);
        FinLog.i(TAG, "sendSourceMessage: republish " + uris);
        RTCStatusDate[] totalResources = {ResourceTools.getStatusDate("uris", uris.toString())};
        RTCStatusDate[] publishResources = {ResourceTools.getStatusDate("RCRTC:PublishResource",
                ResourceTools.getURIS(localDescriptionList, true, ""))};
        return SignalManager.getInstance().syncRTCSetUserResource(roomId, totalResources,
                "RCRTC:TotalContentResources", publishResources);
    }
}
