// Stand-in for the media engine's MediaCodecProperties: looks up, once per process, which video
// codecs the device's MediaCodec list offers, as the engine does before choosing hardware encoders
// and decoders.
package cn.rongcloud.rtc.core;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MediaCodecProperties {

    private static final String TAG = "MediaCodecProperties";

    private static List<String> videoEncoders;
    private static List<String> videoDecoders;

    /**
     * Reads the codec list the first time; later calls do nothing.
     */
    public static synchronized void init() {
        if (videoEncoders != null) {
            return;
        }
        videoEncoders = new ArrayList<String>();
        videoDecoders = new ArrayList<String>();
        MediaCodecInfo[] codecInfos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        for (MediaCodecInfo info : codecInfos) {
            for (String type : info.getSupportedTypes()) {
                if (type.startsWith("video/")) {
                    (info.isEncoder() ? videoEncoders : videoDecoders).add(info.getName() + " " + type);
                }
            }
        }
        Log.d(TAG, "video encoders " + videoEncoders + ", video decoders " + videoDecoders);
    }
}
