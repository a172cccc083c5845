package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ResourceTools;

import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * 发布资源消息: the resources a member has just published.
 * {"uris": [MediaResourceInfo JSON...], "ignore": bool} (ResourceTools.getURIS builds it).
 */
public class PublishResourceMessage extends MessageContent {
    public static final String OBJECT_NAME = "RCRTC:PublishResource";
    private static final String TAG = "PublishResourceMessage";
    private static final String KEY_IGNORE = "ignore";

    private List<MediaResourceInfo> publishResource;
    private boolean ignore;

    /**
     * Content that cannot be read leaves the resource list null.
     */
    public PublishResourceMessage(byte[] data) {
        try {
            JSONObject json = TotalContentResources.toJson(data);
            ignore = json.optBoolean(KEY_IGNORE);
            publishResource = TotalContentResources.readUris(json);
        } catch (JSONException e) {
            FinLog.e(TAG, "decode failed: " + e.getMessage());
        }
    }

    /**
     * True when the sender's total resources (TotalContentResources) carry the same change.
     */
    public boolean isIgnore() {
        return ignore;
    }

    public List<MediaResourceInfo> getPublishResource() {
        return publishResource;
    }

    @Override
    public byte[] encode() {
        return ResourceTools.getURIS(publishResource, ignore, null).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return new String(encode(), StandardCharsets.UTF_8);
    }
}
