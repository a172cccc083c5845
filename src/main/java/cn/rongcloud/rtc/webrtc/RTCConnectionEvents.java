/*
 * Receives peer connection callbacks and forwards them to the engine singleton and the status
 * report manager. An ICE disconnection posts a reconnect event. An added remote track is resolved
 * to a user id and a resource id from its stream id, announced to the engine, reported to the
 * subscribe statistics and registered for status reports. A removed track drops its report by
 * track id. The report manager must be set before any track callback arrives, since both track
 * handlers use it without a null check.
 */
package cn.rongcloud.rtc.webrtc;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.report.RTCStatusReportManager;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.core.IceCandidate;
import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.RtpReceiver;
import cn.rongcloud.rtc.engine.RCEvent;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.utils.ReportUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Peer connection callbacks. Only disconnection and added or removed tracks do any work here.
 */
public class RTCConnectionEvents {
    private RTCStatusReportManager mStatusReportManager;

    public void setStatusReportManager(RTCStatusReportManager statusReportManager) {
        this.mStatusReportManager = statusReportManager;
    }


    public void onIceConnected() {
    }

    // Issued when a connection between peers is disconnected.
    public void onIceDisconnected() {
        RTCEngineImpl.getInstance().sendMessage(RCEvent.EVENT_RECONNECT);
    }


    public void onIceCandidate(final IceCandidate candidate) {
    }

    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
    }


    public void onRTCConnectionError(final String description) {
    }


    public void onRemoveStream(final MediaStream stream) {
    }


    // A remote track that left the connection leaves the status reports.
    public void onRemoveTrack(RtpReceiver receiver) {
        // Reports are removed by track id, the same id passed as the last argument to addReport.
        mStatusReportManager.removeReport(receiver.track().id());
    }

    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {

        String streamId = "";
        MediaStream mediaStream = null;
        // Only the first stream is used; with no streams the ids stay empty and the statistics map
        // stays empty.
        if (null != mediaStreams && mediaStreams.length >= 1) {
            mediaStream = mediaStreams[0];
            streamId = mediaStream.getId();
        }
        MediaStreamTrack track = receiver.track();
        String trackId = track.id();
        String userId = "", resourceId = "";

        ReportUtil.libStatus(ReportUtil.TAG.ONADDTRACK, "media|trackId|streamId",
                track.kind(), trackId, streamId);

        // streamId 以最后一个 '_' 拆分为用户 id 与资源 id
        if (!TextUtils.isEmpty(streamId)) {
            // Stream ids registered in the engine's version2UserIDs map are taken whole as the
            // user id, with an empty resource id.
            if (!RTCEngineImpl.getInstance().version2UserIDs.containsKey(streamId)) {
                // Otherwise the id splits at its last underscore: u_a_cam gives user u_a and
                // resource cam, u_ gives user u with an empty resource, and an id with no
                // underscore or only a leading one, such as _x, becomes the user id whole.
                int lastUnder = streamId.lastIndexOf('_');
                if (lastUnder > 0
                        && lastUnder < streamId.length()) {
                    userId = streamId.substring(0, lastUnder);
                    resourceId = "";
                    if (lastUnder < (streamId.length() - 1)) {
                        resourceId = streamId.substring(lastUnder + 1, streamId.length());
                    }
                } else {
                    userId = streamId;
                }
            } else {
                userId = streamId;
            }
        }

        RCRTCMediaType mediaType;
        // Any kind other than the audio description is treated as video.
        if (RCRTCMediaType.AUDIO.getDescription().equals(track.kind())) {
            mediaType = RCRTCMediaType.AUDIO;
        } else {
            mediaType = RCRTCMediaType.VIDEO;
        }

        Map<MediaStream, MediaStreamTrack> mediaStreamMap = new HashMap<>();
        if (mediaStream != null) {
            mediaStreamMap.put(mediaStream, track);
        }
        // When the track came without a stream, the engine receives an empty user id and an empty
        // resource id.
        RTCEngineImpl.getInstance().sendMessage(RCEvent.EVENT_CONNECTION_ADD_TRACK, userId, resourceId, mediaType, track);
        RongRtcStatMagr.instance.reportSubscribe(mediaStreamMap);
        mStatusReportManager.addReport(userId, streamId, trackId);
    }
}
