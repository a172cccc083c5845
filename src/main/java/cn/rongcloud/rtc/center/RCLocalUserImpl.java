/*
 * Implements the local user's API as a thin front: every publish, unpublish, subscribe, attribute
 * and role call becomes one engine message, and the engine does the work and answers through the
 * callback. Single-stream and default-stream calls build a list and go through the list calls, so
 * each operation has one path to the engine. The only state held here is the published stream
 * list. The engine changes it through the engine-side methods while app threads may read it.
 */
package cn.rongcloud.rtc.center;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCLocalUser;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.api.stream.RCRTCMicOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.base.RCAttributeType;
import cn.rongcloud.rtc.center.stream.RCOutputStreamImpl;
import cn.rongcloud.rtc.engine.RCEvent;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's own user in the joined room. Its calls are posted to the engine (publish 3000, live
 * publish 3010, unpublish 3080, subscribe 4000, unsubscribe 4040, attributes 3303-3305, role 3307)
 * as [argument..., callback], and the engine keeps the list of streams it has published here.
 */
public class RCLocalUserImpl implements RCRTCLocalUser {
    /**
     * The user data key setRole stores the role under.
     */
    private static final String KEY_ROLE = "role";

    private final String mUserId;
    /**
     * Copy-on-write, so the engine can change it while app threads read or iterate it; each
     * iteration sees a fixed snapshot and never throws ConcurrentModificationException.
     */
    private final List<RCRTCOutputStream> mPublishedStreams = new CopyOnWriteArrayList<>();

    /**
     * @param publishedStreams streams the user has already published, or null for none
     */
    public RCLocalUserImpl(String userId, List<RCRTCOutputStream> publishedStreams) {
        mUserId = userId;
        // Copies the given references, so later changes to the caller's list do not reach this
        // user.
        if (publishedStreams != null) {
            mPublishedStreams.addAll(publishedStreams);
        }
    }

    @Override
    public String getUserId() {
        return mUserId;
    }

    /*============================ engine side ============================*/

    /**
     * A new list on each call, which the caller may change.
     */
    public List<RCRTCOutputStream> getStreamsForInternal() {
        // A copy, so the engine can add or remove streams here while going through the result.
        return new ArrayList<>(mPublishedStreams);
    }

    /**
     * Streams already in the list are not added twice.
     */
    public void addPublishedStream(List<RCRTCOutputStream> streams) {
        // Membership is by equals; a stream listed twice in one call is still added once, since
        // the first add is seen by the next contains.
        for (RCRTCOutputStream stream : streams) {
            if (!mPublishedStreams.contains(stream)) {
                mPublishedStreams.add(stream);
            }
        }
    }

    public void removePublishedStream(RCRTCOutputStream stream) {
        // Removes only the first equal entry; a stream not in the list leaves it unchanged.
        mPublishedStreams.remove(stream);
    }

    /**
     * Each published stream takes the first entry with its media type and tag; a stream without
     * one keeps its media info.
     */
    public void updateMediaInfos(List<MediaResourceInfo> mediaInfos) {
        // Goes over a snapshot of the list, so streams added or removed meanwhile do not disturb
        // the loop.
        for (RCRTCOutputStream stream : mPublishedStreams) {
            for (MediaResourceInfo info : mediaInfos) {
                // Both media type and tag must match; TextUtils.equals treats two null tags as
                // equal, so an untagged stream matches an untagged info of its type. The cast
                // needs every published stream to be an RCOutputStreamImpl.
                if (info.getType() == stream.getMediaType() && TextUtils.equals(info.getTag(), stream.getTag())) {
                    ((RCOutputStreamImpl) stream).updateMediaInfo(info);
                    break;
                }
            }
        }
    }

    /**
     * Forgets the published streams (the streams themselves are stopped and reset by the engine).
     */
    public void release() {
        // Only empties the list; the user id stays and later adds work as before.
        mPublishedStreams.clear();
    }

    /*============================ attributes ============================*/

    @Override
    public void setAttributeValue(String key, String value, MessageContent message, IRCRTCResultCallback callback) {
        // Arguments follow the [argument..., callback] form: type USER, key, value, message, then
        // callback.
        RTCEngineImpl.getInstance().sendMessage(RCEvent.EVENT_SET_ATTRIBUTE, RCAttributeType.USER, key, value, message, callback);
    }

    @Override
    public void getAttributes(List<String> keys, IRCRTCResultDataCallback<Map<String, String>> callback) {
        // Same form without a message: type USER, the keys, then a data callback that receives the
        // values as a map.
        RTCEngineImpl.getInstance().sendMessage(RCEvent.EVENT_GET_ATTRIBUTE, RCAttributeType.USER, keys, callback);
    }

    @Override
    public void deleteAttributes(List<String> keys, MessageContent message, IRCRTCResultCallback callback) {
        // Type USER, the keys, the message, then the callback; deleting carries a message just as
        // setting does.
        RTCEngineImpl.getInstance().sendMessage(RCEvent.EVENT_DELETE_ATTRIBUTE, RCAttributeType.USER, keys, message, callback);
    }

    /**
     * Stored as the user's inner data under "role", without a message.
     */
    @Override
    public void setRole(String role, IRCRTCResultCallback callback) {
        // Uses the set-attribute argument layout with KEY_ROLE as the key, but posts it under the
        // inner-data event.
        RTCEngineImpl.getInstance().sendMessage(RCEvent.EVENT_PUT_INNER_DATA, RCAttributeType.USER, KEY_ROLE, role, null, callback);
    }

    /*============================ streams ============================*/

    @Override
    public boolean containsStream(RCRTCOutputStream stream) {
        // True only once the engine has added an equal stream through addPublishedStream.
        return mPublishedStreams.contains(stream);
    }

    @Override
    public RCRTCCameraOutputStream getDefaultVideoStream() {
        // Read from the engine on each call rather than kept here, so it is always the engine's
        // current default.
        return RTCEngineImpl.getInstance().getDefaultVideoStream();
    }

    @Override
    public RCRTCMicOutputStream getDefaultAudioStream() {
        return RTCEngineImpl.getInstance().getDefaultAudioStream();
    }

    private List<RCRTCOutputStream> getDefaultStreams() {
        // Audio first, then video; a fresh mutable list on each call, for the same reason as
        // asList.
        List<RCRTCOutputStream> streams = new ArrayList<>();
        streams.add(getDefaultAudioStream());
        streams.add(getDefaultVideoStream());
        return streams;
    }

    /**
     * A list the engine may change, of the one stream.
     */
    private static <T> List<T> asList(T stream) {
        // Serves input and output streams alike; a null argument gives a one-element list holding
        // null.
        List<T> streams = new ArrayList<>();
        streams.add(stream);
        return streams;
    }

    @Override
    public void publishDefaultStreams(IRCRTCResultCallback callback) {
        // Goes through publishStreams, so default and explicit publishes share one engine path.
        publishStreams(getDefaultStreams(), callback);
    }

    @Override
    public void publishStream(RCRTCOutputStream stream, IRCRTCResultCallback callback) {
        publishStreams(asList(stream), callback);
    }

    @Override
    public void publishStreams(List<? extends RCRTCOutputStream> streams, IRCRTCResultCallback callback) {
        // Posts the caller's list itself, not a copy; this call does not touch the published list,
        // which the engine updates.
        RTCEngineImpl.getInstance().sendMessage(RCEvent.EVENT_PUBLISH_STREAMS, streams, callback);
    }

    @Override
    public void publishDefaultLiveStreams(IRCRTCResultDataCallback<RCRTCLiveInfo> callback) {
        // Live publish skips publishStreams and posts its own event; the data callback receives an
        // RCRTCLiveInfo.
        RTCEngineImpl.getInstance().sendMessage(RCEvent.EVENT_PUBLISH_LIVE_STREAMS, getDefaultStreams(), callback);
    }

    @Override
    public void publishLiveStream(RCRTCOutputStream outputStream, IRCRTCResultDataCallback<RCRTCLiveInfo> callback) {
        RTCEngineImpl.getInstance().sendMessage(RCEvent.EVENT_PUBLISH_LIVE_STREAMS, asList(outputStream), callback);
    }

    @Override
    public void unpublishDefaultStreams(IRCRTCResultCallback callback) {
        unpublishStreams(getDefaultStreams(), callback);
    }

    @Override
    public void unpublishStream(RCRTCOutputStream outputStream, IRCRTCResultCallback callback) {
        unpublishStreams(asList(outputStream), callback);
    }

    @Override
    public void unpublishStreams(List<RCRTCOutputStream> streams, IRCRTCResultCallback callback) {
        // Posts the list as given; removal from the published list is left to the engine through
        // removePublishedStream.
        RTCEngineImpl.getInstance().sendMessage(RCEvent.EVENT_UNPUBLISHED_STREAMS, streams, callback);
    }

    @Override
    public void subscribeStream(RCRTCInputStream stream, IRCRTCResultCallback callback) {
        subscribeStreams(asList(stream), callback);
    }

    @Override
    public void subscribeStreams(List<? extends RCRTCInputStream> streams, IRCRTCResultCallback callback) {
        // Subscribing leaves this user's published list unchanged.
        RTCEngineImpl.getInstance().sendMessage(RCEvent.EVENT_SUBSCRIBE_STREAMS, streams, callback);
    }

    @Override
    public void unsubscribeStream(RCRTCInputStream inputStream, IRCRTCResultCallback callback) {
        unsubscribeStreams(asList(inputStream), callback);
    }

    @Override
    public void unsubscribeStreams(List<? extends RCRTCInputStream> inputStreams, IRCRTCResultCallback callback) {
        RTCEngineImpl.getInstance().sendMessage(RCEvent.EVENT_UNSUBSCRIBE_STREAMS, inputStreams, callback);
    }

    /**
     * A new list of the published streams.
     */
    @Override
    public List<RCRTCOutputStream> getStreams() {
        // The same copy the engine gets, so the app cannot change the user's streams through it.
        return getStreamsForInternal();
    }
}
