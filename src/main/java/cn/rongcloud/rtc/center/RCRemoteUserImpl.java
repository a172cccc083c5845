package cn.rongcloud.rtc.center;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.center.stream.RCRTCAudioInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoInputStreamImpl;
import cn.rongcloud.rtc.engine.RCEvent;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.utils.FinLog;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Another member of the room and the input streams it has published, kept by the engine from the
 * member's "uris" data at join and from the room's resource messages afterwards.
 */
public class RCRemoteUserImpl implements RCRTCRemoteUser {
    private static final String TAG = "RCRemoteUserImpl";

    private final String mUserId;
    private final List<RCRTCInputStream> mStreams = new CopyOnWriteArrayList<>();

    /**
     * @param uris the user's "uris" data: a JSON array of published resources (MediaResourceInfo);
     *             null or empty gives a user without streams
     */
    public RCRemoteUserImpl(String userId, String uris) {
        mUserId = userId;
        if (TextUtils.isEmpty(uris)) {
            return;
        }
        try {
            JSONArray array = new JSONArray(uris);
            for (int i = 0; i < array.length(); i++) {
                MediaResourceInfo info = new MediaResourceInfo(array.getJSONObject(i), userId);
                if (info.getType() == RCRTCMediaType.VIDEO) {
                    addStream(new RCVideoInputStreamImpl(userId, info));
                } else {
                    addStream(new RCRTCAudioInputStreamImpl(userId, info));
                }
            }
        } catch (JSONException e) {
            FinLog.e(TAG, "parse uris of " + userId + " failed: " + e.getMessage() + ", uris: " + uris);
        }
    }

    /**
     * The remote user a room member's data describes (see the constructor).
     */
    public static RCRemoteUserImpl parseRemoteUser(String userId, String uris) {
        return new RCRemoteUserImpl(userId, uris);
    }

    @Override
    public String getUserId() {
        return mUserId;
    }

    /**
     * A stream with the same stream id and media type as one already kept replaces it in place.
     */
    public void addStream(RCRTCInputStream stream) {
        for (int i = 0; i < mStreams.size(); i++) {
            RCRTCInputStream kept = mStreams.get(i);
            if (kept.getMediaType() == stream.getMediaType() && TextUtils.equals(kept.getStreamId(), stream.getStreamId())) {
                mStreams.set(i, stream);
                return;
            }
        }
        mStreams.add(stream);
    }

    public void removeStream(String streamId, RCRTCMediaType mediaType) {
        for (RCRTCInputStream stream : mStreams) {
            if (stream.getMediaType() == mediaType && TextUtils.equals(stream.getStreamId(), streamId)) {
                mStreams.remove(stream);
            }
        }
    }

    public void clearStream() {
        mStreams.clear();
    }

    @Override
    public RCRTCInputStream getStream(String tag, RCRTCMediaType mediaType) {
        for (RCRTCInputStream stream : mStreams) {
            if (stream.getMediaType() == mediaType && TextUtils.equals(stream.getTag(), tag)) {
                return stream;
            }
        }
        return null;
    }

    /**
     * A new list on each call: callers change the user's streams while going through it.
     */
    @Override
    public List<RCRTCInputStream> getStreams() {
        return new ArrayList<>(mStreams);
    }

    /**
     * Posts 3090 as (isTiny, stream, callback); the engine queues the switch with the other
     * publish and subscribe actions.
     */
    @Override
    public void switchStream(boolean isTiny, RCRTCVideoInputStream stream, IRCRTCResultCallback callback) {
        RTCEngineImpl.getInstance().sendMessage(RCEvent.EVENT_SWITCH_STREAM, isTiny, stream, callback);
    }

    @Override
    public String toString() {
        return "RCRemoteUserImpl{userId='" + mUserId + "', streams=" + mStreams.size() + '}';
    }
}
