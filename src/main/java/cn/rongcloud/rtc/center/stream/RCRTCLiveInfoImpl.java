package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.RCRTCMixConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.engine.RCEvent;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.FinLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The live info a live-room publish returns. Its config (push URLs and mix layout) lives on the
 * media server at configUrl: each change posts the whole config there through the engine (5020 ->
 * SignalManager.setMCUConfig) and, once the server accepted it, is kept in the live's first live
 * info, which every later live info of the same live (one for each publish) reads and changes.
 */
public class RCRTCLiveInfoImpl implements RCRTCLiveInfo {
    private static final String TAG = "RCRTCLiveInfoImpl";
    private static final int RESPONSE_OK = 10000;

    private final String roomId;
    private final String liveUrl;
    private final String userId;
    private final String configUrl;
    private final RCRTCLiveInfoImpl live;

    private final Object lock = new Object();
    private List<String> publishStreamUrls = new ArrayList<>();
    private RCRTCMixConfig mixConfig;

    public RCRTCLiveInfoImpl(String roomId, String liveUrl, String userId, String configUrl, RCRTCLiveInfoImpl previous) {
        this.live = previous == null ? this : previous.live;
        this.roomId = roomId;
        this.liveUrl = liveUrl;
        this.userId = userId;
        this.configUrl = configUrl;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getRoomId() {
        return roomId;
    }

    @Override
    public String getLiveUrl() {
        return liveUrl;
    }

    /**
     * A URL already in the list is not added twice; the config is posted all the same.
     */
    @Override
    public void addPublishStreamUrl(final String streamUrl, final IRCRTCResultDataCallback<String[]> dataCallback) {
        changeUrls(streamUrl, true, dataCallback);
    }

    @Override
    public void removePublishStreamUrl(final String streamUrl, final IRCRTCResultDataCallback<String[]> dataCallback) {
        changeUrls(streamUrl, false, dataCallback);
    }

    @Override
    public void setMixConfig(final RCRTCMixConfig mixConfig, final IRCRTCResultCallback callBack) {
        final List<String> urls;
        synchronized (live.lock) {
            urls = new ArrayList<>(live.publishStreamUrls);
        }
        postConfig(urls, mixConfig, new IRCRTCResultDataCallback<String>() {
            @Override
            public void onSuccess(String data) {
                synchronized (live.lock) {
                    live.mixConfig = mixConfig;
                }
                if (callBack != null) {
                    callBack.onSuccess();
                }
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                if (callBack != null) {
                    callBack.onFailed(errorCode);
                }
            }
        });
    }

    /**
     * Posts the list in force with streamUrl added or removed; on success the posted list becomes
     * the one in force and the callback gets it.
     */
    private void changeUrls(String streamUrl, boolean add, final IRCRTCResultDataCallback<String[]> dataCallback) {
        final List<String> urls;
        final RCRTCMixConfig config;
        synchronized (live.lock) {
            urls = new ArrayList<>(live.publishStreamUrls);
            config = live.mixConfig;
        }
        if (!add) {
            urls.remove(streamUrl);
        } else if (!urls.contains(streamUrl)) {
            urls.add(streamUrl);
        }
        postConfig(urls, config, new IRCRTCResultDataCallback<String>() {
            @Override
            public void onSuccess(String data) {
                synchronized (live.lock) {
                    live.publishStreamUrls = urls;
                }
                if (dataCallback != null) {
                    dataCallback.onSuccess(urls.toArray(new String[0]));
                }
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                if (dataCallback != null) {
                    dataCallback.onFailed(errorCode);
                }
            }
        });
    }

    /**
     * Body: {"pushUrls":[...],"mixConfig":{...}} (mixConfig only once one is set). The server
     * answers with its resultCode; anything but 10000 fails the change.
     */
    private void postConfig(List<String> urls, RCRTCMixConfig config,
                            final IRCRTCResultDataCallback<String> callback) {
        String body;
        try {
            JSONObject json = new JSONObject();
            JSONArray pushUrls = new JSONArray();
            for (String url : urls) {
                pushUrls.put(url);
            }
            json.put("pushUrls", pushUrls);
            if (config != null) {
                json.put("mixConfig", config.toJsonObject());
            }
            body = json.toString();
        } catch (JSONException e) {
            FinLog.e(TAG, "postConfig: " + e.getMessage());
            callback.onFailed(RTCErrorCode.JsonParseError);
            return;
        }
        FinLog.d(TAG, "postConfig: " + body);
        RTCEngineImpl.getInstance().sendMessage(RCEvent.EVENT_SET_MCU_CONFIG, configUrl, body,
                new IRCRTCResultDataCallback<String>() {
                    @Override
                    public void onSuccess(String response) {
                        int code;
                        try {
                            code = Integer.parseInt(new JSONObject(response).getString("resultCode"));
                        } catch (Exception e) {
                            FinLog.e(TAG, "postConfig response: " + response);
                            callback.onFailed(RTCErrorCode.JsonParseError);
                            return;
                        }
                        if (code == RESPONSE_OK) {
                            callback.onSuccess(response);
                        } else {
                            callback.onFailed(RTCErrorCode.valueOf(code));
                        }
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        callback.onFailed(errorCode);
                    }
                });
    }
}
