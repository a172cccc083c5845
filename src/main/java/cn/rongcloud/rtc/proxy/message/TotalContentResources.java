package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ResourceTools;

import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * All the resources a member has published, sent by the room service when the member's resources
 * change: {"uris": [MediaResourceInfo JSON...]} ("uris" may also hold that array as a string, as
 * the member's "uris" data does).
 */
public class TotalContentResources extends MessageContent {
    public static final String OBJECT_NAME = "RCRTC:TotalContentResources";
    private static final String TAG = "TotalContentResources";
    static final String KEY_URIS = "uris";

    private List<MediaResourceInfo> mediaResourceInfo = new ArrayList<>();

    public TotalContentResources(byte[] data) {
        try {
            mediaResourceInfo = readUris(toJson(data));
        } catch (JSONException e) {
            FinLog.e(TAG, "decode failed: " + e.getMessage());
        }
    }

    public List<MediaResourceInfo> getMediaResourceInfo() {
        return mediaResourceInfo;
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_URIS, ResourceTools.toJsonArray(mediaResourceInfo));
        } catch (JSONException e) {
            FinLog.e(TAG, "encode failed: " + e.getMessage());
        }
        return toBytes(json);
    }

    @Override
    public String toString() {
        return new String(encode(), StandardCharsets.UTF_8);
    }

    /*=========== the JSON of the resource messages, shared by the messages of this package ===========*/

    static JSONObject toJson(byte[] data) throws JSONException {
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }

    static byte[] toBytes(JSONObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The resources under "uris"; malformed entries are skipped.
     */
    static List<MediaResourceInfo> readUris(JSONObject json) throws JSONException {
        return ResourceTools.fromJsonArray(json.getString(KEY_URIS));
    }
}
