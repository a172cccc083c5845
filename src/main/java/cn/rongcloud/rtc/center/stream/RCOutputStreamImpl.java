package cn.rongcloud.rtc.center.stream;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.utils.FinLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A local stream of this user. It is published once it has the URI the media server gave it
 * (updateMediaInfo); unpublishing clears the URI.
 */
public abstract class RCOutputStreamImpl extends RCStreamImpl implements RCRTCOutputStream {
    private static final String TAG = "RCOutputStreamImpl";

    protected RCOutputStreamImpl(String userId, String tag, RCRTCMediaType mediaType) {
        super(userId, tag, makeStreamId(userId, tag), mediaType);
    }

    /**
     * Reads the "uris" user data (a JSON array of MediaResourceInfo) that the room still holds for
     * this user, as streams that only describe what the server lists. Null or empty data gives an
     * empty list; a malformed array gives the entries read before the fault.
     */
    public static List<RCOutputStreamImpl> parseOutputStreams(String userId, String uris) {
        List<RCOutputStreamImpl> streams = new ArrayList<>();
        if (TextUtils.isEmpty(uris)) {
            return streams;
        }
        try {
            JSONArray array = new JSONArray(uris);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                streams.add(new ListedOutputStream(userId, new MediaResourceInfo(item, userId)));
            }
        } catch (JSONException e) {
            FinLog.e(TAG, "parseOutputStreams: " + e.getMessage());
        }
        return streams;
    }

    /**
     * Takes the URI the media server assigned at publish.
     */
    public void updateMediaInfo(MediaResourceInfo resourceInfo) {
        mUri = resourceInfo.getUri();
    }

    /**
     * Called once the stream is published. Nothing to do by default: a track sends as soon as it
     * is on the connection.
     */
    public void start() {
    }

    /**
     * Called when the stream is unpublished, before its URI is cleared or it is released.
     */
    public void stop() {
    }

    /**
     * The room is gone: the stream is no longer published but stays usable for the next room.
     */
    public void resetStream() {
        stop();
        mUri = null;
    }

    protected boolean isPublished() {
        return !TextUtils.isEmpty(mUri);
    }

    /**
     * A stream the room lists for this user from an earlier session, known only by its resource
     * entry.
     */
    private static class ListedOutputStream extends RCOutputStreamImpl {
        ListedOutputStream(String userId, MediaResourceInfo info) {
            super(userId, info.getTag(), info.getType());
            mStreamId = info.getStreamId();
            mUri = info.getUri();
            mResourceState = info.getRCRTCResourceState();
        }
    }
}
