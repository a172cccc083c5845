/*
 * Formats a report as one log line and writes it through FinLog. Each public method fixes the
 * reporter letter, the kind letter, the log level and an optional head, then hands off to report.
 * The head is either the error code text or a "level=" entry. report appends the head, then pairs
 * each key with its value, rendering values through valueText. reportRemoteUserResource renders
 * its stream list with resourceToString before reporting it. The class keeps no state between
 * calls.
 */
package cn.rongcloud.rtc.utils;

import cn.rongcloud.rtc.api.RCRTCUser;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RTCErrorCode;

import java.util.Arrays;
import java.util.List;

/**
 * Turns each report into one log line: who reports (A for a call the app made, L for the library's
 * own work), the report's tag, its kind (T task started, R result, S status, E error), then each
 * key of the "|"-separated keys with the value at the same position, e.g.
 * "[L][JOINROOM][T] roomId=r1, uid=u1, roomType=0, liveType=0". A key without a value is written
 * alone. Errors are logged at error level (libErrorW at warning level), everything else at info
 * level.
 */
public class ReportUtil {
    private static final String LOG_TAG = "ReportUtil";

    /**
     * Private codes compared only inside report; any value other than ERROR or WARN logs at info
     * level.
     */
    private static final int INFO = 0;
    private static final int WARN = 1;
    private static final int ERROR = 2;

    public enum TAG {
        RTCINIT,
        RTCCONFIG,
        RTCNAVIDATA,
        JOINROOM,
        RELEASEROOM,
        LEAVEROOM,
        LEAVELIVE,
        PUBLISHAVSTREAM,
        UNPUBLISHAVSTREAM,
        SUBSCRIBEAVSTREAM,
        UNSUBSCRIBEAVSTREAM,
        ENGINESUBSCRIBESTREAMS,
        RESUBSCRIBESTREAMS,
        SWITCHSTREAMTINYORNORMAL,
        EXCHANGEVIDEOSIZE,
        ENGINESUBSCRIBELIVESTREAM,
        SUBSCRIBELIVESTREAM,
        UNSUBSCRIBELIVESTREAM,
        SDPEXCHANGE,
        MODIFYRESOURCE,
        KICKEDFROMSERVER,
        ONADDTRACK,
        ONREMOTEUSERJOINED,
        ONREMOTEUSERLEFT,
        ONREMOTEUSEROFFLINE,
        ONREMOTEUSERMODIFYRESOURCE,
        PUBSUBQUEUEOFFER,
        PUBSUBQUEUEPOLL,
        PUBSUBQUEUECANCEL
    }

    public static void appTask(TAG tag, String keys, Object... values) {
        report("A", tag.name(), "T", INFO, null, keys, values);
    }

    public static void appRes(TAG tag, String keys, Object... values) {
        report("A", tag.name(), "R", INFO, null, keys, values);
    }

    public static void appStatus(TAG tag, String keys, Object... values) {
        report("A", tag.name(), "S", INFO, null, keys, values);
    }

    public static void appError(TAG tag, String keys, Object... values) {
        report("A", tag.name(), "E", ERROR, null, keys, values);
    }

    public static void appError(TAG tag, int level, String keys, Object... values) {
        // The int level is written into the line as a "level=" head before the keys; it does not
        // change the log level, which stays at error.
        report("A", tag.name(), "E", ERROR, "level=" + level, keys, values);
    }

    public static void appError(TAG tag, RTCErrorCode errorCode) {
        // With no keys and an empty values array, the line ends after the code text, e.g.
        // "[A][JOINROOM][E] code=<value>, desc=<reason>".
        report("A", tag.name(), "E", ERROR, errorText(errorCode), null);
    }

    public static void appError(TAG tag, RTCErrorCode errorCode, String keys, Object... values) {
        report("A", tag.name(), "E", ERROR, errorText(errorCode), keys, values);
    }

    public static void libTask(TAG tag, String keys, Object... values) {
        report("L", tag.name(), "T", INFO, null, keys, values);
    }

    public static void libRes(TAG tag, String keys, Object... values) {
        report("L", tag.name(), "R", INFO, null, keys, values);
    }

    public static void libStatus(TAG tag, String keys, Object... values) {
        report("L", tag.name(), "S", INFO, null, keys, values);
    }

    public static void libError(TAG tag, String keys, Object... values) {
        report("L", tag.name(), "E", ERROR, null, keys, values);
    }

    public static void libError(TAG tag, int level, String keys, Object... values) {
        report("L", tag.name(), "E", ERROR, "level=" + level, keys, values);
    }

    public static void libError(TAG tag, RTCErrorCode errorCode, String keys, Object... values) {
        report("L", tag.name(), "E", ERROR, errorText(errorCode), keys, values);
    }

    public static void libErrorW(TAG tag, RTCErrorCode errorCode, String keys, Object... values) {
        // Same line as the libError overload taking an error code, but logged at warning level.
        report("L", tag.name(), "E", WARN, errorText(errorCode), keys, values);
    }

    /**
     * Reports the streams a remote user published (publish true) or unpublished (false).
     */
    public static void reportRemoteUserResource(boolean publish, String roomId, String userId,
                                                List<RCRTCInputStream> streams) {
        // These names are not TAG constants, so the tag text is passed to report directly instead
        // of through tag.name().
        String name = publish ? "ONREMOTEUSERPUBLISHRESOURCE" : "ONREMOTEUSERUNPUBLISHRESOURCE";
        report("L", name, "S", INFO, null, "roomId|uid|streams", roomId, userId, resourceToString(streams));
    }

    /**
     * Each stream as "streamId:media", e.g. "[u1_default:audio, u1_default:video]".
     */
    public static String resourceToString(List<? extends RCRTCInputStream> resources) {
        if (resources == null) {
            // A null list prints "null", while an empty list prints "[]".
            return "null";
        }
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < resources.size(); i++) {
            RCRTCInputStream stream = resources.get(i);
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(stream.getStreamId()).append(':')
                    .append(stream.getMediaType() == null ? null : stream.getMediaType().getDescription());
        }
        return builder.append(']').toString();
    }

    private static String errorText(RTCErrorCode errorCode) {
        if (errorCode == null) {
            return "code=null";
        }
        return "code=" + errorCode.getValue() + ", desc=" + errorCode.getReason();
    }

    private static void report(String who, String tagName, String kind, int logLevel, String head,
                               String keys, Object... values) {
        StringBuilder line = new StringBuilder();
        line.append('[').append(who).append("][").append(tagName).append("][").append(kind).append(']');
        // Tracks whether the next entry gets a leading space or ", ". For example, head "level=2"
        // with keys "uid" and value "u1" gives "[L][JOINROOM][E] level=2, uid=u1".
        boolean first = true;
        if (head != null) {
            line.append(' ').append(head);
            first = false;
        }
        // split takes a regex, so the bar must be escaped; null keys add no entries after the
        // head.
        String[] keyList = keys == null ? new String[0] : keys.split("\\|");
        for (int i = 0; i < keyList.length; i++) {
            line.append(first ? " " : ", ");
            first = false;
            line.append(keyList[i]);
            // Values beyond the number of keys are dropped. A key with no value at its position,
            // or with a null values array, is written bare.
            if (values != null && i < values.length) {
                line.append('=').append(valueText(values[i]));
            }
        }
        String text = line.toString();
        if (logLevel == ERROR) {
            FinLog.e(LOG_TAG, text);
        } else if (logLevel == WARN) {
            FinLog.w(LOG_TAG, text);
        } else {
            FinLog.i(LOG_TAG, text);
        }
    }

    private static String valueText(Object value) {
        // Only Object[] arrays are expanded, nested ones included, e.g. {"a", {"b"}} gives "[a,
        // [b]]". Primitive arrays fall through to String.valueOf.
        if (value instanceof Object[]) {
            return Arrays.deepToString((Object[]) value);
        }
        if (value instanceof RCRTCUser) {
            // A user is printed as its user id alone.
            return ((RCRTCUser) value).getUserId();
        }
        // A null value prints "null".
        return String.valueOf(value);
    }
}
