package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.utils.FinLog;

import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * 踢出房间消息: the server has removed the receiving user from the room. Its JSON content is kept
 * as received; the SDK reads nothing from it.
 */
public class KickMessage extends MessageContent {
    public static final String OBJECT_NAME = "RCRTC:Kick";
    private static final String TAG = "KickMessage";

    private JSONObject content = new JSONObject();

    public KickMessage(byte[] data) {
        try {
            content = TotalContentResources.toJson(data);
        } catch (JSONException e) {
            FinLog.e(TAG, "decode failed: " + e.getMessage());
        }
    }

    @Override
    public byte[] encode() {
        return TotalContentResources.toBytes(content);
    }

    @Override
    public String toString() {
        return new String(encode(), StandardCharsets.UTF_8);
    }
}
