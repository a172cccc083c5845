/*
 * Declares the operations a WebRTC core offers: a peer connection is set up for a user with a
 * stream cap and an event sink, stream resources get media tracks bound, and then publishing,
 * subscribing, SDP exchange, video-size updates and reconnection run against it. Every stream
 * operation except subscribeLiveStream takes the room id, session id, room type and the current
 * publish and subscribe lists, and all of them report back through a result callback.
 * closePeerConnection and release end the lifecycle.
 */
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

public interface IWebRTCCore {

    /**
     * events is the sink type whose handlers react to ICE disconnection and to remote tracks being
     * added or removed.
     */
    void initPeerConnection(String userId, int maxStreamCount, RTCConnectionEvents events);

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
     * @param roomId
     * @param sessionId
     * @param pubList
     * @param subList
     * @param callback
     */
    void subscribeStreams(String roomId, String sessionId,
                          RCRTCRoomType rcrtcRoomType,
                          List<? extends IStreamResource> pubList,
                          List<? extends IStreamResource> subList,
                          IRCRTCResultCallback callback);

    /**
     * Unlike subscribeStreams, removal also takes a separate list of the streams to unsubscribe.
     */
    void unsubscribeStreams(String roomId, String sessionId,
                            RCRTCRoomType rcrtcRoomType,
                            List<? extends IStreamResource> pubList,
                            List<? extends IStreamResource> subList,
                            List<? extends IStreamResource> unsubList,
                            IRCRTCResultCallback callback);

    /**
     * Renegotiates SDP for the given publish and subscribe lists; iceRestart asks for a new ICE
     * session, and on success the callback gets the media resource infos paired with a JSON
     * object.
     */
    void exchangeRemoteSDP(boolean iceRestart,
                           String roomId,
                           String sessionId,
                           RCRTCRoomType rcrtcRoomType,
                           List<? extends IStreamResource> pubList,
                           List<? extends IStreamResource> subList,
                           IRCRTCResultDataCallback<Pair<List<MediaResourceInfo>, JSONObject>> callback);

    /**
     * newPubList is passed apart from pubList, so the newly published resources can be told apart
     * from the whole published set; the callback receives the resource infos together with an
     * RCRTCLiveInfo.
     */
    void publishStream(String roomId,
                       String sessionId,
                       RCRTCRoomType rcrtcRoomType,
                       List<? extends IStreamResource> pubList,
                       List<? extends IStreamResource> newPubList,
                       List<? extends IStreamResource> subList,
                       IRCRTCResultDataCallback<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>> callback);

    /**
     * The only stream operation addressed by a live URL and a stream type instead of a room, a
     * session and resource lists.
     */
    void subscribeLiveStream(String liveUrl, RCRTCAVStreamType streamType, IRCRTCResultCallback callback);

    /**
     * The resources to remove travel in unPubList beside the current lists, and unlike
     * publishStream the result holds only the resource info list, with no live info.
     */
    void unpublishedStreams(String roomId,
                            String sessionId,
                            RCRTCRoomType rcrtcRoomType,
                            List<? extends IStreamResource> pubList,
                            List<? extends IStreamResource> subList,
                            List<? extends IStreamResource> unPubList,
                            IRCRTCResultDataCallback<List<MediaResourceInfo>> callback);

    /**
     * pubList accepts a list of any IStreamResource subtype, but subList must be exactly
     * List<IStreamResource>, so a List<ILocalVideoStreamResource> cannot be passed there.
     */
    void exchangeVideoSize(String roomId,
                           String sessionId,
                           RCRTCRoomType rcrtcRoomType,
                           List<? extends IStreamResource> pubList,
                           List<IStreamResource> subList,
                           IRCRTCResultCallback callback);

    void setRTCStatusReportListener(IRCRTCStatusReportListener listener);

    /**
     * subList has the same exact-type limit as in exchangeVideoSize, and the callback yields the
     * same pair as publishStream.
     */
    void reconnectConnection(String roomId,
                             String sessionId,
                             RCRTCRoomType rcrtcRoomType,
                             boolean isSendSetResourceSignal,
                             List<? extends IStreamResource> pubList,
                             List<IStreamResource> subList,
                             IRCRTCResultDataCallback<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>> callback);

    void release();

}
