package cn.rongcloud.rtc.live;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ResourceTools;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what a live subscribe brought: the media server's list of the live's subscribed resources
 * (MediaResourceInfo JSON) and the input streams made for the tracks received, until the live is
 * left.
 */
public class LiveSubscribeTools {
    private static final String TAG = "LiveSubscribeTools";

    private final List<RCRTCInputStream> mSubLiveStreams = new ArrayList<>();
    private final List<MediaResourceInfo> mSubscribedResources = new ArrayList<>();

    private static class SingletonHolder {
        static final LiveSubscribeTools INSTANCE = new LiveSubscribeTools();
    }

    public static LiveSubscribeTools getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The "subscribedList" of the media server's answer; it replaces the previous one. Malformed
     * entries are skipped.
     */
    public synchronized void setmSubscribedJSON(String subscribedJSON) {
        mSubscribedResources.clear();
        try {
            mSubscribedResources.addAll(ResourceTools.fromJsonArray(subscribedJSON));
        } catch (JSONException e) {
            FinLog.e(TAG, "setmSubscribedJSON: " + e.getMessage());
        }
    }

    /**
     * Keeps the stream; a subscribed resource with the same stream id and media type gives it its
     * URI and state.
     */
    public synchronized void addSubLiveStream(RCRTCInputStream stream) {
        for (MediaResourceInfo info : mSubscribedResources) {
            if (info.getType() == stream.getMediaType() && TextUtils.equals(info.getStreamId(), stream.getStreamId())) {
                ((RCInputStreamImpl) stream).setUri(info.getUri());
                ((RCInputStreamImpl) stream).setResourceState(info.getRCRTCResourceState());
                break;
            }
        }
        mSubLiveStreams.add(stream);
    }

    /**
     * Releases the kept streams and forgets them and the subscribed list.
     */
    public synchronized void release() {
        for (RCRTCInputStream stream : mSubLiveStreams) {
            ((RCStreamImpl) stream).release();
        }
        mSubLiveStreams.clear();
        mSubscribedResources.clear();
    }
}
