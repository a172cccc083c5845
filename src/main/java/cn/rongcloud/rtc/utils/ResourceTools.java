package cn.rongcloud.rtc.utils;

import android.text.TextUtils;

import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import io.rong.imlib.model.RTCStatusDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the user data and the resource messages that go to the room when the local user's
 * published resources change, and reads the resource lists that come back.
 */
public class ResourceTools {
    private static final String TAG = "ResourceTools";

    /**
     * One status entry: the user data "uris" or a message (key = the message's object name, value =
     * the message's content as getURIS builds it).
     */
    public static RTCStatusDate getStatusDate(String key, String value) {
        return new RTCStatusDate(key, value);
    }

    /**
     * The content of a resource message (publish, unpublish, modify):
     * {"uris": [MediaResourceInfo JSON...], "ignore": ignore, "extra": extra}, "extra" only when not
     * empty. A receiver skips a message marked ignore when the same change also reaches it as the
     * sender's total resources (RCRTC:TotalContentResources).
     */
    public static String getURIS(List<MediaResourceInfo> resources, boolean ignore, String extra) {
        JSONObject content = new JSONObject();
        try {
            content.put("uris", toJsonArray(resources));
            content.put("ignore", ignore);
            if (!TextUtils.isEmpty(extra)) {
                content.put("extra", extra);
            }
        } catch (JSONException e) {
            FinLog.e(TAG, "getURIS: " + e.getMessage());
        }
        return content.toString();
    }

    /**
     * The resources in their JSON form, as the "uris" user data and the resource messages carry
     * them; null gives an empty array.
     */
    public static JSONArray toJsonArray(List<MediaResourceInfo> resources) {
        JSONArray uris = new JSONArray();
        if (resources != null) {
            for (MediaResourceInfo info : resources) {
                uris.put(info.getJsonObject());
            }
        }
        return uris;
    }

    /**
     * The resources of a JSON array text in that form (see MediaResourceInfo); malformed entries
     * are skipped.
     */
    public static List<MediaResourceInfo> fromJsonArray(String uris) throws JSONException {
        List<MediaResourceInfo> resources = new ArrayList<>();
        JSONArray array = new JSONArray(uris);
        for (int i = 0; i < array.length(); i++) {
            try {
                resources.add(new MediaResourceInfo(array.getJSONObject(i), null));
            } catch (JSONException e) {
                FinLog.e(TAG, "skip resource " + i + ": " + e.getMessage());
            }
        }
        return resources;
    }

    /**
     * Compares the resources the media server now lists for the local user (localDescriptionList)
     * with the URIs the streams had (resources). A stream that had a URI and now has another one
     * (its URI drifted), or that the server no longer lists, must be unpublished under its old URI
     * for the other members; a drifted one is published again under the new URI.
     *
     * @return null when no stream has to be unpublished
     */
    public static RepublishInfo getUnpubJSON(List<MediaResourceInfo> localDescriptionList, List<? extends IStreamResource> resources) {
        List<MediaResourceInfo> needUnpubList = new ArrayList<>();
        List<MediaResourceInfo> repubList = new ArrayList<>();
        for (IStreamResource resource : resources) {
            // A stream without a URI was never published.
            if (TextUtils.isEmpty(resource.getUri())) {
                continue;
            }
            MediaResourceInfo current = null;
            for (MediaResourceInfo info : localDescriptionList) {
                if (info.getType() == resource.getMediaType() && TextUtils.equals(info.getTag(), resource.getTag())) {
                    current = info;
                    break;
                }
            }
            if (current == null) {
                needUnpubList.add(new MediaResourceInfo(resource));
            } else if (!TextUtils.equals(current.getUri(), resource.getUri())) {
                FinLog.i(TAG, "drift : " + resource.getUri() + " --> " + current.getUri());
                needUnpubList.add(new MediaResourceInfo(resource));
                repubList.add(current);
            }
        }
        if (needUnpubList.isEmpty()) {
            return null;
        }
        return new RepublishInfo(getURIS(needUnpubList, true, ""), repubList, needUnpubList);
    }

    /**
     * What getUnpubJSON found: the unpublish message content for the old URIs, the resources to
     * publish again and the resources to unpublish.
     */
    public static class RepublishInfo {
        private final String unpubJSON;
        private final List<MediaResourceInfo> repubList;
        private final List<MediaResourceInfo> needUnpubList;

        RepublishInfo(String unpubJSON, List<MediaResourceInfo> repubList, List<MediaResourceInfo> needUnpubList) {
            this.unpubJSON = unpubJSON;
            this.repubList = repubList;
            this.needUnpubList = needUnpubList;
        }

        public String getUnpubJSON() {
            return unpubJSON;
        }

        public List<MediaResourceInfo> getRepubList() {
            return repubList;
        }

        public List<MediaResourceInfo> getNeedUnpubList() {
            return needUnpubList;
        }
    }
}
