package cn.rongcloud.rtc.webrtc;

import android.util.Pair;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import java.util.List;

import org.json.JSONObject;

/**
 * Contract for one peer connection: set it up, bind local tracks, publish and subscribe resources,
 * then close and release.
 */
public interface IWebRTCCore {

    void initPeerConnection(String tag, int mSDPSemanticsType, RTCConnectionEvents events);

    void closePeerConnection();

    /**
     * 绑定资源，可以是音频、视频
     *
     * @param resource
     */
    void bindingTrack(IStreamResource resource);

    /**
     * 将已绑定好的资源加入到 PeerConnection
     *
     * @param tag
     * @param remoteUserId
     * @param audioResource
     * @param videoResource
     * @param callback
     */
    void subscribeStreams(String tag, String remoteUserId,
                          RCRTCRoomType rcrtcRoomType,
                          List<? extends IStreamResource> audioResource,
                          List<? extends IStreamResource> videoResource,
                          IRCRTCResultCallback callback);

    /**
     * Unlike subscribeStreams, removal also takes a separate list of screen resources.
     */
    void unsubscribeStreams(String tag, String remoteUserId,
                            RCRTCRoomType rcrtcRoomType,
                            List<? extends IStreamResource> audioResource,
                            List<? extends IStreamResource> videoResource,
                            List<? extends IStreamResource> screenResource,
                            IRCRTCResultCallback callback);

    /**
     * On success the callback gets the affected media resources paired with a JSON object.
     */
    void exchangeRemoteSDP(boolean isPublish,
                           String tag,
                           String remoteUserId,
                           RCRTCRoomType rcrtcRoomType,
                           List<? extends IStreamResource> audioResource,
                           List<? extends IStreamResource> videoResource,
                           IRCRTCResultDataCallback<Pair<List<MediaResourceInfo>, JSONObject>> callback);

    /**
     * On success the callback pairs the published media resources with the live info.
     */
    void publishStream(String tag,
                       String extra,
                       RCRTCRoomType rcrtcRoomType,
                       List<? extends IStreamResource> audioResource,
                       List<? extends IStreamResource> videoResource,
                       List<? extends IStreamResource> screenResource,
                       IRCRTCResultDataCallback<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>> callback);

    void subscribeLiveStream(String tag, RCRTCAVStreamType streamType, IRCRTCResultCallback callback);

    void unpublishedStreams(String tag,
                            String extra,
                            RCRTCRoomType rcrtcRoomType,
                            List<? extends IStreamResource> audioResource,
                            List<? extends IStreamResource> videoResource,
                            List<? extends IStreamResource> screenResource,
                            IRCRTCResultDataCallback<List<MediaResourceInfo>> callback);

    /**
     * oriList accepts a list of any IStreamResource subtype, but finalList must be exactly
     * List<IStreamResource>, so a List<ILocalVideoStreamResource> cannot be passed there.
     */
    void exchangeVideoSize(String tag,
                           String extra,
                           RCRTCRoomType rcrtcRoomType,
                           List<? extends IStreamResource> oriList,
                           List<IStreamResource> finalList,
                           IRCRTCResultCallback callback);

    void setRTCStatusReportListener(IRCRTCStatusReportListener listener);

    /**
     * The callback has the same type as publishStream's. pubList and subList differ in the same
     * way as the two lists of exchangeVideoSize.
     */
    void reconnectConnection(String tag,
                             String extra,
                             RCRTCRoomType rcrtcRoomType,
                             boolean isPublish,
                             List<? extends IStreamResource> pubList,
                             List<IStreamResource> subList,
                             IRCRTCResultDataCallback<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>> callback);

    void release();

}
