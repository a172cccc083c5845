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
 * 资源变更消息: the resources whose state (mute, video off) a member has changed.
 * {"uris": [MediaResourceInfo JSON...], "ignore": bool} (ResourceTools.getURIS builds it).
 */
public class ModifyResourceMessage extends MessageContent {
    public static final String OBJECT_NAME = "RCRTC:ModifyResource";
    private static final String TAG = "ModifyResourceMessage";
    private static final String KEY_IGNORE = "ignore";

    private List<MediaResourceInfo> modifyResource;
    private boolean ignore;

    /**
     * Content that cannot be read leaves the resource list null.
     */
    public ModifyResourceMessage(byte[] data) {
        try {
            JSONObject json = TotalContentResources.toJson(data);
            ignore = json.optBoolean(KEY_IGNORE);
            modifyResource = TotalContentResources.readUris(json);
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

    public List<MediaResourceInfo> getModifyResource() {
        return modifyResource;
    }

    @Override
    public byte[] encode() {
        return ResourceTools.getURIS(modifyResource, ignore, null).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return new String(encode(), StandardCharsets.UTF_8);
    }
}
