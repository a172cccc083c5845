/*
 * Collects the settings for a live mix (layout mode, output size and per-video regions) and turns
 * them into the JSON posted to the live's config URL. Until set, the mode is ADAPTIVE, width and
 * height are 0 and the region list is empty. Regions pile up in call order and are written
 * whatever mode is chosen.
 */
package cn.rongcloud.rtc.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 直播合流配置：合流布局模式、输出视频大小，以及自定义布局时每路视频的位置
 */
public class RCRTCMixConfig {

    /**
     * 合流布局模式
     */
    public enum MixLayoutMode {
        /**
         * 自定义布局：每路视频放在 addCustomRegion 给出的位置
         */
        CUSTOM(1),
        /**
         * 悬浮布局：第一路铺满，其余悬浮其上
         */
        SUSPENSION(2),
        /**
         * 自适应布局：各路视频平分画面
         */
        ADAPTIVE(3);

        /**
         * The number written as "mode" by toJsonObject: 1, 2 or 3.
         */
        private int value;

        MixLayoutMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private MixLayoutMode layoutMode = MixLayoutMode.ADAPTIVE;
    private int width;
    private int height;
    /**
     * Each region is built as JSON when it is added, so toJsonObject only copies them; the list is
     * never cleared, and adding the same user and tag twice gives two regions.
     */
    private List<JSONObject> customRegions = new ArrayList<>();

    /**
     * 设置布局模式，默认 ADAPTIVE
     */
    public void setLayoutMode(MixLayoutMode layoutMode) {
        this.layoutMode = layoutMode;
    }

    /**
     * 设置合流输出视频的宽高 (像素)
     */
    public void setVideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * 自定义布局时，设置一路视频在合流画面中的位置和大小 (像素)
     *
     * @param userId 发布该视频的用户
     * @param tag    该视频流的标识
     */
    public void addCustomRegion(String userId, String tag, int x, int y, int width, int height) {
        JSONObject region = new JSONObject();
        try {
            // For example, user "alice" with tag "main" gives msid "alice_main", matching the
            // userId_tag stream ids.
            region.put("msid", userId + "_" + tag);
            region.put("x", x);
            region.put("y", y);
            region.put("width", width);
            region.put("height", height);
        } catch (JSONException e) {
            // put only throws for non-finite numbers, which ints never are.
        }
        customRegions.add(region);
    }

    /**
     * The form posted to the live's config URL: {"mode":..,"width":..,"height":..,"regions":[..]}.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("mode", layoutMode.getValue());
        json.put("width", width);
        json.put("height", height);
        // A new array is built on each call, so repeated calls return separate objects with the
        // same content.
        JSONArray regions = new JSONArray();
        for (JSONObject region : customRegions) {
            regions.put(region);
        }
        json.put("regions", regions);
        return json;
    }
}
