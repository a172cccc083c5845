package cn.rongcloud.rtc.proxy.message.messagebeans;

import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One published track as the media server, the room's "uris" user data and the resource messages
 * describe it, in one JSON form:
 * {"msid": "&lt;userId&gt;_&lt;tag&gt;", "tag": ..., "mediaType": 0|1, "uri": ..., "state": ...}
 * (mediaType is the RCRTCMediaType value, state the RCRTCResourceState value).
 */
public class MediaResourceInfo {
    private static final String TAG = "MediaResourceInfo";

    private static final String KEY_MSID = "msid";
    private static final String KEY_TAG = "tag";
    private static final String KEY_MEDIA_TYPE = "mediaType";
    private static final String KEY_URI = "uri";
    private static final String KEY_STATE = "state";

    private String streamId;
    private String tag;
    private RCRTCMediaType type;
    private String uri;
    private RCRTCResourceState state;

    /**
     * Takes the resource's current values, its URI included (null for a stream not yet published).
     */
    public MediaResourceInfo(IStreamResource stream) {
        this.streamId = stream.getStreamId();
        this.tag = stream.getTag();
        this.type = stream.getMediaType();
        this.uri = stream.getUri();
        this.state = stream.getResourceState();
    }

    /**
     * Reads one entry of the JSON form. An entry without "msid" gets the stream id of userId and
     * its tag; one without "uri" (a stream that had none) gets "".
     */
    public MediaResourceInfo(JSONObject jsonObject, String userId) throws JSONException {
        this.tag = jsonObject.getString(KEY_TAG);
        this.type = RCRTCMediaType.getMediaType(jsonObject.getInt(KEY_MEDIA_TYPE));
        this.uri = jsonObject.optString(KEY_URI);
        this.streamId = jsonObject.has(KEY_MSID) ? jsonObject.getString(KEY_MSID) : RCStreamImpl.makeStreamId(userId, tag);
        this.state = parseState(jsonObject.getInt(KEY_STATE));
    }

    private static RCRTCResourceState parseState(int value) {
        for (RCRTCResourceState s : RCRTCResourceState.values()) {
            if (s.getValue() == value) {
                return s;
            }
        }
        return RCRTCResourceState.NORMAL;
    }

    public RCRTCMediaType getType() {
        return type;
    }

    public String getTag() {
        return tag;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getUri() {
        return uri;
    }

    public RCRTCResourceState getRCRTCResourceState() {
        return state;
    }

    public void setRCRTCResourceState(RCRTCResourceState state) {
        this.state = state;
    }

    /**
     * A new object on each call; a null URI is left out.
     */
    public JSONObject getJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_MSID, streamId);
            jsonObject.put(KEY_TAG, tag);
            jsonObject.put(KEY_MEDIA_TYPE, type.getValue());
            jsonObject.put(KEY_URI, uri);
            jsonObject.put(KEY_STATE, state.getValue());
        } catch (JSONException e) {
            FinLog.e(TAG, "getJsonObject: " + e.getMessage());
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return getJsonObject().toString();
    }
}
