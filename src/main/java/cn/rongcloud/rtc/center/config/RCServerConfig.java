package cn.rongcloud.rtc.center.config;

import android.text.TextUtils;

import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RongRTCSessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The RTC config the server sends on IM login: a JSON object whose audio entries the getters read,
 * e.g. {"audioBitRate":32,"agcCompression":9,"agcTargetdbov":-3,"highPass":true,
 * "noiseSuppression":0,"noiseSuppressionLevel":1,"echoCancel":2,"echoCancelFilterEnable":false,
 * "preAmplifier":false,"preAmplifierLevel":1.0,"agcControl":true}. The three modes are the values
 * of RCRTCParamsType.NSMode, NSLevel and AECMode. saveConfig keeps the text through
 * RongRTCSessionManager, so it outlives the process; the getters read it back from there. An entry
 * the server did not send, or a config that was never saved, gives the SDK default, the same as
 * RCAudioStreamConfigImpl's built-in default.
 */
public class RCServerConfig {
    private static final String TAG = "RCServerConfig";
    private static final String KEY_SERVER_CONFIG = "rtc_server_config";

    public static void saveConfig(RongRTCSessionManager sessionManager, String config) {
        FinLog.d(TAG, "saveConfig: " + config);
        sessionManager.put(KEY_SERVER_CONFIG, config);
    }

    public static int getAudioBitRate() {
        return config().optInt("audioBitRate", 32);
    }

    public static int getAGCCompression() {
        return config().optInt("agcCompression", 9);
    }

    public static double getAGCTargetdbov() {
        return config().optDouble("agcTargetdbov", -3);
    }

    public static boolean isHighPass() {
        return config().optBoolean("highPass", true);
    }

    public static RCRTCParamsType.NSMode getNoiseSuppression() {
        return RCRTCParamsType.NSMode.parseValue(
                config().optInt("noiseSuppression", RCRTCParamsType.NSMode.NS_MODE0.getValue()));
    }

    public static RCRTCParamsType.NSLevel getNoiseSuppressionLevel() {
        return RCRTCParamsType.NSLevel.parseValue(
                config().optInt("noiseSuppressionLevel", RCRTCParamsType.NSLevel.NS_MODERATE.getValue()));
    }

    public static RCRTCParamsType.AECMode getEchoCancel() {
        return RCRTCParamsType.AECMode.parseValue(
                config().optInt("echoCancel", RCRTCParamsType.AECMode.AEC_MODE2.getValue()));
    }

    public static boolean isEchoCancelFilterEnable() {
        return config().optBoolean("echoCancelFilterEnable", false);
    }

    public static boolean isPreAmplifier() {
        return config().optBoolean("preAmplifier", false);
    }

    public static float getPreAmplifierLevel() {
        return (float) config().optDouble("preAmplifierLevel", 1);
    }

    public static boolean isAGCControl() {
        return config().optBoolean("agcControl", true);
    }

    /**
     * The saved config, or an empty object when none was saved or it is not a JSON object.
     */
    private static JSONObject config() {
        String saved = RongRTCSessionManager.getInstance().getString(KEY_SERVER_CONFIG);
        if (TextUtils.isEmpty(saved)) {
            return new JSONObject();
        }
        try {
            return new JSONObject(saved);
        } catch (JSONException e) {
            FinLog.e(TAG, "server config is not a JSON object: " + saved);
            return new JSONObject();
        }
    }
}
