package cn.rongcloud.rtc.utils;

import android.util.Log;

/**
 * The SDK's log. Every line goes to android.util.Log at the level of the method called, under the
 * caller's tag.
 */
public class FinLog {

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
