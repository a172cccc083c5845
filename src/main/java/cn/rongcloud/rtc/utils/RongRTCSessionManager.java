package cn.rongcloud.rtc.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's persistent key/value store, kept in the app's SharedPreferences. The IM plug-in calls
 * init with the app context when the IM library creates it.
 */
public class RongRTCSessionManager {
    private static final String PREFERENCES_NAME = "RongRTCSession";

    private SharedPreferences mPreferences;

    private static class SingletonHolder {
        static final RongRTCSessionManager INSTANCE = new RongRTCSessionManager();
    }

    public static RongRTCSessionManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void init(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Nothing is stored before init.
     */
    public void put(String key, String value) {
        if (mPreferences != null) {
            mPreferences.edit().putString(key, value).apply();
        }
    }

    /**
     * Null when the key was never stored or before init.
     */
    public String getString(String key) {
        if (mPreferences == null) {
            return null;
        }
        return mPreferences.getString(key, null);
    }
}
