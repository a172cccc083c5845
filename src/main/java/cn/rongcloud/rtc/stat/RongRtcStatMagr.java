/*
 * Room statistics kept by one shared instance. setRoomId and setRTCConnectionHolder set the
 * context that every log line carries, the report methods add to or remove from the published set
 * and the subscribed map, and release clears all four fields. Every public method is synchronized
 * on the instance, so reports from different threads change the collections and log their totals
 * one at a time.
 */
package cn.rongcloud.rtc.stat;

import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.webrtc.IStreamResource;
import cn.rongcloud.rtc.webrtc.RTCConnectionHolder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Statistics of the current room: the streams published and the tracks subscribed, kept from the
 * reports of the publish and subscribe paths. Each report is logged with the totals after it.
 * release() forgets the room.
 */
public class RongRtcStatMagr {
    private static final String TAG = "RongRtcStatMagr";

    public static RongRtcStatMagr instance = new RongRtcStatMagr();

    private String mRoomId;
    private RTCConnectionHolder mConnectionHolder;
    /**
     * Published streams as "streamId:media".
     */
    private final Set<String> mPublished = new LinkedHashSet<>();
    /**
     * Subscribed tracks: stream id by track id.
     */
    private final Map<String, String> mSubscribed = new LinkedHashMap<>();

    private RongRtcStatMagr() {
    }

    public synchronized void setRoomId(String roomId) {
        mRoomId = roomId;
    }

    public synchronized void setRTCConnectionHolder(RTCConnectionHolder connectionHolder) {
        mConnectionHolder = connectionHolder;
    }

    /**
     * publish true: the streams were published; false: they were unpublished.
     */
    public synchronized void reportPublish(boolean publish, List<? extends IStreamResource> resources) {
        List<String> names = new ArrayList<>();
        if (resources != null) {
            for (IStreamResource resource : resources) {
                // The name is also the set key, so unpublishing drops a stream only when both its
                // id and its media description match the publish. A resource with no media type
                // becomes e.g. "s1:null", and publishing the same stream twice counts once.
                String name = resource.getStreamId() + ":"
                        + (resource.getMediaType() == null ? null : resource.getMediaType().getDescription());
                names.add(name);
                if (publish) {
                    mPublished.add(name);
                } else {
                    mPublished.remove(name);
                }
            }
        }
        FinLog.i(TAG, (publish ? "publish" : "unpublish") + " roomId=" + mRoomId + ", streams=" + names
                + ", published=" + mPublished.size() + ", connection=" + connectionState());
    }

    public synchronized void reportSubscribe(Map<MediaStream, MediaStreamTrack> mediaStreamMap) {
        List<String> names = new ArrayList<>();
        if (mediaStreamMap != null) {
            for (Map.Entry<MediaStream, MediaStreamTrack> entry : mediaStreamMap.entrySet()) {
                String streamId = entry.getKey().getId();
                String trackId = entry.getValue().id();
                // Keyed by track id, so a track reported again replaces its stream id instead of
                // counting twice. Each track of a stream gets its own entry, which is why
                // unsubscribing removes by value in a loop.
                mSubscribed.put(trackId, streamId);
                names.add(streamId + ":" + entry.getValue().kind());
            }
        }
        FinLog.i(TAG, "subscribe roomId=" + mRoomId + ", tracks=" + names
                + ", subscribed=" + mSubscribed.size() + ", connection=" + connectionState());
    }

    /**
     * Drops every subscribed track of the given streams.
     */
    public synchronized void reportUnSubscribe(List<? extends IStreamResource> resources) {
        List<String> names = new ArrayList<>();
        if (resources != null) {
            for (IStreamResource resource : resources) {
                names.add(resource.getStreamId());
                // one entry per track of the stream
                while (mSubscribed.values().remove(resource.getStreamId())) {
                }
            }
        }
        FinLog.i(TAG, "unsubscribe roomId=" + mRoomId + ", streams=" + names
                + ", subscribed=" + mSubscribed.size() + ", connection=" + connectionState());
    }

    public synchronized void release() {
        FinLog.i(TAG, "release roomId=" + mRoomId + ", published=" + mPublished.size()
                + ", subscribed=" + mSubscribed.size());
        // Until setRoomId is called again, later reports log roomId=null. They still fill the
        // emptied collections.
        mRoomId = null;
        mConnectionHolder = null;
        mPublished.clear();
        mSubscribed.clear();
    }

    /**
     * Gives "none" before a holder is set or after release. Otherwise it gives the holder's
     * availability at the moment of the report, not at the moment it was set.
     */
    private String connectionState() {
        if (mConnectionHolder == null) {
            return "none";
        }
        return mConnectionHolder.isAvailable() ? "available" : "unavailable";
    }
}
