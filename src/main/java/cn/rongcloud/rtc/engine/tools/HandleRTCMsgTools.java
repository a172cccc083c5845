/*
 * Routes the signalling messages of one room to handlers that keep the room's remote users and
 * their cached input streams in step with the server, then tell the room events listener what
 * changed. handleRTCMessage drops messages aimed at another room and picks a handler by content
 * type; unknown types go to onReceiveMessage. The publish, unpublish, modify and total-resource
 * handlers add, remove or update streams on the sender's RCRemoteUserImpl before firing callbacks.
 * Work that needs media renegotiation (unsubscribe or resubscribe) is queued on the in-room
 * state's pub/sub queue rather than run here. The room, the in-room state and the listener
 * captured at construction are shared by all handlers; the publish paths instead read the room's
 * listener at the moment they notify.
 */
package cn.rongcloud.rtc.engine.tools;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCRemoteUserImpl;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCRTCAudioInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoInputStreamImpl;
import cn.rongcloud.rtc.engine.InRoomState;
import cn.rongcloud.rtc.engine.action.PubSubAction;
import cn.rongcloud.rtc.proxy.message.KickMessage;
import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.RoomUserStateMessage;
import cn.rongcloud.rtc.proxy.message.TotalContentResources;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.UserState;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import io.rong.common.RLog;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.List;

public class HandleRTCMsgTools {

    private static final String TAG = "HandleRTCMsgTools";
    /**
     * Room whose remote-user table and stream caches every handler reads and changes; its id is
     * also the filter for incoming messages.
     */
    private RCRoomImpl mRoom;
    /**
     * Owns the pub/sub queue that unsubscribe and resubscribe jobs are offered to, and the room
     * release and user-left clean-up.
     */
    private InRoomState mInRoomState;
    /**
     * Set once in the constructor and used by the kick, user-state, modify, unpublish and
     * total-resource paths; each use checks it for null.
     */
    private IRCRTCRoomEventsListener mEventsListener;

    /**
     * The events listener is taken from the room once. It is the room's own listener, which hands
     * each event to the listener the app has registered on the room by then.
     */
    public HandleRTCMsgTools(InRoomState inRoomState, RCRoomImpl rcrtcRoom){
        this.mInRoomState = inRoomState;
        this.mRoom = rcrtcRoom;
        this.mEventsListener = rcrtcRoom.getEventsListener();
    }

    /**
     * Entry point for one received message. The sender id is read here for the user-state and
     * total-resource handlers; the publish, modify and unpublish handlers read it from the message
     * themselves.
     */
    public void handleRTCMessage(Message message) {
        MessageContent messageContent = message.getContent();
        final String userId = message.getSenderUserId();

        // A message whose target is not this room is logged and dropped before any cache change or
        // callback.
        if (!message.getTargetId().equals(mRoom.getRoomId())) {
            FinLog.e(TAG, "handleRTCMessage targetId invalid drop msg " +message);
            return;
        }
        // The content is encoded only to build the debug log text; this happens for every message
        // that passes the room check.
        FinLog.d(TAG, "[handleRTCMessage] ObjectName: " + message.getObjectName() + ", MessageContent: " + new String(messageContent.encode()));

        if (messageContent instanceof PublishResourceMessage) { //publish
            handlePublishResourceMessage(message, (PublishResourceMessage) messageContent);
        } else if (messageContent instanceof RoomUserStateMessage) { //join, left, offline
            handleRoomUserStateMessage(userId, (RoomUserStateMessage) messageContent);
        } else if (messageContent instanceof ModifyResourceMessage) { //modify
            handleModifyResourceMessage(message, (ModifyResourceMessage) messageContent);
        } else if (messageContent instanceof UnPublishResourceMessage) { //unpublish
            handleUnPublishResourceMessage(message, (UnPublishResourceMessage) messageContent);
        } else if (messageContent instanceof KickMessage) { //kick
            handleKickMessage((KickMessage) messageContent);
        } else if (messageContent instanceof TotalContentResources) {
            handleTotalContentResources(userId, (TotalContentResources)messageContent);
        } else {
            FinLog.i(TAG, "handleRTCMessage()->unKnownMessage " + message);
            IRCRTCRoomEventsListener listener = this.mEventsListener;
            if (listener != null) {
                listener.onReceiveMessage(message);
            }
        }
    }


    /**
     * Syncs the remote user's cached streams with the complete resource list from the server.
     */
    private void handleTotalContentResources(String userId, TotalContentResources totalContentResources) {
        FinLog.d(TAG, "-- totalContentResourcesMessage --");
        // The sender must already be a cached remote user; a full resource list from an unknown
        // sender is logged and ignored.
        RCRemoteUserImpl rcrtcRemoteUser = (RCRemoteUserImpl) mRoom.getRemoteUser(userId);
        if (rcrtcRemoteUser == null) {
            FinLog.e("ResourceTools", "TotalContentResources.remoteUser == null !");
            return;
        }
        List<MediaResourceInfo> mediaResourceInfo = totalContentResources.getMediaResourceInfo();
        List<RCRTCInputStream> rcrtcInputStreams = rcrtcRemoteUser.getStreams();
        List<RCRTCInputStream> resubscribeResourcesList = null;
        List<RCRTCInputStream> needSubscribeList = null;
        //all resources removed
        if (RongRTCUtils.isEmpty(mediaResourceInfo) && !RongRTCUtils.isEmpty(rcrtcInputStreams)) {
            rcrtcRemoteUser.clearStream();
            resubscribeResourcesList = rcrtcInputStreams;
            FinLog.i(TAG, "Unpublish all. size :" + resubscribeResourcesList.size() + " , mEventsListener :" + (this.mEventsListener == null));
            resubscribeAVStream(rcrtcRemoteUser, resubscribeResourcesList, null);
            return;
        }
        //adding
        if (RongRTCUtils.isEmpty(rcrtcInputStreams) && !RongRTCUtils.isEmpty(mediaResourceInfo)) {
            needSubscribeList = new ArrayList<>();
            RCRTCInputStream inputStream;
            for (MediaResourceInfo resourceInfo : mediaResourceInfo) {
                inputStream = createRTCInputStream(rcrtcRemoteUser.getUserId(), resourceInfo);
                needSubscribeList.add(inputStream);
                rcrtcRemoteUser.addStream(inputStream);
            }
            FinLog.i(TAG, "Publish all resources. size :" + needSubscribeList.size() + " , mEventsListener :" + (this.mEventsListener == null));
            if (this.mEventsListener != null) {
                this.mEventsListener.onRemoteUserPublishResource(rcrtcRemoteUser, needSubscribeList);
            }
            return;
        }
        // First pass over the cached streams. A cached stream survives only if some server entry
        // has the same media type and stream id; the flag ends false as soon as one matches. For
        // example, cached audio s1 and video s1 against a server list holding only audio s1 leaves
        // video s1 flagged, so it is removed from the user and collected for the unpublish event.
        boolean needUnpub = true;
        List<RCRTCInputStream> unSubscriptionList = new ArrayList<>();
        for (RCRTCInputStream inputStream : rcrtcInputStreams) {
            for (MediaResourceInfo resourceInfo : mediaResourceInfo) {
                if (inputStream.getMediaType() == resourceInfo.getType()
                        && inputStream.getStreamId().equals(resourceInfo.getStreamId())) {
                    needUnpub = false;
                    break;
                } else {
                    needUnpub = true;
                }
            }
            // The contains check keeps a stream from being listed twice if the cache returns the
            // same object more than once.
            if (needUnpub && !unSubscriptionList.contains(inputStream)) {
                FinLog.i(TAG, "needUnpub. MediaId : " + inputStream.getStreamId() + " , RCRTCMediaType : " + inputStream.getMediaType());
                unSubscriptionList.add(inputStream);
                rcrtcRemoteUser.removeStream(inputStream.getStreamId(), inputStream.getMediaType());
            }
        }

        // Second pass over the server list, matching cached streams by tag and type. A stream
        // removed above because its stream id changed while its tag stayed the same is not found
        // here, so it is built anew and reported as published; the old one is reported as
        // unpublished.
        RCInputStreamImpl cacheResource;
        List<RCRTCInputStream> needSubscriptionList = null;
        List<RCRTCInputStream> driftSubscriptionList = null; //unsub -> sub
        for (MediaResourceInfo newResource : mediaResourceInfo) {
            cacheResource = (RCInputStreamImpl) rcrtcRemoteUser.getStream(newResource.getTag(), newResource.getType());
            if (cacheResource != null) {
                // Resource state changed, for example a mute: the new state is stored first so
                // modifyResource reads it when it picks the callback.
                if (cacheResource.getResourceState().getValue() != newResource.getRCRTCResourceState().getValue()) {
                    cacheResource.setResourceState(newResource.getRCRTCResourceState());
                    modifyResource(rcrtcRemoteUser, cacheResource);
                }

                // URI differs from the cache, so the media source has moved.
                if (!cacheResource.getUri().equals(newResource.getUri())) {
                    FinLog.i(TAG, "drift : " + cacheResource.getUri() + " --> " + newResource.getUri());

                    // Subscribed streams keep their other fields; only the URI is updated and the
                    // stream joins the drift list, so the resubscribe job is queued for it.
                    if (cacheResource.getSubscribeState() == RCRTCSubscribeState.SUBSCRIBED) {
                        if (driftSubscriptionList == null) {
                            driftSubscriptionList = new ArrayList<>();
                        }

                        cacheResource.setUri(newResource.getUri());
                        driftSubscriptionList.add(cacheResource);
                    } else {
                        cacheResource.setUri(newResource.getUri());
                        cacheResource.setResourceState(newResource.getRCRTCResourceState());
                        cacheResource.setStreamId(newResource.getStreamId());
                        cacheResource.setType(newResource.getType());
                        cacheResource.setTag(newResource.getTag());

                        FinLog.i(TAG, "refresh cache. MediaId :" + cacheResource.getStreamId() + ", RCRTCMediaType :" + cacheResource.getMediaType());
                    }
                }
            } else {
                // The list is created lazily; it stays null when every server entry is already
                // cached, and isEmpty below handles that.
                if (needSubscriptionList == null) {
                    needSubscriptionList = new ArrayList<>();
                }
                RCRTCInputStream newInputStream = createRTCInputStream(rcrtcRemoteUser.getUserId(), newResource);
                rcrtcRemoteUser.addStream(newInputStream);
                needSubscriptionList.add(newInputStream);
            }
        }

        // Unpublish events and the resubscribe job come before the publish event, so the app hears
        // about removals before additions.
        resubscribeAVStream(rcrtcRemoteUser, unSubscriptionList, driftSubscriptionList);

        if (!RongRTCUtils.isEmpty(needSubscriptionList)) {
            int publishResourcesSize = needSubscriptionList != null ? needSubscriptionList.size() : 0;
            FinLog.i(TAG, rcrtcRemoteUser.getUserId() + " , Number of resources published : " + publishResourcesSize + " , mEventsListener :" + (this.mEventsListener == null));
            if (this.mEventsListener != null) {
                this.mEventsListener.onRemoteUserPublishResource(rcrtcRemoteUser, needSubscriptionList);
            }
        }
    }

    /**
     * 重新订阅流
     *
     * @param rcrtcRemoteUser 远端用户
     * @param removeList      待移除的流
     * @param driftList       漂移的流
     */
    private void resubscribeAVStream(RCRTCRemoteUser rcrtcRemoteUser, List<RCRTCInputStream> removeList, List<RCRTCInputStream> driftList) {
        // Removed streams are reported to the app; drifted streams are not, since the app still
        // holds the same stream objects.
        if (!RongRTCUtils.isEmpty(removeList) && this.mEventsListener != null) {
            this.mEventsListener.onRemoteUserUnpublishResource(rcrtcRemoteUser, removeList);
        }

        if (!RongRTCUtils.isEmpty(removeList) || !RongRTCUtils.isEmpty(driftList)) {
            // The queue job runs when anything was removed or drifted. The action type selects
            // the queued operation. One caller passes null for driftList.
            mInRoomState.getPubSubQueue().offer(PubSubAction.TYPE_RESUBSCRIBE, null, null);
        }
    }

    /**
     * Translates a cached stream's resource state into a mute callback. For audio the flag is true
     * when the state is anything but NORMAL; for video the flag passed is true when the state is
     * NORMAL. So a NORMAL state gives false for audio and true for video. Types other than audio
     * and video get no callback.
     */
    private void modifyResource(RCRTCRemoteUser remoteUser, RCRTCInputStream stream) {
        FinLog.i(TAG, "modifyResource. MediaId :" + stream.getStreamId() + ", RCRTCMediaType :" + stream.getMediaType());
        if (mEventsListener != null) {
            if (stream.getMediaType().equals(RCRTCMediaType.AUDIO)) {
                boolean isMute = !stream.getResourceState().equals(RCRTCResourceState.NORMAL);
                this.mEventsListener.onRemoteUserMuteAudio(remoteUser, stream, isMute);
            } else if (stream.getMediaType().equals(RCRTCMediaType.VIDEO)) {
                boolean enabled = stream.getResourceState().equals(RCRTCResourceState.NORMAL);
                this.mEventsListener.onRemoteUserMuteVideo(remoteUser, stream, enabled);
            }
        }
    }

    /**
     * Server kicked this client: the event is reported, the listener is told, and only then is the
     * room released with no callback, so the listener still sees the room before release.
     */
    private void handleKickMessage(KickMessage messageContent){
        ReportUtil.libStatus(ReportUtil.TAG.KICKEDFROMSERVER, "desc", "kicked from server");
        if (this.mEventsListener != null) {
            this.mEventsListener.onKickedByServer();
        }
        mInRoomState.releaseRoom(null);
    }

    private void handleUnPublishResourceMessage(Message message, UnPublishResourceMessage messageContent) {
        FinLog.i(TAG, "handleUnPublishResourceMessage ");
        // The sender must already be cached; the null check comes before the ignore flag is looked
        // at.
        RCRemoteUserImpl remoteUser = (RCRemoteUserImpl) mRoom.getRemoteUser(message.getSenderUserId());
        if (remoteUser == null) {
            FinLog.e(TAG, "handleUnPublishResourceMessage Failed remoteUser is Null, uid+" + message.getSenderUserId());
            return;
        }
        if (messageContent.isIgnore()) {
            FinLog.d(TAG, "handleUnPublishResourceMessage->ignore. uid :" + message.getUId());
            return;
        }
        List<RCRTCInputStream> unPublishList = new ArrayList<>();
        if (messageContent.getUnPublishResource() != null) {
            // Each entry is looked up by tag and type; entries with no cached stream are skipped,
            // so an unpublish of unknown resources produces an empty list.
            for (MediaResourceInfo resourceInfo : messageContent.getUnPublishResource()) {
                RCRTCInputStream stream = remoteUser.getStream(resourceInfo.getTag(), resourceInfo.getType());
                if (stream != null) {
                    unPublishList.add(stream);
                    // Streams leave the user's cache at once, before any callback or queued
                    // unsubscribe.
                    remoteUser.removeStream(stream.getStreamId(), stream.getMediaType());
                }
            }
        }
        //需要上报
        final String roomId = mRoom.getRoomId();
        // Report, event and unsubscribe job all depend on a registered listener and on at least
        // one stream having been found. With no listener the streams are still gone from the cache
        // but nothing else is done.
        if (this.mEventsListener != null && unPublishList.size() > 0) {
            ReportUtil.reportRemoteUserResource(false, roomId, remoteUser.getUserId(), unPublishList);

            if (this.mEventsListener != null) {
                this.mEventsListener.onRemoteUserUnpublishResource(remoteUser, unPublishList);
            }
            // The action type selects the queued operation. The callback only logs, so a failure
            // leaves the streams removed from the cache.
            mInRoomState.getPubSubQueue().offer(PubSubAction.TYPE_UNSUBSCRIBE, unPublishList, false, new IRCRTCResultCallback() {
                @Override
                public void onSuccess() {
                    FinLog.v(TAG, "unSubscribeResouce onUiSuccess()");
                }

                @Override
                public void onFailed(RTCErrorCode errorCode) {
                    FinLog.e(TAG, "unSubscribeResouce onUiFailed() errorCode: " + errorCode);
                }
            });
        } else {
            FinLog.i(TAG, "unPublishResource size is 0,no need notify.");
        }
    }

    /**
     * Applies resource-state changes, such as mute or camera off, to streams already cached for
     * the sender.
     */
    private void handleModifyResourceMessage(Message message, ModifyResourceMessage messageContent) {
        RCRTCRemoteUser remoteUser = mRoom.getRemoteUser(message.getSenderUserId());
        if (remoteUser == null) {
            FinLog.e(TAG, "handleModifyResourceMessage Failed remoteUser is Null, uid+" + message.getSenderUserId());
            return;
        }
        // Ignored messages stop after the user lookup and before the report, so nothing changes in
        // the cache.
        if (messageContent.isIgnore()) {
            FinLog.d("ReConnectTool", "handleModifyResourceMessage->ignore. uid :" + message.getUId());
            return;
        }
        ReportUtil.libStatus(ReportUtil.TAG.ONREMOTEUSERMODIFYRESOURCE, "modifyMsg", messageContent.toString());
        if (messageContent.getModifyResource() != null) {
            for (MediaResourceInfo resourceInfo : messageContent.getModifyResource()) {
                // Entries with an empty URI are skipped entirely, even if their state differs from
                // the cache.
                if(!TextUtils.isEmpty(resourceInfo.getUri())) {
                    RCInputStreamImpl stream = (RCInputStreamImpl) remoteUser.getStream(resourceInfo.getTag(), resourceInfo.getType());
                    if (stream != null) {
                        // The new state is stored before the callback so listeners that read the
                        // stream see it; the mute flags follow the same rule as modifyResource.
                        stream.setResourceState(resourceInfo.getRCRTCResourceState());
                        //resource状态变更回调
                        if (mEventsListener != null) {
                            if (stream.getMediaType().equals(RCRTCMediaType.AUDIO)) {
                                FinLog.i(TAG, "onRemoteUserAudioStreamMute " + stream.getResourceState());
                                this.mEventsListener.onRemoteUserMuteAudio(remoteUser, stream, !stream.getResourceState().equals(RCRTCResourceState.NORMAL));
                            } else if (stream.getMediaType().equals(RCRTCMediaType.VIDEO)) {
                                FinLog.i(TAG, "onRemoteUserVideoStreamEnabled " + stream.getResourceState());
                                this.mEventsListener.onRemoteUserMuteVideo(remoteUser, stream, stream.getResourceState().equals(RCRTCResourceState.NORMAL));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles a batch of join, leave and offline changes; an empty or missing list returns with no
     * effect.
     */
    private void handleRoomUserStateMessage(String userId, RoomUserStateMessage roomUserStateMessage) {
        List<UserState> stateList = roomUserStateMessage.getUserStates();
        FinLog.d(TAG, "RoomUserStateMessage userStateList.size() = " + (stateList == null ? 0 : stateList.size()));
        if (RongRTCUtils.isEmpty(stateList)) {
            return;
        }
        for (UserState userState : stateList) {
            FinLog.i(TAG, "state :" + userState.getState() + " ,userId = " + userState.getUserId());
            // Each entry is handled on its own, so one message can add some users and remove
            // others.
            switch (userState.getState()) {
                case JOIN: {
                    // A join for a user already cached reuses that object and still fires
                    // onUserJoined again.
                    RCRTCRemoteUser user = mRoom.getRemoteUser(userState.getUserId());
                    if (user == null) {
                        user = new RCRemoteUserImpl(userState.getUserId(), "");
                        mRoom.addRemoteUser(user);
                    }
                    ReportUtil.libStatus(ReportUtil.TAG.ONREMOTEUSERJOINED, "uid", user);
                    if (this.mEventsListener != null) {
                        this.mEventsListener.onUserJoined(user);
                    }
                    break;
                }
                case LEFT: {
                    // Every state uses the id carried in the state entry, whoever sent the message.
                    RCRTCRemoteUser user = mRoom.getRemoteUser(userState.getUserId());
                    // Removal, report and onUserLeft happen before the in-room state cleans up
                    // subscriptions for that user.
                    if (user != null) {
                        mRoom.removeRemoteUser(user.getUserId());
                        ReportUtil.libStatus(ReportUtil.TAG.ONREMOTEUSERLEFT, "uid", user.getUserId());
                        if (this.mEventsListener != null) {
                            this.mEventsListener.onUserLeft(user);
                        }
                        //取消订阅
                        mInRoomState.userLeft(user);
                    } else {
                        //未订阅,无需退订,直接通知回调
                        ReportUtil.libStatus(ReportUtil.TAG.ONREMOTEUSERLEFT, "uid", userState.getUserId());
                        if (this.mEventsListener != null) {
                            // An uncached user still gets onUserLeft, with a new object built just
                            // for the callback that is never added to the room.
                            this.mEventsListener.onUserLeft(new RCRemoteUserImpl(userState.getUserId(), null));
                        }
                    }
                    break;
                }
                case OFFLINE: {
                    // Unlike a leave, an offline change for an uncached user is dropped with no
                    // callback.
                    RCRTCRemoteUser user = mRoom.getRemoteUser(userState.getUserId());
                    if (user != null) {
                        mRoom.removeRemoteUser(user.getUserId());
                        ReportUtil.libStatus(ReportUtil.TAG.ONREMOTEUSEROFFLINE, "uid", user.getUserId());
                        if (this.mEventsListener != null) {
                            this.mEventsListener.onUserOffline(user);
                        }
                        //取消订阅
                        mInRoomState.userLeft(user);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * PublishResourceMessage
     */
    private void handlePublishResourceMessage(Message message, PublishResourceMessage messageContent) {
        FinLog.d(TAG, "handlePublishResourceMessage ");
        final String userId = message.getSenderUserId();
        // The user is looked up before the ignore check; a null result later means the sender is
        // new to this room.
        final RCRemoteUserImpl finalRemoteUser = (RCRemoteUserImpl) mRoom.getRemoteUser(userId);

        if (messageContent.isIgnore()) {
            FinLog.d(TAG, "pub->ignore. uid :" + message.getUId());
            return;
        }

        final List<MediaResourceInfo> publishResourceList = messageContent.getPublishResource();
        // A message without a resource list is logged and dropped, leaving the cache unchanged.
        if (publishResourceList == null) {
            FinLog.e(TAG, "publishResourceList is null !");
            return;
        }
        FinLog.i(TAG, "remote publish resource info: " + publishResourceList);
        if (finalRemoteUser != null) { //old user
            // Exceptional streams are cached streams already subscribed that the new list
            // publishes again under the same tag and type; they must be torn down before being
            // reused.
            List<RCRTCInputStream> exceptionalStreams = filterExceptionalStreams(finalRemoteUser.getStreams(), publishResourceList);
            if (!RongRTCUtils.isEmpty(exceptionalStreams)) { //包含异常流
                FinLog.i(TAG, "PublishResourceMessage have exceptionalStreams,first need unSubscribe");
                // All of the user's streams are unsubscribed, not only the exceptional ones. The
                // cache refresh and the publish event wait for that job's success.
                mInRoomState.getPubSubQueue().offer(PubSubAction.TYPE_UNSUBSCRIBE, finalRemoteUser.getStreams(), false, new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        List<RCRTCInputStream> needSubscribeList = new ArrayList<>();
                        RCInputStreamImpl streamImpl;

                        List<RCRTCInputStream> streams = finalRemoteUser.getStreams();
                        boolean isNew = false;
                        // Each published entry overwrites the stream id, URI and state of every
                        // cached stream with the same type and tag, and those streams are reported
                        // again; an entry with no such stream gets a new stream added to the user.
                        for (MediaResourceInfo resourceInfo : publishResourceList) {
                            isNew = true;
                            for (RCRTCInputStream stream : streams) {
                                if (stream.getMediaType() == resourceInfo.getType()
                                        && resourceInfo.getTag().equals(stream.getTag())) {
                                    streamImpl = (RCInputStreamImpl) stream;
                                    streamImpl.setStreamId(resourceInfo.getStreamId());
                                    streamImpl.setUri(resourceInfo.getUri());
                                    streamImpl.setResourceState(resourceInfo.getRCRTCResourceState());
                                    needSubscribeList.add(stream);
                                    isNew = false;
                                }
                            }
                            if (isNew) {
                                RCRTCInputStream inputStream = createRTCInputStream(finalRemoteUser.getUserId(), resourceInfo);
                                needSubscribeList.add(inputStream);
                                finalRemoteUser.addStream(inputStream);
                                FinLog.i(TAG, "remote-user-" + finalRemoteUser.getUserId() + " publish: " + resourceInfo);
                            }
                        }

                        // Cached streams whose tag and type are no longer in the published list
                        // are dropped from the user.
                        for (RCRTCInputStream stream : streams) {
                            boolean stillPublished = false;
                            for (MediaResourceInfo info : publishResourceList) {
                                if (stream.getMediaType() == info.getType()
                                        && TextUtils.equals(stream.getTag(), info.getTag())) {
                                    stillPublished = true;
                                    break;
                                }
                            }
                            if (!stillPublished) {
                                finalRemoteUser.removeStream(stream.getStreamId(), stream.getMediaType());
                            }
                        }

                        //上报
                        ReportUtil.reportRemoteUserResource(true, mRoom.getRoomId(), finalRemoteUser.getUserId(), needSubscribeList);
                        // The listener is read from the room when the callback runs, so a listener
                        // registered after the message arrived still gets the event.
                        IRCRTCRoomEventsListener observer = mRoom.getEventsListener();
                        if (observer != null) {
                            observer.onRemoteUserPublishResource(finalRemoteUser, needSubscribeList);
                        }
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        // On failure the cache keeps its old values and no publish event is fired.
                        FinLog.e(TAG, "PublishResourceMessage unsubscribeAVStream failed");
                    }
                });
            } else { //不包含异常流
                // The publish is reported only if at least one published tag and type is not yet
                // cached. When that happens, a fresh stream is built and added for each such entry;
                // cached streams stay as they are.
                boolean needNotify = needNotifyPublishResource(finalRemoteUser.getStreams(), publishResourceList);
                if (needNotify) {
                    List<RCRTCInputStream> streams = new ArrayList<>();
                    for (MediaResourceInfo info : publishResourceList) {
                        if (finalRemoteUser.getStream(info.getTag(), info.getType()) != null) {
                            continue;
                        }
                        RCRTCInputStream inputStream = createRTCInputStream(finalRemoteUser.getUserId(), info);
                        streams.add(inputStream);
                        finalRemoteUser.addStream(inputStream);
                    }

                    //上报
                    ReportUtil.reportRemoteUserResource(true, mRoom.getRoomId(), userId, streams);
                    IRCRTCRoomEventsListener observer = mRoom.getEventsListener();
                    if (observer != null) {
                        observer.onRemoteUserPublishResource(finalRemoteUser, streams);
                    }
                } else {
                    RLog.e(TAG, "PublishResourceMessage no need notifyPublishResource");
                }
            }
        } else { // new user
            // Unknown sender: a remote user is created and added to the room, every entry becomes
            // a new stream, and all are reported as published.
            RCRemoteUserImpl remoteUser = new RCRemoteUserImpl(userId, "");
            mRoom.addRemoteUser(remoteUser);
            List<RCRTCInputStream> streams = new ArrayList<>();
            for (MediaResourceInfo info : publishResourceList) {
                RCRTCInputStream stream = createRTCInputStream(userId, info);
                remoteUser.addStream(stream);
                streams.add(stream);
            }

            ReportUtil.reportRemoteUserResource(true, mRoom.getRoomId(), remoteUser.getUserId(), streams);

            IRCRTCRoomEventsListener observer = mRoom.getEventsListener();
            if (observer != null) {
                observer.onRemoteUserPublishResource(remoteUser, streams);
            }
        }
    }

    /**
     * Returns every cached stream that matches a published entry by type and tag and is currently
     * subscribed. Either list empty gives an empty result. For example, cached video tag "a" that
     * is subscribed and a message publishing video "a" gives that one stream. A duplicated
     * published entry adds the same stream twice.
     */
    private List<RCRTCInputStream> filterExceptionalStreams(List<RCRTCInputStream> rcrtcInputStreams,
                                                                   List<MediaResourceInfo> publishResourceList) {
        List<RCRTCInputStream> inputStreamList = new ArrayList<>();
        if (!RongRTCUtils.isEmpty(rcrtcInputStreams) && !RongRTCUtils.isEmpty(publishResourceList)) {
            for (MediaResourceInfo info : publishResourceList) {
                for (RCRTCInputStream stream : rcrtcInputStreams) {
                    if (info.getType().equals(stream.getMediaType()) &&
                            info.getTag().equals(stream.getTag()) &&
                            ((RCInputStreamImpl) stream).getSubscribeState() == RCRTCSubscribeState.SUBSCRIBED) {
                        inputStreamList.add(stream);
                    }
                }
            }
        }
        return inputStreamList;
    }

    /**
     * True when at least one published entry has no cached stream of the same type and tag, or
     * when nothing is cached at all; an empty published list always gives false. For example,
     * cached audio "a" and a message with audio "a" and video "a" gives true because of the video
     * entry.
     */
    private boolean needNotifyPublishResource(List<RCRTCInputStream> rcrtcInputStreams,
                                              List<MediaResourceInfo> publishResourceList) {
        if (!RongRTCUtils.isEmpty(publishResourceList)) {
            if (RongRTCUtils.isEmpty(rcrtcInputStreams)) {
                return true;
            }
            for (MediaResourceInfo info : publishResourceList) {
                boolean new_resource = true;
                for (RCRTCInputStream stream : rcrtcInputStreams) {
                    if (info.getType().equals(stream.getMediaType()) && info.getTag().equals(stream.getTag())) {
                        new_resource = false;
                        break;
                    }
                }
                if (new_resource) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * VIDEO entries become video streams; every other media type is built as an audio stream.
     */
    private RCRTCInputStream createRTCInputStream(String userId, MediaResourceInfo resourceInfo) {
        if (resourceInfo.getType() == RCRTCMediaType.VIDEO) {
            return new RCVideoInputStreamImpl(userId, resourceInfo);
        } else {
            return new RCRTCAudioInputStreamImpl(userId, resourceInfo);
        }
    }
}
