package cn.rongcloud.rtc.utils;

import cn.rongcloud.rtc.api.stream.RCRTCInputStream;

import java.util.Collection;
import java.util.List;

public class RongRTCUtils {
    /**
     * Whether the app gave its own bit rate / frame rate. Nothing in this tree sets them;
     * InRoomState.releaseRoom resets both.
     */
    public static boolean customRate = false;
    public static boolean customFPS = false;

    /**
     * A null collection counts as empty.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * True when some stream of target is not among all, i.e. is not a stream that a current remote
     * user has.
     */
    public static boolean resourceNotExist(List<RCRTCInputStream> all, List<? extends RCRTCInputStream> target) {
        if (isEmpty(target)) {
            return false;
        }
        for (RCRTCInputStream stream : target) {
            if (all == null || !all.contains(stream)) {
                return true;
            }
        }
        return false;
    }
}
