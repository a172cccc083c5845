/*
 * Runs the engine's message handling while the local user is inside an RTC room. Publish,
 * unpublish, subscribe, unsubscribe, stream-type switch and video-size exchange requests are put
 * on a PubSubActionQueue. The public methods for those actions call mRTCCore and post the outcome
 * back as success or failed events through sendMessage, so the follow-up changes (starting
 * streams, clearing URIs, setting subscribe state) run inside handleMessage. Room attribute, IM
 * signal and MCU requests go straight to SignalManager with the current room id. Reconnect and
 * rejoin flows, and releaseRoom, share mRoom and mLocalUser, which enter() sets and releaseRoom()
 * clears.
 */
package cn.rongcloud.rtc.engine;

import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.base.RCAttributeType;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCLocalUserImpl;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;
import cn.rongcloud.rtc.center.stream.RCTinyVideoOutStream;
import cn.rongcloud.rtc.center.stream.RCVideoInputStreamImpl;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.engine.action.PubSubAction;
import cn.rongcloud.rtc.engine.action.PubSubActionQueue;
import cn.rongcloud.rtc.engine.tools.HandleRTCMsgTools;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.NetUtils;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.ResourceTools;
import cn.rongcloud.rtc.utils.RongRTCUtils;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RTCStatusDate;
import io.rong.imlib.model.RTCUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State the engine sits in while joined to a room. The set of subscribed streams is never stored;
 * it is rebuilt from the remote users' subscribe state whenever it is needed.
 */
public class InRoomState extends AbstractBaseState {

  private final static String TAG = "InRoomState";
  /**
   * Built anew on every enter() so that it is bound to the room current at that time.
   */
  private HandleRTCMsgTools mReceivedMsgTools;

  /**
   * Copied from the engine in enter() and set to null in releaseRoom(). The handlers below assume
   * enter() has run.
   */
  private RCLocalUserImpl   mLocalUser;
  private RCRoomImpl        mRoom;
  /**
   * One queue per state instance, given this state. It is cleared on enter and on release, so
   * actions left from a previous room are dropped.
   */
  private PubSubActionQueue mActionQueue = new PubSubActionQueue(this);

  public InRoomState(RTCEngineImpl engine) {
    super(engine);
  }

  @Override
  public void enter() {
    // The local user is read from the room, so the room must be assigned first. super.enter() runs
    // last, after the fields are ready.
    this.mRoom = mEngine.mRoom;
    this.mLocalUser = (RCLocalUserImpl) mRoom.getLocalUser();
    mActionQueue.clear();
    mReceivedMsgTools = new HandleRTCMsgTools(this, mRoom);
    super.enter();
  }

  @Override
  public boolean handleMessage(Message msg, MsgObjectWraper msgObj) {
    // Returns true for every event it consumes, including ones it ignores. Only the default branch
    // returns false, which leaves unknown events unhandled by this state.
    switch (msg.what) {
      /*====handle publish/unpublish/subscribe/unsubscribe/switch stream=====*/
      case RCEvent.EVENT_PUBLISH_STREAMS: {
        // Payload layout: index 0 is the stream list, index 1 is the callback.
        final IRCRTCFailedCallback callback = msgObj.getData(1);
        List<RCRTCOutputStream> streams = msgObj.getData(0);
        mActionQueue.offer(PubSubAction.TYPE_PUBLISH, streams, callback);
        break;
      }
      // Live publishing is queued as the same publish action as a normal publish; only the
      // callback type differs.
      case RCEvent.EVENT_PUBLISH_LIVE_STREAMS: {
        List<RCRTCOutputStream> outputStreams = msgObj.getData(0);
        IRCRTCResultDataCallback callBack = msgObj.getData(1);
        mActionQueue.offer(PubSubAction.TYPE_PUBLISH, outputStreams, callBack);
        break;
      }
      // The payload order mirrors the sendMessage call in publishStreams: streams, resource infos,
      // live info, callback.
      case RCEvent.EVENT_PUBLISH_STREAMS_SUCCESS: {
        onPublishStreamsSuccess(
            (List<RCRTCOutputStream>) msgObj.getData(0),
            (List<MediaResourceInfo>) msgObj.getData(1),
            (RCRTCLiveInfo) msgObj.getData(2),
            (IRCRTCResultDataCallback) msgObj.getData(3)
        );
        break;
      }
      // All four failure events share one handler. It finds the error code and callback by type
      // rather than by index, so their different payload orders are all accepted.
      case RCEvent.EVENT_PUBLISH_STREAMS_FAILED:
      case RCEvent.EVENT_SUBSCRIBE_STREAMS_FAILED:
      case RCEvent.EVENT_UNPUBLISHED_STREAMS_FAILED:
      case RCEvent.EVENT_UNSUBSCRIBE_STREAMS_FAILED: {
        onPubSubFailed(msg, msgObj);
        break;
      }
      case RCEvent.EVENT_UNPUBLISHED_STREAMS: {
        List<RCRTCOutputStream> streams = msgObj.getData(0);
        IRCRTCResultCallback callback = msgObj.getData(1);
        mActionQueue.offer(PubSubAction.TYPE_UNPUBLISHED, streams, callback);
        break;
      }
      // Payload from unpublishedStreams: the streams actually sent (the tiny stream included), the
      // server resource infos, and the callback.
      case RCEvent.EVENT_UNPUBLISHED_STREAMS_SUCCESS: {
        onUnpublishedStreamsSuccess(
            (List<RCRTCOutputStream>) msgObj.getData(0),
            (List<MediaResourceInfo>) msgObj.getData(1),
            (IRCRTCResultDataCallback) msgObj.getData(2)
        );
        break;
      }
      // A switch and a subscribe both end by marking the listed streams SUBSCRIBED. For a
      // subscribe the list is the whole subscribed set; for a switch it is only the switched
      // streams.
      case RCEvent.EVENT_SUBSCRIBE_STREAMS_SUCCESS:
      case RCEvent.EVENT_SWITCH_STREAM_SUCCESS: {
        onSubscribeStreamSuccess((List<RCRTCInputStream>) msgObj.getData(0), (IRCRTCResultDataCallback) msgObj.getData(1));
        break;
      }
      case RCEvent.EVENT_SWITCH_STREAM_FAILED: {
        // The stream type is rolled back before the error reaches the caller. The payload is
        // (switch2Aux, streams, errorCode, callback), and onPubSubFailed picks out the last two.
        onSwitchStreamFailed((Boolean) msgObj.getData(0), (List<RCRTCStream>) msgObj.getData(1));
        onPubSubFailed(msg, msgObj);
        break;
      }
      case RCEvent.EVENT_SUBSCRIBE_STREAMS: {
        List<RCRTCInputStream> resource = msgObj.getData(0);
        IRCRTCResultCallback callback = msgObj.getData(1);
        mActionQueue.offer(PubSubAction.TYPE_SUBSCRIBE, resource, callback);
        break;
      }
      case RCEvent.EVENT_UNSUBSCRIBE_STREAMS: {
        final List<RCRTCInputStream> streams = msgObj.getData(0);
        IRCRTCResultCallback callback = msgObj.getData(1);
        mActionQueue.offer(PubSubAction.TYPE_UNSUBSCRIBE, streams, callback);
        break;
      }
      case RCEvent.EVENT_UNSUBSCRIBE_STREAMS_SUCCESS: {
        onUnsubscribeResourcesSuccess((List<RCRTCInputStream>) msgObj.getData(0), (IRCRTCResultDataCallback) msgObj.getData(1));
        break;
      }
      case RCEvent.EVENT_CHANGE_VIDEO_SIZE: {
        // Queued with neither streams nor a callback. The completion event below takes its
        // callback from index 1.
        mActionQueue.offer(PubSubAction.TYPE_EXCHANGE_VIDEO_SIZE, null, null);
        break;
      }
      case RCEvent.EVENT_CHANGE_VIDEO_SIZE_COMPLETE: {
        IRCRTCResultDataCallback callback = msgObj.getData(1);
        // Index 0 holds the error code on failure and null on success. The callback is used
        // without a null check.
        if (msgObj.getData(0) != null) {
          callback.onFailed((RTCErrorCode) msgObj.getData(0));
        } else {
          callback.onSuccess(null);
        }
        break;
      }
      case RCEvent.EVENT_SWITCH_STREAM: {
        IRCRTCResultCallback callBack = msgObj.getData(2);
        // Payload: index 0 is the target flag, index 1 is one input stream, index 2 is the
        // callback. The single stream is wrapped in an immutable one-element list.
        List<RCRTCInputStream> videoStreams = Collections.singletonList((RCRTCInputStream) msgObj.getData(1));
        mActionQueue.offer(PubSubAction.TYPE_SWITCH_STREAM_TYPE, videoStreams, msgObj.getData(0), callBack);
        break;
      }
      case RCEvent.EVENT_MODIFY_RESOURCE: {
        // Not queued. The resource update signal is sent at once, using the local user's current
        // published streams.
        sendModifyResourceSignal((RCOutputStreamImpl) msgObj.getData(0), (Boolean) msgObj.getData(1));
        break;
      }
      case RCEvent.EVENT_SET_MCU_CONFIG: {
        SignalManager.getInstance().setMCUConfig(
            (String) msgObj.getData(0),
            mRoom.getRoomId(),
            mRoom.getSessionId(),
            (String) msgObj.getData(1),
            (IRCRTCResultDataCallback) msgObj.getData(2));
        break;
      }
      /*=========================================================================*/
      case RCEvent.EVENT_LEAVE_ROOM: {
        // Leaving the room also moves this state machine to the disconnecting state (see
        // releaseRoom).
        releaseRoom((IRCRTCResultCallback) msgObj.getData());
        break;
      }
      case RCEvent.EVENT_RECEIVED_MESSAGE: {
        io.rong.imlib.model.Message message = msgObj.getData();
        mReceivedMsgTools.handleRTCMessage(message);
        break;
      }
      case RCEvent.EVENT_RECONNECT: {
        // Reconnects with fromRepublish false and no rejoin or user diff first; compare
        // EVENT_REJOIN_ROOM_SUCCESS.
        reconnect(false);

        break;
      }
      case RCEvent.EVENT_REJOIN_ROOM: {
        // The rejoin result comes back as EVENT_REJOIN_ROOM_SUCCESS, which diffs the users and
        // then reconnects with fromRepublish true.
        mRoom.getPingManager().reJoinRoom(mRoom.getRoomType());
        break;
      }
      case RCEvent.EVENT_REJOIN_ROOM_SUCCESS: {
        List<RTCUser> joinedUsers = msgObj.getData();
        onReJoinRoomSuccess(joinedUsers);
        break;
      }
      case RCEvent.EVENT_RECONNECT_SUCCESS: {
        onStartReconnectSuccess((Pair<List<MediaResourceInfo>, RCRTCLiveInfo>) msgObj.getData());
        break;
      }
      case RCEvent.EVENT_EXCEPTIONAL_QUIT_ROOM: {
        // The listener is told before releaseRoom, because releaseRoom sets mRoom to null.
        if (mRoom.getEventsListener() != null) {
          mRoom.getEventsListener().onLeaveRoom(RCRTCParamsType.LeaveRoomReason.NETWORK_NOT_AVAILABLE.getValue());
        }
        releaseRoom(null);
        break;
      }
      case RCEvent.EVENT_RECONNECT_FAILED: {
        // A failed reconnect becomes an engine-wide error rather than a reply to any single
        // caller.
        RTCEngineImpl.getInstance().engineError(RTCErrorCode.RECONNECT_ERROR);
        break;
      }
      case RCEvent.EVENT_REGISTER_STATUS_REPORT: {
        mEngine.mRTCCore.setRTCStatusReportListener((IRCRTCStatusReportListener) msgObj.getData());
        break;
      }
      case RCEvent.EVENT_UNREGISTER_STATUS_REPORT: {
        mEngine.mRTCCore.setRTCStatusReportListener(null);
        break;
      }
      case RCEvent.EVENT_UNINIT: {
        // Pending deferred messages are dropped and this UNINIT is deferred so it can be handled
        // again later. releaseRoom then moves to the disconnecting state.
        mEngine.clearDeferredMessage();
        mEngine.deferMessage(msg);
        releaseRoom(null);
        break;
      }
      case RCEvent.EVENT_CONNECTION_ADD_TRACK: {
        // Payload: user id, stream tag, media type, and the media track the connection delivered.
        String userid = msgObj.getData(0);
        String tag = msgObj.getData(1);
        RCRTCMediaType mediaType = msgObj.getData(2);
        MediaStreamTrack track = msgObj.getData(3);
        addTrack(userid, tag, mediaType, track);
        break;
      }
      case RCEvent.EVENT_FIRST_FRAME_RENDERED: {
        String userid = msgObj.getData(0);
        String tag = msgObj.getData(1);
        // The remote user id and stream tag are passed to the room's events listener unchanged.
        mRoom.getEventsListener().onFirstRemoteVideoFrame(userid, tag);
        break;
      }
      case RCEvent.EVENT_CREATE_EGLFAILED: {
        // Consumed without any action, so handleMessage still returns true for it.
        break;
      }
      case RCEvent.EVENT_SET_ATTRIBUTE: {
        // The attribute, signal and inner-data cases below pass the payload through to
        // SignalManager, adding only the current room id.
        SignalManager.getInstance().setAttributeValue(
            mRoom.getRoomId(),
            (RCAttributeType) msgObj.getData(0),
            (String) msgObj.getData(1),
            (String) msgObj.getData(2),
            (MessageContent) msgObj.getData(3),
            (IRCRTCResultCallback) msgObj.getData(4));
        break;
      }
      case RCEvent.EVENT_DELETE_ATTRIBUTE: {
        SignalManager.getInstance().deleteAttributes(
            mRoom.getRoomId(),
            (RCAttributeType) msgObj.getData(0),
            (List<String>) msgObj.getData(1),
            (MessageContent) msgObj.getData(2),
            (IRCRTCResultCallback) msgObj.getData(3));

        break;
      }
      case RCEvent.EVENT_GET_ATTRIBUTE: {
        SignalManager.getInstance().getAttributes(
            mRoom.getRoomId(),
            (RCAttributeType) msgObj.getData(0),
            (List<String>) msgObj.getData(1),
            (IRCRTCResultDataCallback) msgObj.getData(2));

        break;
      }
      case RCEvent.EVENT_SEND_IMSIGNAL: {
        SignalManager.getInstance().sendIMSignal(
            mRoom.getRoomId(),
            (MessageContent) msgObj.getData(0),
            (IRongCallback.ISendMessageCallback) msgObj.getData(1));
        break;
      }
      case RCEvent.EVENT_PUT_INNER_DATA: {
        SignalManager.getInstance().rtcPutInnerData(
            mRoom.getRoomId(),
            (RCAttributeType) msgObj.getData(0),
            (String) msgObj.getData(1),
            (String) msgObj.getData(2),
            (MessageContent) msgObj.getData(3),
            (IRCRTCResultCallback) msgObj.getData(4));
        break;
      }
      default:
        return false;
    }
    return true;
  }

  private void addTrack(String userid, String tag, RCRTCMediaType mediaType, MediaStreamTrack track) {
    // A track for a user or stream that is not known is dropped silently. Only video tracks
    // trigger onVideoTrackAdd; audio tracks are attached without notice.
    RCRTCRemoteUser user = mRoom.getRemoteUser(userid);
    if (user == null) {
      return;
    }
    RCRTCInputStream stream = user.getStream(tag, mediaType);
    if (stream != null) {
      stream.setTrack(track);
      if (mediaType == RCRTCMediaType.VIDEO) {
        mRoom.getEventsListener().onVideoTrackAdd(userid, tag);
      }
    }
  }

  // 重加入会议室成功
  private void onReJoinRoomSuccess(List<RTCUser> remoteUsers) {
    // The user list is reconciled before reconnecting, so the subscribed set built inside
    // reconnect comes from the updated remote users.
    mRoom.getPingManager().diffUsers(mRoom, remoteUsers);
    // 开始后续
    reconnect(true);
  }

  private void reconnect(boolean fromRepublish) {
    // Sends the current published streams and the subscribed set to mRTCCore. If the network is
    // down it returns after a log line and posts no event, so neither success nor failure follows.
    FinLog.d(TAG, "reconnect");
    // 判断网络是否可用
    if (!NetUtils.isNetConnected(mEngine.mContext)) {
      FinLog.e(TAG, "Net Work not Connected");
      return;
    }
    // 重发布订阅资源
    mEngine.mRTCCore.reconnectConnection(mRoom.getRoomId(), mRoom.getClientSessionId(), mRoom.getRoomType(),
        fromRepublish, mLocalUser.getStreamsForInternal(), getAllSubscribedStreams(),
        new IRCRTCResultDataCallback<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>>() {
          @Override
          public void onFailed(RTCErrorCode code) {
            FinLog.e(TAG, "reconnectConnection Failed: " + code);
            sendMessage(RCEvent.EVENT_RECONNECT_FAILED);
          }

          @Override
          public void onSuccess(Pair<List<MediaResourceInfo>, RCRTCLiveInfo> data) {
            sendMessage(RCEvent.EVENT_RECONNECT_SUCCESS, data);
          }
        });
  }

  // 开始重连成功
  private void onStartReconnectSuccess(Pair<List<MediaResourceInfo>, RCRTCLiveInfo> data) {
    // Only the resource list of the pair is applied to the local user; the live info in
    // data.second is not used here.
    mLocalUser.updateMediaInfos(data.first);
  }

  /*====================================modify resources=====================================*/
  private void sendModifyResourceSignal(RCOutputStreamImpl modifyStream, boolean isMuteState) {
    // Sends two lists: every published stream that has a URI (under "uris"), and only the changed
    // stream (under "RCRTC:ModifyResource"). Streams without a URI are left out of both. If the
    // changed stream is not among them, no signal is sent. isMuteState is used only in the report;
    // the resource info is built from the stream itself.
    ReportUtil.appTask(ReportUtil.TAG.MODIFYRESOURCE, "media|isOpen", modifyStream.getMediaType().getDescription(), !isMuteState);
    String modifyResourcesUris;
    List<MediaResourceInfo> modifyResourceList = new ArrayList<>();
    JSONArray array = new JSONArray();
    for (RCRTCOutputStream outputStream : mLocalUser.getStreamsForInternal()) {
      if (TextUtils.isEmpty(outputStream.getUri())) continue;
      // 拼接当前拥有的所有流的uri
      MediaResourceInfo info = new MediaResourceInfo(outputStream);
      // Compared by reference, so only the exact published stream object matches.
      if (modifyStream == outputStream) {// 拥有的流中包含需要修改状态的资源，单独设修改的状态
        modifyResourceList.add(info);
      }
      array.put(info.getJsonObject());
    }
    if (modifyResourceList.isEmpty()) {
      FinLog.e(TAG, "sendModifyResourceSignal: modifyResourceList is Null");
      return;
    }
    modifyResourcesUris = array.toString();
    FinLog.i(TAG, "setRTCUserData publish " + modifyResourcesUris);
    RTCStatusDate[] totalResources = {ResourceTools.getStatusDate("uris", modifyResourcesUris)};
    // The changed resource is encoded on its own, separate from the full resource JSON above.
    RTCStatusDate[] modifyResources = {ResourceTools.getStatusDate(
        "RCRTC:ModifyResource", ResourceTools.getURIS(modifyResourceList, true, ""))};
    SignalManager.getInstance().rtcSetUserResource(mRoom.getRoomId(),
        totalResources, "RCRTC:TotalContentResources", modifyResources,
        new IRCRTCResultCallback() {
          @Override
          public void onSuccess() {
            ReportUtil.appRes(ReportUtil.TAG.MODIFYRESOURCE, "code", 0);
          }

          @Override
          public void onFailed(RTCErrorCode errorCode) {
            ReportUtil.appError(ReportUtil.TAG.MODIFYRESOURCE, "code|desc", errorCode.getValue(), errorCode.getReason());
          }
        });
  }

  /*============================ RELEASE ROOM =======================================*/
  /**
   * 每次退出会议后，切换会议前 都需要做的公共操作
   */
  public void releaseRoom(final IRCRTCResultCallback callBack) {
    // Clears the queue, the statistics, the custom rate and FPS flags, the user id table and the
    // default streams, and releases the local user and room before the leave signal is sent. It
    // moves to the disconnecting state right away, without waiting for the leave result.
    ReportUtil.libTask(ReportUtil.TAG.RELEASEROOM, "roomId", getRoomId());
    mActionQueue.clear();
    RongRtcStatMagr.instance.release();
    RongRTCUtils.customRate = false;
    mEngine.version2UserIDs.clear();
    RongRTCUtils.customFPS = false;
    mEngine.mDefaultAudioStream.resetStream();
    mEngine.mDefaultVideoStream.resetStream();
    mLocalUser.release();
    mRoom.release();
    // Captured into a local because mRoom is set to null before the asynchronous leave callback
    // runs.
    final String roomId = mRoom.getRoomId();
    SignalManager.getInstance().leaveRoom(roomId, mRoom.getRoomType(), mRoom.getClientSessionId(),
        new IRCRTCResultCallback() {
          @Override
          public void onSuccess() {
            ReportUtil.libRes(ReportUtil.TAG.RELEASEROOM, roomId);
            // The leave callbacks use only the captured roomId and callBack, never the fields that
            // are cleared below.
            onSuccessCallback(callBack);
          }

          @Override
          public void onFailed(RTCErrorCode errorCode) {
            ReportUtil.libErrorW(ReportUtil.TAG.RELEASEROOM, errorCode, "roomId", roomId);
            onFailedCallback(errorCode, callBack);
          }
        });

    // 此处只是清空引用
    mLocalUser = null;
    // The engine's room reference is cleared along with this state's own.
    mEngine.mRoom = mRoom = null;
    FinLog.i(TAG, "releaseAll end");
    transitionTo(mEngine.mDisConnectingState);
  }

  private void onPubSubFailed(Message msg, MsgObjectWraper msgObjectWraper) {
    // The last RTCErrorCode and the last IRCRTCFailedCallback in the payload win. If either one is
    // missing, the failure is only logged and no caller is told.
    Object[] args = msgObjectWraper.getData();
    IRCRTCFailedCallback callback = null;
    RTCErrorCode errorCode = null;
    for (Object arg : args) {
      if (arg instanceof RTCErrorCode) {
        errorCode = (RTCErrorCode) arg;
      } else if (arg instanceof IRCRTCFailedCallback) {
        callback = (IRCRTCFailedCallback) arg;
      }
    }

    if (callback == null || errorCode == null) {
      FinLog.e(TAG,
          "onPubSubFailed: " + "msg.what=" + msg.what +
              " , callback=" + (callback == null ? "null" : callback.toString()) +
              " , errorCode=" + (errorCode == null ? "null" : errorCode.getValue())
      );
    } else {
      callback.onFailed(errorCode);
    }
  }

  public void unpublishedStreams(final List<RCRTCOutputStream> streams, final IRCRTCResultDataCallback callBack) {

    ReportUtil.libTask(ReportUtil.TAG.UNPUBLISHAVSTREAM, "roomId", getRoomId());

    // 取消发布默认视频流时，同时取消发布其小流
    for (RCRTCOutputStream stream : streams) {
      if (stream == mEngine
          .getDefaultVideoStream() && mEngine.mDefaultVideoStream.getTinyVideoOutStream() != null) {
        // Loop stops after the first match, so the tiny stream is added at most once, and the loop
        // does not go on over the list it just grew.
        streams.add(mEngine.mDefaultVideoStream.getTinyVideoOutStream());
        break;
      }
    }
    // The set passed to the core is the published list with the requested streams removed; the
    // streams to drop are passed separately.
    List<RCRTCOutputStream> currentPublishedStreams = mLocalUser.getStreamsForInternal();
    currentPublishedStreams.removeAll(streams);
    // The same list, tiny stream included, is what the success handler stops and releases.
    final List<RCRTCOutputStream> sendStreams = streams;

    mEngine.mRTCCore.unpublishedStreams(mRoom.getRoomId(), mRoom.getClientSessionId(), mRoom.getRoomType(),
        currentPublishedStreams, getAllSubscribedStreams(), sendStreams,
        new IRCRTCResultDataCallback<List<MediaResourceInfo>>() {
          @Override
          public void onSuccess(List<MediaResourceInfo> mediaResourceInfos) {
            ReportUtil.libRes(ReportUtil.TAG.UNPUBLISHAVSTREAM, getRoomId());
            sendMessage(RCEvent.EVENT_UNPUBLISHED_STREAMS_SUCCESS, sendStreams, mediaResourceInfos, callBack);
          }

          @Override
          public void onFailed(RTCErrorCode errorCode) {
            ReportUtil.libError(ReportUtil.TAG.UNPUBLISHAVSTREAM, errorCode, "roomId", getRoomId());
            sendMessage(RCEvent.EVENT_UNPUBLISHED_STREAMS_FAILED, errorCode, callBack);
          }
        });
  }

  private void onUnpublishedStreamsSuccess(final List<RCRTCOutputStream> sendStreams, List<MediaResourceInfo> mediaInfos, IRCRTCResultDataCallback callBack) {
    // For each sent stream: stop it, clear its URI, release it unless it is a default stream, and
    // remove it from the published list. The server's resource infos are applied afterwards.
    for (RCRTCOutputStream stream : sendStreams) {
      RCOutputStreamImpl outputStream = (RCOutputStreamImpl) stream;
      outputStream.stop();
      // Every unpublished stream loses its URI. The default audio and video streams are kept, so
      // they can be published again. Any other stream is released.
      outputStream.setUri(null);
      if (stream != mEngine.getDefaultAudioStream() && stream != mEngine.getDefaultVideoStream()) {
        ((RCStreamImpl) stream).release();
        if (stream instanceof RCTinyVideoOutStream) {
          // Once the released tiny stream is detached, a later publish of the default video
          // creates a fresh one.
          mEngine.mDefaultVideoStream.setTinyVideoOutStream(null);
        }
      }
      mLocalUser.removePublishedStream(stream);
    }
    mLocalUser.updateMediaInfos(mediaInfos);
    // The callback is called without a null check.
    callBack.onSuccess(null);
  }

  public void publishStreams(final List streams, final IRCRTCResultDataCallback callBack) {
    // Example with tiny streams enabled: published [audio], publish [defaultVideo] gives streams
    // [defaultVideo, tiny] and a full set of [audio, defaultVideo, tiny]. The core receives the
    // full set and the new streams separately.
    ReportUtil.libTask(ReportUtil.TAG.PUBLISHAVSTREAM, "roomId", getRoomId());

    List<RCRTCOutputStream> preStreams = mLocalUser.getStreamsForInternal();

    if (mEngine.mEnableTinyStream) {
      // A tiny stream is created only when the default video is being published and none exists
      // yet. A second publish reuses the existing one.
      if (streams.contains(mEngine.getDefaultVideoStream()) && mEngine.mDefaultVideoStream.getTinyVideoOutStream() == null) {
        RCTinyVideoOutStream tinyVideoOutStream = new RCTinyVideoOutStream(this.mEngine.mUserId);
        mEngine.mDefaultVideoStream.setTinyVideoOutStream(tinyVideoOutStream);
        streams.add(tinyVideoOutStream);
      }
    }
    preStreams.addAll(streams);
    mEngine.mRTCCore.publishStream(mRoom.getRoomId(), mRoom.getClientSessionId(), mRoom.getRoomType(),
        preStreams, streams, getAllSubscribedStreams(),
        new IRCRTCResultDataCallback<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>>() {
          @Override
          public void onSuccess(Pair<List<MediaResourceInfo>, RCRTCLiveInfo> pair) {
            ReportUtil.libRes(ReportUtil.TAG.PUBLISHAVSTREAM, getRoomId());
            // The success event carries the raw streams list, including any tiny stream added
            // here.
            sendMessage(RCEvent.EVENT_PUBLISH_STREAMS_SUCCESS, streams, pair.first, pair.second, callBack);
          }

          @Override
          public void onFailed(RTCErrorCode errorCode) {
            ReportUtil.libErrorW(ReportUtil.TAG.PUBLISHAVSTREAM, errorCode, "roomId", getRoomId());
            sendMessage(RCEvent.EVENT_PUBLISH_STREAMS_FAILED, errorCode, streams, callBack);
          }
        });
  }

  private void onPublishStreamsSuccess(List<RCRTCOutputStream> streams, List<MediaResourceInfo> mediaInfos,
                                       RCRTCLiveInfo liveInfo, IRCRTCResultDataCallback callBack) {

    // Each published stream is matched to the first resource info with the same media type and
    // tag. Every match gets its media info updated, but only the streams from this publish are
    // started. Streams with no matching info are left unchanged.
    mLocalUser.addPublishedStream(streams);
    for (RCRTCOutputStream localStream : mLocalUser.getStreamsForInternal()) {
      for (MediaResourceInfo resourceInfo : mediaInfos) {
        if (resourceInfo.getType() == localStream.getMediaType() &&
            resourceInfo.getTag().equals(localStream.getTag())) {
          RCOutputStreamImpl localStreamImpl = (RCOutputStreamImpl) localStream;
          localStreamImpl.updateMediaInfo(resourceInfo);
          if (streams.contains(localStream)) {
            localStreamImpl.start();
          }
          break;
        }
      }
    }
    callBack.onSuccess(liveInfo);
  }

  /**
   * 将传入的流加入到已经订阅过的流中，一并订阅
   */
  public void subscribeStreams(List<? extends RCRTCInputStream> resources, IRCRTCResultDataCallback callBack) {
    // Validates against the streams of every remote user and fails at once if a requested one is
    // missing. Otherwise it merges the request into the current subscribed set without duplicates,
    // e.g. subscribed [A] plus request [A, B] gives [A, B], and subscribes the whole set.
    ReportUtil.libTask(ReportUtil.TAG.ENGINESUBSCRIBESTREAMS, "roomId|streams", mRoom.getRoomId(), ReportUtil.resourceToString(resources));

    List<RCRTCInputStream> remoteStreams = new ArrayList<>();
    for (RCRTCRemoteUser user : mRoom.getRemoteUsers()) {
      remoteStreams.addAll(user.getStreams());
    }
    // 判断订阅的是否不存在资源：
    if (RongRTCUtils.resourceNotExist(remoteStreams, resources)) {
      ReportUtil.libErrorW(ReportUtil.TAG.ENGINESUBSCRIBESTREAMS, RTCErrorCode.RongRTCCodeSubscribeNotExistResources, "roomId", mRoom.getRoomId());
      callBack.onFailed(RTCErrorCode.RongRTCCodeSubscribeNotExistResources);
      return;
    }
    List<IStreamResource> allSub = getAllSubscribedStreams();

    for (RCRTCInputStream resource : resources) {
      if (!allSub.contains(resource)) {
        allSub.add(resource);
      }
    }

    onSubScribeStreams(allSub, callBack, ReportUtil.TAG.ENGINESUBSCRIBESTREAMS);
  }

  public void resubscribeStreams(IRCRTCResultDataCallback callBack) {
    // Sends the current subscribed set again, unchanged.
    ReportUtil.libTask(ReportUtil.TAG.RESUBSCRIBESTREAMS, "roomId", getRoomId());

    onSubScribeStreams(getAllSubscribedStreams(), callBack, ReportUtil.TAG.RESUBSCRIBESTREAMS);
  }

  private void onSubScribeStreams(final List<? extends IStreamResource> allSubStreams, final IRCRTCResultDataCallback callBack, final ReportUtil.TAG tag) {
    // The success event carries the whole set that was sent, so streams subscribed before are
    // marked SUBSCRIBED again along with the new ones.
    mEngine.mRTCCore.subscribeStreams(mRoom.getRoomId(), mRoom.getClientSessionId(), mRoom.getRoomType(),
        mLocalUser.getStreamsForInternal(), allSubStreams, new IRCRTCResultCallback() {
          @Override
          public void onSuccess() {
            // A null tag skips reporting but still posts the result events.
            if (tag != null) {
              ReportUtil.libRes(tag, getRoomId());
            }
            sendMessage(RCEvent.EVENT_SUBSCRIBE_STREAMS_SUCCESS, allSubStreams, callBack);
          }

          @Override
          public void onFailed(RTCErrorCode errorCode) {
            if (tag != null) {
              ReportUtil.libErrorW(tag, errorCode, "roomId", getRoomId());
            }
            sendMessage(RCEvent.EVENT_SUBSCRIBE_STREAMS_FAILED, errorCode, callBack);
          }
        });
  }

  private void onSubscribeStreamSuccess(List<? extends RCRTCInputStream> resources, IRCRTCResultDataCallback callBack) {
    // Every stream in the list must be an RCInputStreamImpl, or the cast fails.
    for (RCRTCInputStream resource : resources) {
      RCInputStreamImpl input = (RCInputStreamImpl) resource;
      input.setSubscribeState(RCRTCSubscribeState.SUBSCRIBED);
    }
    callBack.onSuccess(null);
  }

  public void unsubscribeStreams(final List<? extends RCRTCInputStream> resources,
                                 final IRCRTCResultDataCallback callBack) {
    // The existence check works as in subscribeStreams. The core gets the remaining subscribed set
    // and the streams to drop. On success only the dropped streams go back to INIT.
    ReportUtil.libTask(ReportUtil.TAG.UNSUBSCRIBEAVSTREAM, "roomId|streams", getRoomId(), ReportUtil.resourceToString(resources));
    List<RCRTCInputStream> remoteStreams = new ArrayList<>();
    for (RCRTCRemoteUser user : mRoom.getRemoteUsers()) {
      remoteStreams.addAll(user.getStreams());
    }
    // 判断取消订阅的是否不存在资源：
    if (RongRTCUtils.resourceNotExist(remoteStreams, resources)) {
      ReportUtil.libErrorW(ReportUtil.TAG.UNSUBSCRIBEAVSTREAM, RTCErrorCode.RongRTCCodeUnsubscribeNotExistResources, "roomId", mRoom.getRoomId());
      callBack.onFailed(RTCErrorCode.RongRTCCodeUnsubscribeNotExistResources);
      return;
    }
    List<IStreamResource> allSubResources = getAllSubscribedStreams();
    allSubResources.removeAll(resources);
    mEngine.mRTCCore.unsubscribeStreams(mRoom.getRoomId(), mRoom.getClientSessionId(), mRoom.getRoomType(),
        mLocalUser.getStreamsForInternal(), allSubResources, resources, new IRCRTCResultCallback() {
          @Override
          public void onSuccess() {
            ReportUtil.libRes(ReportUtil.TAG.UNSUBSCRIBEAVSTREAM, getRoomId());
            sendMessage(RCEvent.EVENT_UNSUBSCRIBE_STREAMS_SUCCESS, resources, callBack);
          }

          @Override
          public void onFailed(RTCErrorCode errorCode) {
            ReportUtil.libErrorW(ReportUtil.TAG.UNSUBSCRIBEAVSTREAM, errorCode, getRoomId());
            sendMessage(RCEvent.EVENT_UNSUBSCRIBE_STREAMS_FAILED, errorCode, callBack);
          }
        });
  }

  private String getRoomId() {
    return mEngine.getRoomId();
  }

  private void onUnsubscribeResourcesSuccess(List<? extends RCRTCInputStream> resources, IRCRTCResultDataCallback callBack) {
    for (RCRTCInputStream resource : resources) {
      RCInputStreamImpl input = (RCInputStreamImpl) resource;
      // INIT keeps these streams out of getAllSubscribedStreams, so later requests no longer send
      // them.
      input.setSubscribeState(RCRTCSubscribeState.INIT);
    }
    callBack.onSuccess(null);
  }

  public void switchStream(final boolean switch2Aux,
                           final List<RCRTCInputStream> resources,
                           final IRCRTCResultDataCallback callBack) {
    // The stream type is set before the request is sent. The streams are then merged into the
    // subscribed set, and the whole set is subscribed again. On failure, onSwitchStreamFailed
    // flips the type back.
    ReportUtil.libTask(ReportUtil.TAG.SWITCHSTREAMTINYORNORMAL, "roomId|isTiny", getRoomId(), switch2Aux);
    for (RCRTCStream s : resources) {
      ((RCVideoInputStreamImpl) s)
          .setStreamType(switch2Aux ? RCRTCStreamType.TINY : RCRTCStreamType.NORMAL);
    }

    List<IStreamResource> allSubResources = getAllSubscribedStreams();
    for (RCRTCInputStream s : resources) {
      if (!allSubResources.contains(s)) {
        allSubResources.add(s);
      }
    }
    mEngine.mRTCCore.subscribeStreams(mRoom.getRoomId(), mRoom.getClientSessionId(), mRoom.getRoomType(),
        mLocalUser.getStreamsForInternal(), allSubResources, new IRCRTCResultCallback() {
          @Override
          public void onSuccess() {
            ReportUtil.libRes(ReportUtil.TAG.SWITCHSTREAMTINYORNORMAL, "code", 0);
            sendMessage(RCEvent.EVENT_SWITCH_STREAM_SUCCESS, resources, callBack);
          }

          @Override
          public void onFailed(RTCErrorCode errorCode) {
            ReportUtil.libError(ReportUtil.TAG.SWITCHSTREAMTINYORNORMAL, "code|desc", errorCode.getValue(), errorCode.getReason());
            // Carries the flag so the failure handler knows which type to restore.
            sendMessage(RCEvent.EVENT_SWITCH_STREAM_FAILED, switch2Aux, resources, errorCode, callBack);
          }
        });
  }

  private void onSwitchStreamFailed(boolean switch2Aux, List<RCRTCStream> resources) {
    // Sets the opposite of the requested type: a failed switch to TINY restores NORMAL, and a
    // failed switch to NORMAL restores TINY. Whatever type the stream had before is not looked at.
    for (RCRTCStream s : resources) {
      ((RCVideoInputStreamImpl) s).setStreamType(!switch2Aux ? RCRTCStreamType.TINY : RCRTCStreamType.NORMAL);
    }
  }

  /**
   * 交换视频大小流
   */
  public void exchangeVideoSize(final IRCRTCResultDataCallback callBack) {
    // Sends the published set and the subscribed set. Both outcomes post
    // EVENT_CHANGE_VIDEO_SIZE_COMPLETE, with the error at index 0 on failure and null on success.
    ReportUtil.libTask(ReportUtil.TAG.EXCHANGEVIDEOSIZE, "roomId", getRoomId());
    mEngine.mRTCCore.exchangeVideoSize(mRoom.getRoomId(), mRoom.getClientSessionId(), mRoom.getRoomType(),
        getAllPubStreams(), getAllSubscribedStreams(), new IRCRTCResultCallback() {
          @Override
          public void onSuccess() {
            ReportUtil.libRes(ReportUtil.TAG.EXCHANGEVIDEOSIZE, "code", 0);
            sendMessage(RCEvent.EVENT_CHANGE_VIDEO_SIZE_COMPLETE, null, callBack);
          }

          @Override
          public void onFailed(RTCErrorCode errorCode) {
            ReportUtil.libError(ReportUtil.TAG.EXCHANGEVIDEOSIZE, "code|desc", errorCode.getValue(), errorCode.getReason());
            sendMessage(RCEvent.EVENT_CHANGE_VIDEO_SIZE_COMPLETE, errorCode, callBack);
          }
        });
  }

  private List<IStreamResource> getAllPubStreams() {

    // Copies the published streams into a new list typed as IStreamResource, the type the core
    // call takes.
    List<RCRTCOutputStream> localStreams = mLocalUser.getStreamsForInternal();
    List<IStreamResource> total = new ArrayList<>();
    total.addAll(localStreams);
    return total;
  }

  /**
   * 直接当前Users中拿到已经订阅资源的列表
   *
   * @return 返回已经订阅的资源
   */
  private List<IStreamResource> getAllSubscribedStreams() {

    // A new list is built on each call from the streams whose state is SUBSCRIBED. Callers may add
    // to it or remove from it without changing any user or stream.
    List<RCRTCRemoteUser> users = mRoom.getRemoteUsers();
    List<IStreamResource> alreadySubStreams = new ArrayList<>();
    for (RCRTCRemoteUser user : users) {

      List<RCRTCInputStream> inputs = user.getStreams();
      for (RCRTCInputStream stream : inputs) {
        RCInputStreamImpl is = (RCInputStreamImpl) stream;
        if (is.getSubscribeState() == RCRTCSubscribeState.SUBSCRIBED) {
          alreadySubStreams.add(is);
        }
      }
    }
    return alreadySubStreams;
  }

  // 有用户离开的时候调用这个发送交换信令更新消息
  public void userLeft(RCRTCRemoteUser user) {
    // Renegotiates with the current published and subscribed sets after a user leaves. Both
    // results are ignored, so a failure here goes unreported.
    mEngine.mRTCCore.exchangeRemoteSDP(false, mRoom.getRoomId(), mRoom.getClientSessionId(), mRoom.getRoomType(), mLocalUser.getStreamsForInternal(),
        getAllSubscribedStreams(), new IRCRTCResultDataCallback<Pair<List<MediaResourceInfo>, JSONObject>>() {
          @Override
          public void onFailed(RTCErrorCode e) {
          }

          @Override
          public void onSuccess(Pair<List<MediaResourceInfo>, JSONObject> data) {

          }
        });
  }

  public PubSubActionQueue getPubSubQueue() {
    // Gives out the queue itself, not a copy.
    return mActionQueue;
  }

  @Override
  public String getName() {
    // The state name is the same string as the log tag.
    return TAG;
  }
}
