// Stand-in for the media engine's Logging: the engine's Java classes log through it; here it
// writes straight to android.util.Log.
package cn.rongcloud.rtc.core;

import android.util.Log;

public class Logging {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
