/*
 * Runs every publish, unpublish, subscribe, unsubscribe, live-subscribe and resolution-change
 * negotiation for one user on one peer connection. Each asynchronous public method wraps its sync
 * counterpart in a PubSubTask on a shared queue and hands the callback to that task. Most sync
 * paths check that the connection is usable, create and set a local offer, send it through
 * SignalManager, apply the returned remote SDP and then send a resource signal. The connection,
 * the stream count limit and the last live info are shared by all tasks. release stops the queue
 * and releases the connection from the queue's stop callback.
 */
package cn.rongcloud.rtc.webrtc;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.report.RTCStatusReportManager;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.base.DataResult;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.stream.RCRTCLiveInfoImpl;
import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.proxy.ReConnectTool;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RTCSDPTools;
import cn.rongcloud.rtc.utils.ResourceTools;
import cn.rongcloud.rtc.webrtc.task.PubSubTask;
import cn.rongcloud.rtc.webrtc.task.PubSubTaskQueue;

import io.rong.imlib.model.RTCStatusDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RTCPubSubManager {
    private static final String TAG = "RTCPubSubManager";
    /**
     * Set to null only by the runnable passed to the queue's stop in release, so each sync path
     * checks isAllowPubSub before using it.
     */
    private RTCConnectionHolder mRTCConnection;
    private String mUserId;
    private PeerConnectionFactoryHolder mFactoryManager;
    /**
     * Compared with getPublishedStreamSize only for resources whose stream id is not on the
     * connection yet, so adding tracks to an existing stream never hits the limit.
     */
    private int mMaxStreamCount;

    /**
     * Becomes null right after release calls stop, which turns later offerTask and clearTask calls
     * into no-ops.
     */
    private PubSubTaskQueue mTaskQueue;

    private RTCStatusReportManager mReportManager;
    // The last live info a publish in this room gave: the next one shares its push URLs and mix config.
    private RCRTCLiveInfoImpl mLiveInfo;

    /**
     * Only stores the given collaborators and creates a fresh task queue. No connection work
     * happens until a task runs.
     */
    protected RTCPubSubManager(
            RTCConnectionHolder connection,
            String userId,
            PeerConnectionFactoryHolder factoryManager,
            int maxStreamCount,
            RTCStatusReportManager reportManager) throws NullPointerException {
        this.mRTCConnection = connection;
        this.mUserId = userId;
        this.mFactoryManager = factoryManager;
        this.mMaxStreamCount = maxStreamCount;
        this.mTaskQueue = new PubSubTaskQueue();
        this.mReportManager = reportManager;
    }

    /**
     * newPubList holds the resources whose tracks get attached in this call. pubList and subList
     * go to the offer signal and the bitrate totals. The queued run never restarts ICE.
     */
    public void publishStreams(
            final String roomId,
            final String sessionId,
            final RCRTCRoomType roomType,
            final List<? extends IStreamResource> pubList,
            final List<? extends IStreamResource> newPubList,
            final List<? extends IStreamResource> subList,

            final @Nullable IRCRTCResultDataCallback<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>> callback) {
        offerTask(new PubSubTask(callback) {
            @Override
            protected DataResult handleTask() {
                return syncPublishStreams(false, roomId, sessionId, roomType, pubList, newPubList, subList);
            }
        });
    }

    /**
     * Runs on the caller's thread and bypasses the task queue, so callers must not overlap it with
     * queued tasks. restartICE is passed as the offer's iceRestart flag.
     */
    public DataResult<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>> syncPublishStreams(
            boolean restartICE,
            final String roomId,
            final String sessionId,
            final RCRTCRoomType roomType,
            final List<? extends IStreamResource> pubList,
            final List<? extends IStreamResource> newPubList,
            final List<? extends IStreamResource> subList) {
        if (!isAllowPubSub()) {
            return DataResult.create(RTCErrorCode.RongRTCCodeRTCConnectionIsNull).getResult();
        }
        // An empty or null newPubList fails as a parameter error before any stream or track is
        // touched.
        if (isEmpty(newPubList)) {
            return DataResult.create(RTCErrorCode.RongRTCCodeParameterError).getResult();
        }

        // The count check runs before each resource that needs a new stream is added. A refused
        // publish takes off the resources added in earlier iterations, as a failed one does.
        for (IStreamResource streamResource : newPubList) {
            // Example: with a max of 2 and 2 streams already published, a resource whose stream id
            // is already on the connection passes, but one with a new stream id fails and rolls
            // back earlier additions.
            if (mRTCConnection.getMediaStream(streamResource.getStreamId()) == null
                    && mRTCConnection.getPublishedStreamSize() >= mMaxStreamCount) {
                return onPublishFailed(roomId, RTCErrorCode.RongRTCCodePublishStreamsHasReachedMaxCount, newPubList);
            }
            // Reuses the connection's stream for this id or asks the factory for a new local one,
            // which addStream below then attaches.
            MediaStream mediaStream = getAndCreateLocalMediaStream(streamResource.getStreamId());
            // bindingTrack runs before getTrack is read for the stream, encryption and report
            // steps below.
            mFactoryManager.bindingTrack(streamResource);

            // This failure returns directly rather than through onPublishFailed, so tracks
            // attached in earlier iterations stay on their streams.
            if (!mRTCConnection.addStream(mediaStream)) {
                return DataResult.create(RTCErrorCode.ConnectionAddStreamFailed).getResult();
            }
            if (streamResource instanceof ILocalVideoStreamResource) {
                // Preserved local video tracks go through addPreservedTrack, which needs the
                // VideoTrack cast. Every other track uses addTrack.
                if (((ILocalVideoStreamResource) streamResource).isPreserved()) {
                    mediaStream.addPreservedTrack((VideoTrack) streamResource.getTrack());
                } else {
                    mediaStream.addTrack(streamResource.getTrack());
                }
            } else {
                mediaStream.addTrack(streamResource.getTrack());
            }
            mRTCConnection.bindStreamEncryption(streamResource.getTrack());
            // The report is keyed by the track id, which removeStreams later uses to remove it.
            mReportManager.addReport(mUserId, mediaStream.getId(), streamResource.getTrack().id());
        }

        // The offer's bitrate totals come from pubList, not newPubList.
        DataResult<Pair<List<MediaResourceInfo>, JSONObject>> pairDataResult = syncExchangeRemoteSDP(restartICE, roomId, sessionId, pubList, subList, roomType);

        // Any failure after the loop detaches every track in newPubList through onPublishFailed,
        // including tracks on streams that existed before this call.
        if (pairDataResult.isFailed()) {
            return onPublishFailed(roomId, pairDataResult.getErrorCode(), newPubList);
        }
        List<MediaResourceInfo> localDescriptionList = pairDataResult.getData().first;
        FinLog.i(TAG, "publish-exchangeRemoteSDP success");
        // Runs only after the remote SDP is applied, and uses the resource list returned by that
        // exchange.
        DataResult signalSizeCheckResult = syncSendIMSignal(roomId, pubList, newPubList, localDescriptionList);

        if (signalSizeCheckResult.isFailed()) {
            return onPublishFailed(roomId, signalSizeCheckResult.getErrorCode(), newPubList);
        }

        // The publish stat is reported only when both the SDP exchange and the signal succeed.
        RongRtcStatMagr.instance.reportPublish(true, newPubList);
        return getExchangeSDPDataResult(roomId, roomType, pairDataResult, localDescriptionList);
    }

    /**
     * Meeting rooms get a null live info. Other rooms need a live description JSON from the
     * signal: a missing one gives LiveInfoIsNull, and a parse failure gives JsonParseError. In
     * both error cases no data is set and mLiveInfo keeps its old value.
     */
    private DataResult<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>> getExchangeSDPDataResult(String roomId, RCRTCRoomType roomType, DataResult<Pair<List<MediaResourceInfo>, JSONObject>> pairDataResult, List<MediaResourceInfo> localDescriptionList) {
        DataResult.DataResultInternal dataResultInternal = DataResult.create();
        if (roomType == RCRTCRoomType.MEETING) {
            dataResultInternal.data = Pair.create(localDescriptionList, null);
        } else {
            JSONObject liveDescription = pairDataResult.getData().second;
            if (liveDescription != null) {
                try {
                    // The has check makes a missing liveUrl key give null instead of a
                    // JSONException from getString.
                    String liveUrl = liveDescription.has("liveUrl")
                            ? liveDescription.getString("liveUrl")
                            : null;
                    // optString gives an empty string when configUrl is absent. The previous
                    // mLiveInfo is passed in, and the new object replaces it only on this success
                    // path.
                    mLiveInfo = new RCRTCLiveInfoImpl(roomId, liveUrl, mUserId, liveDescription.optString("configUrl"), mLiveInfo);
                    dataResultInternal.data = Pair.create(localDescriptionList, mLiveInfo);
                } catch (Exception e) {
                    FinLog.e(TAG, e.getMessage());
                    dataResultInternal.errorCode = RTCErrorCode.JsonParseError;
                }
            } else {
                // Non-meeting rooms must return live info
                dataResultInternal.errorCode = RTCErrorCode.LiveInfoIsNull;
            }
        }
        return dataResultInternal.getResult();
    }

    /**
     * Sends the user resource signal after a successful SDP exchange for a publish.
     */
    private DataResult syncSendIMSignal(String roomId, List<? extends IStreamResource> pubList, List<? extends IStreamResource> newPubList, List<MediaResourceInfo> localDescriptionList) {
        // A non-null result carries an unpublish URI payload and a list of resources to republish,
        // derived by comparing the exchanged list with pubList.
        ResourceTools.RepublishInfo republishInfo = ResourceTools.getUnpubJSON(localDescriptionList, pubList);
        // The full exchanged list becomes a JSON array string sent under the "uris" key.
        String localJsonUris = mediaResourceInfoListToJson(localDescriptionList);
        // Resources from the exchanged SDP that match the streams being published
        List<MediaResourceInfo> localNeedPubList = new ArrayList<>();
        if (!isEmpty(newPubList)) {
            // For each new resource, the first description entry with the same media type and tag
            // is collected. Entries of other types fall through. Example: for video tag "cam"
            // against audio "cam", video "screen", video "cam", only the third is added.
            for (IStreamResource streamResource : newPubList) {
                for (MediaResourceInfo resourceInfo : localDescriptionList) {
                    if (streamResource.getMediaType() == resourceInfo.getType() && !TextUtils.equals(streamResource.getTag(), resourceInfo.getTag())) {
                        continue;
                    }
                    if (streamResource.getMediaType() == resourceInfo.getType() &&
                            TextUtils.equals(streamResource.getTag(), resourceInfo.getTag())) {
                        localNeedPubList.add(resourceInfo);
                        break;
                    }
                }
            }
        }
        RTCStatusDate dateLocalJson = ResourceTools.getStatusDate("uris", localJsonUris);
        RTCStatusDate[] publishResourceArr;
        // With republish info the array holds the unpublish entry first, then the publish entry.
        // Without it, only the publish entry is sent.
        if (republishInfo != null) {

            FinLog.e(TAG, "publishResource()->" + "needUnpub:" + republishInfo.getUnpubJSON());
            String unpuberUri = republishInfo.getUnpubJSON();
            RTCStatusDate unpubResourceJson = ResourceTools.getStatusDate("RCRTC:UnpublishResource",
                    unpuberUri);
            if (republishInfo.getRepubList().size() > 0) {
                // Republished resources join the matched ones, so one publish entry covers both.
                localNeedPubList.addAll(republishInfo.getRepubList());
            }
            String puberUri = ResourceTools.getURIS(localNeedPubList, true, "");
            RTCStatusDate publishedResourceJson = ResourceTools.getStatusDate("RCRTC:PublishResource", puberUri);
            publishResourceArr = new RTCStatusDate[]{
                    unpubResourceJson,
                    publishedResourceJson
            };
        } else {
            String puberUri = ResourceTools.getURIS(localNeedPubList, true, "");
            RTCStatusDate publishedResourceJson = ResourceTools.getStatusDate("RCRTC:PublishResource", puberUri);
            publishResourceArr = new RTCStatusDate[]{publishedResourceJson};
        }
        // The result is returned as is, and syncPublishStreams treats a failure here like any
        // other publish failure and rolls back the tracks.
        return SignalManager.getInstance().syncRTCSetUserResource(
                roomId,
                new RTCStatusDate[]{dateLocalJson},
                "RCRTC:TotalContentResources",
                publishResourceArr
        );
    }

    /**
     * Queued like the other operations, so a reconnect never overlaps a publish or subscribe on
     * the same connection.
     */
    public void reConnected(String roomId, String sessionId, RCRTCRoomType roomType, boolean isSendSetResourceSignal, List<? extends IStreamResource> pubList, List<? extends IStreamResource> subList, IRCRTCResultDataCallback<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>> callback) {
        offerTask(new PubSubTask(callback) {
            @Override
            protected DataResult handleTask() {
                return syncReConnected(roomId, sessionId, roomType, isSendSetResourceSignal, pubList, subList);
            }
        });
    }

    /**
     * Always restarts ICE and adds no tracks. The resource message goes through ReConnectTool,
     * which also gets isSendSetResourceSignal. Live info is then built the same way as after a
     * publish.
     */
    private DataResult<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>> syncReConnected(String roomId, String sessionId, RCRTCRoomType roomType, boolean isSendSetResourceSignal, List<? extends IStreamResource> pubList, List<? extends IStreamResource> subList) {
        DataResult<Pair<List<MediaResourceInfo>, JSONObject>> pairDataResult = syncExchangeRemoteSDP(true, roomId, sessionId, pubList, subList, roomType);
        if (pairDataResult.isFailed()) {
            return DataResult.convert(pairDataResult);
        }
        List<MediaResourceInfo> localDescriptionList = pairDataResult.getData().first;
        DataResult dataResult = ReConnectTool.sendSourceMessage(roomId, isSendSetResourceSignal, localDescriptionList, pubList);
        if (dataResult.isFailed()) {
            return DataResult.convert(dataResult);
        }
        return getExchangeSDPDataResult(roomId, roomType, pairDataResult, localDescriptionList);
    }

    /**
     * Queued wrapper that hands back the raw description list and live JSON without sending any
     * resource signal.
     */
    public void exchangeRemoteSDP(final boolean iceRestart, final String roomId, final String sessionId, final RCRTCRoomType roomType, final List<? extends IStreamResource> pubList, final List<? extends IStreamResource> subList, IRCRTCResultDataCallback<Pair<List<MediaResourceInfo>, JSONObject>> callback) {
        offerTask(new PubSubTask(callback) {
            @Override
            protected DataResult handleTask() {
                return syncExchangeRemoteSDP(iceRestart, roomId, sessionId, pubList, subList, roomType);
            }
        });
    }


    /**
     * Shared negotiation step for publish, unpublish, reconnect, resolution change and the first
     * subscribe. The result pairs the description list with the live JSON, which is null when the
     * signal returned only two elements.
     */
    private DataResult<Pair<List<MediaResourceInfo>, JSONObject>> syncExchangeRemoteSDP(boolean iceRestart, String roomId, String sessionId, List<? extends IStreamResource> pubList, List<? extends IStreamResource> subList, RCRTCRoomType roomType) {

        // Read into a local before the check so the later set-remote call uses the same holder the
        // offer was created on.
        RTCConnectionHolder connection = mRTCConnection;

        if (!isAllowPubSub()) {
            return DataResult.create(RTCErrorCode.RongRTCCodeRTCConnectionIsNull).getResult();
        }
        // The same max total is given to the offer and to setRemoteDescription, while the min
        // total is used only for the remote description.
        int totalMaxBitrate = RTCSDPTools.getTotalMaxBitRate(pubList);
        DataResult<SessionDescription> offerResult = connection.syncCreateAndSetOffer(roomId, iceRestart, totalMaxBitrate);

        if (offerResult.isFailed()) {
            return DataResult.convert(offerResult);
        }
        // Signal result: [0] remote SDP, [1] resource list, [2] optional live info
        DataResult signalResult = SignalManager.getInstance().syncSendSDPOffer(roomId, offerResult.getData(), sessionId, pubList, subList, roomType);
        if (signalResult.isFailed()) {
            return DataResult.convert(signalResult);
        }

        // Checked again after the signal round trip because availability is re-read, not assumed
        // from the check made before the offer.
        if (!isAllowPubSub()) {
            return DataResult.create(RTCErrorCode.RongRTCCodeRTCConnectionIsNull).getResult();
        }

        DataResult dataResult = connection.syncSetRemoteDescription((SessionDescription) ((Object[]) signalResult.getData())[0], totalMaxBitrate, RTCSDPTools.getTotalMinBitRate(pubList));
        if (dataResult.isFailed()) {
            return DataResult.convert(dataResult);
        }
        // Copy the local resource state onto the matching resources
        List<MediaResourceInfo> localDescriptionList = (List<MediaResourceInfo>) ((Object[]) signalResult.getData())[1];
        // Each pubList resource copies its state onto the first entry with the same tag and media
        // type. Entries with no matching resource keep the state the signal gave them.
        for (IStreamResource resource : pubList) {
            for (MediaResourceInfo resourceInfo : localDescriptionList) {
                if (TextUtils.equals(resourceInfo.getTag(), resource.getTag()) && resourceInfo.getType() == resource.getMediaType()) {
                    resourceInfo.setRCRTCResourceState(resource.getResourceState());
                    break;
                }
            }
        }
        // The length check keeps a two-element result from throwing when no live JSON is present.
        JSONObject liveDescription = ((Object[]) signalResult.getData()).length > 2
                ? (JSONObject) ((Object[]) signalResult.getData())[2]
                : null;
        return DataResult.create(Pair.create(localDescriptionList, liveDescription)).getResult();
    }

    /**
     * Rolls back the given resources only while the connection is usable. The error code is
     * returned either way.
     */
    private DataResult onPublishFailed(String roomId, RTCErrorCode errorCode, List<? extends IStreamResource> pubList) {
        if (isAllowPubSub()) {
            removeStreams(pubList, mRTCConnection);
        }
        return DataResult.create(errorCode).getResult();
    }

    /**
     * For each resource, its track comes off the stream found by stream id and its report is
     * removed. A stream left with no tracks is removed from the connection and then disposed.
     * Resources whose stream is not on the connection are skipped.
     */
    private void removeStreams(List<? extends IStreamResource> resourceList, RTCConnectionHolder connectionHolder) {
        for (IStreamResource resource : resourceList) {
            MediaStream stream = connectionHolder.getMediaStream(resource.getStreamId());
            MediaStreamTrack track = resource.getTrack();
            if (stream != null) {
                if (track != null) {
                    mReportManager.removeReport(resource.getTrack().id());
                    stream.removeTrack(track);
                }
                if (stream.getAllTrackSize() == 0) {
                    // Drop the stream once it has no tracks left
                    connectionHolder.removeStream(stream);
                    stream.dispose();
                }
            }
        }
    }

    /**
     * unPubList holds the resources to take down. pubList and subList should describe what
     * remains, since they drive the new offer.
     */
    public void unpublishedStreams(final String roomId, final String sessionId, final RCRTCRoomType roomType, final List<? extends IStreamResource> pubList, final List<? extends IStreamResource> subList, final List<? extends IStreamResource> unPubList, final IRCRTCResultDataCallback<List<MediaResourceInfo>> callback) {
        offerTask(new PubSubTask(callback) {
            @Override
            protected DataResult handleTask() {
                return syncUnpublishedStreams(roomId, sessionId, roomType, pubList, subList, unPubList);
            }
        });
    }

    private DataResult<List<MediaResourceInfo>> syncUnpublishedStreams(String roomId, String sessionId, RCRTCRoomType roomType, List<? extends IStreamResource> pubList, List<? extends IStreamResource> subList, List<? extends IStreamResource> unPubList) {
        Log.i("RTCPubSubManager", "syncUnpublishedStreams");
        if (!isAllowPubSub()) {
            return DataResult.create(RTCErrorCode.RongRTCCodeRTCConnectionIsNull).getResult();
        }

        // Tracks are removed before the exchange so the new offer no longer carries them. If the
        // exchange or the signal then fails, they stay removed.
        removeStreams(unPubList, mRTCConnection);

        DataResult<Pair<List<MediaResourceInfo>, JSONObject>> pairDataResult = syncExchangeRemoteSDP(false, roomId, sessionId, pubList, subList, roomType);
        if (pairDataResult.isFailed()) {
            return DataResult.convert(pairDataResult);
        }

        List<MediaResourceInfo> localDescriptionList = pairDataResult.getData().first;
        String localJsonUris = mediaResourceInfoListToJson(localDescriptionList);
        FinLog.d("RTCPubSubManager", "publish = " + localJsonUris);
        // Computed from the list after the exchange, so it reflects the streams that remain.
        ResourceTools.RepublishInfo republishInfo = ResourceTools.getUnpubJSON(localDescriptionList, pubList);
        RTCStatusDate localJsonStatus = ResourceTools.getStatusDate("uris", localJsonUris);
        RTCStatusDate[] publishStatusArr;
        List<MediaResourceInfo> unPubResourceInfos = new ArrayList<>();
        // The unpublish entry lists every stream in unPubList, plus the resources from the
        // republish info when there is one; the publish entry then lists the republished ones.
        for (IStreamResource item : unPubList) {
            // Each unpublished resource becomes a MediaResourceInfo for the unpublish URI list.
            unPubResourceInfos.add(new MediaResourceInfo(item));
        }
        if (republishInfo != null) {
            // Slot 0 holds the unpublish entry and slot 1 the publish entry for the republished
            // resources.
            publishStatusArr = new RTCStatusDate[2];
            unPubResourceInfos.addAll(republishInfo.getNeedUnpubList());
            String uris = ResourceTools.getURIS(unPubResourceInfos, true, "");
            RTCStatusDate unPublishedJsonStatus = ResourceTools.getStatusDate(
                    "RCRTC:UnpublishResource", uris);
            publishStatusArr[0] = unPublishedJsonStatus;

            RTCStatusDate publishedJsonStatus = ResourceTools.getStatusDate(
                    "RCRTC:PublishResource", ResourceTools.getURIS(republishInfo.getRepubList(), true, ""));
            publishStatusArr[1] = publishedJsonStatus;
        } else {

            String uris = ResourceTools.getURIS(unPubResourceInfos, true, "");
            RTCStatusDate unPublishedJsonStatus = ResourceTools.getStatusDate(
                    "RCRTC:UnpublishResource", uris);
            publishStatusArr = new RTCStatusDate[]{
                    unPublishedJsonStatus
            };
        }
        DataResult signalDataResult = SignalManager.getInstance().syncRTCSetUserResource(
                roomId,
                new RTCStatusDate[]{localJsonStatus},
                "RCRTC:TotalContentResources",
                publishStatusArr
        );
        // A signal failure is returned unchanged, and the unpublish stat is not reported.
        if (signalDataResult.isFailed()) {

            return signalDataResult;
        }
        RongRtcStatMagr.instance.reportPublish(false, unPubList);

        // On success the caller gets the full description list from the exchange, not only the
        // unpublished entries.
        return DataResult.create(localDescriptionList).getResult();

    }

    /**
     * Does not attach a newly created stream to the connection. The caller does that through
     * addStream.
     */
    private MediaStream getAndCreateLocalMediaStream(String id) {
        MediaStream mediaStream = mRTCConnection.getMediaStream(id);
        if (mediaStream != null) {
            return mediaStream;
        } else {
            return mFactoryManager.createLocalMediaStream(id);
        }
    }

    /**
     * A null list gives "[]", and so does an empty one, since the array stays empty.
     */
    private String mediaResourceInfoListToJson(List<MediaResourceInfo> localDescriptionList) {
        String localJsonUris = "[]";
        if (localDescriptionList != null) {
            JSONArray jsonArray = new JSONArray();
            for (MediaResourceInfo resourceInfo : localDescriptionList) {
                jsonArray.put(resourceInfo.getJsonObject());
            }
            localJsonUris = jsonArray.toString();
        }
        return localJsonUris;
    }

    public void subscribeStreams(String roomId, String sessionId, RCRTCRoomType roomType, List<? extends IStreamResource> pubList, List<? extends IStreamResource> subList, IRCRTCResultCallback callback) {
        offerTask(new PubSubTask(callback) {
            @Override
            protected DataResult handleTask() {
                return syncSubscribeStreams(roomId, sessionId, roomType, pubList, subList);
            }
        });
    }

    /**
     * Times the whole subscribe and logs the cost on success or the error code on failure. The
     * result is passed through unchanged.
     */
    private DataResult syncSubscribeStreams(String roomId, String sessionId, RCRTCRoomType roomType, List<? extends IStreamResource> pubList, List<? extends IStreamResource> subList) {
        long beginTime = System.currentTimeMillis();
        FinLog.d("RTCPubSubManager", "subscribeResources() run");
        if (!isAllowPubSub()) {

            return DataResult.create(RTCErrorCode.RongRTCCodeRTCConnectionIsNull).getResult();
        }

        DataResult dataResult = subscribeRemoteSDP(roomId, sessionId, pubList, subList, roomType);

        if (dataResult.isFailed()) {
            FinLog.e("RTCPubSubManager", "subscribeResources onFailed() errorCode: " + dataResult.getErrorCode());
        } else {
            FinLog.d("RTCPubSubManager", "subscribeResources onSuccess() costTime = " + (System.currentTimeMillis() - beginTime));
        }
        return dataResult;
    }

    /**
     * Public and not queued, so it runs on the caller's thread. Once any offer has been created,
     * the server's SDP is applied as remote and an answer result is returned. Before that, a full
     * offer exchange runs and its pair result is returned instead, so the data type differs
     * between the two paths.
     */
    public DataResult subscribeRemoteSDP(String roomId, String sessionId, List<? extends IStreamResource> pubList, List<? extends IStreamResource> subList, RCRTCRoomType type) {
        FinLog.i("RTCPubSubManager", "subscribeRemoteSDP");
        if (mRTCConnection.everOfferIsCreated()) {

            // An offer exists already: let the server send the remote offer and answer it
            DataResult dataResult = SignalManager.getInstance().syncSubscribeSDP(roomId, type, sessionId, subList, pubList);
            if (dataResult.isFailed()) {
                FinLog.e("RTCPubSubManager", "subscribeSDP error: " + dataResult.getErrorCode());
                return dataResult;
            }

            // The connection is checked again after the signal call, before the remote description
            // is applied.
            if (!isAllowPubSub()) {

                return DataResult.create(RTCErrorCode.RongRTCCodeRTCConnectionIsNull).getResult();
            }
            FinLog.i("RTCPubSubManager", "subscribeRemoteSDP subscribeSDP onSuccess");
            DataResult setRemoteResult = mRTCConnection.syncSetRemoteDescription((SessionDescription) dataResult.getData(), RTCSDPTools.getTotalMaxBitRate(pubList), RTCSDPTools.getTotalMinBitRate(pubList));
            if (setRemoteResult.isFailed()) {
                FinLog.e("RTCPubSubManager", "setRemoteDescription error: " + setRemoteResult.getErrorCode());
                return setRemoteResult;
            }
            FinLog.i("RTCPubSubManager", "subscribeRemoteSDP subscribeSDP onRemoteSdpSetSuccess");

            // The answer result goes back as is. No resource signal is sent on this path.
            return mRTCConnection.syncCreateAnswer(roomId);
        } else {
            return syncExchangeRemoteSDP(false, roomId, sessionId, pubList, subList, type);
        }
    }

    public void unsubscribeStreams(final String roomId, final String sessionId, final RCRTCRoomType roomType, final List<? extends IStreamResource> pubList, final List<? extends IStreamResource> subList, final List<? extends IStreamResource> unsubList, final IRCRTCResultCallback callback) {
        offerTask(new PubSubTask(callback) {
            @Override
            protected DataResult handleTask() {
                return syncUnsubscribeResources(roomId, sessionId, roomType, pubList, subList, unsubList);
            }
        });
    }

    /**
     * unsubList is used only for the stat report on success. The renegotiation itself is driven by
     * pubList and subList, so the result is the subscribe result.
     */
    public DataResult syncUnsubscribeResources(String roomId, String sessionId, RCRTCRoomType roomType, List<? extends IStreamResource> pubList, List<? extends IStreamResource> subList, List<? extends IStreamResource> unsubList) {

        FinLog.i("RTCPubSubManager", "syncUnsubscribeResources run()");

        if (!isAllowPubSub()) {
            FinLog.e("RTCPubSubManager", "PeerConnection Is Released");
            return DataResult.create(RTCErrorCode.RongRTCCodeRTCConnectionIsNull).getResult();
        }

        DataResult dataResult = subscribeRemoteSDP(roomId, sessionId, pubList, subList, roomType);
        if (dataResult.isFailed()) {
            return dataResult;
        }

        RongRtcStatMagr.instance.reportUnSubscribe(unsubList);
        return dataResult;
    }

    public void subscribeLiveStream(
            final String liveUrl,
            final RCRTCAVStreamType streamType,
            final IRCRTCResultCallback callback) {
        offerTask(new PubSubTask(callback) {
            @Override
            protected DataResult handleTask() {
                return syncSubscribeLiveStream(liveUrl, streamType);
            }
        });
    }

    /**
     * Negotiates with an empty room id, no ICE restart and a bitrate total of 0, then applies the
     * remote description with both bitrate totals at 0. The result is the set-remote result, with
     * no answer step.
     */
    public DataResult syncSubscribeLiveStream(
            final String liveUrl,
            final RCRTCAVStreamType streamType) {

        long beginTime = System.currentTimeMillis();
        FinLog.i("RTCPubSubManager", "subscribeLiveResources() run -- " + liveUrl);
        if (!isAllowPubSub()) {
            FinLog.i("RTCPubSubManager", "subscribeLiveResources() run -- onFailed " +
                    "RongRTCCodeRTCConnectionIsNull");
            return DataResult.create(RTCErrorCode.RongRTCCodeRTCConnectionIsNull).getResult();
        }

        // Any failure below returns the failed result of that step directly.
        DataResult<SessionDescription> offerDataResult = mRTCConnection.syncCreateAndSetOffer("", false, 0);

        if (offerDataResult.isFailed()) {
            return offerDataResult;
        } else {
            FinLog.d("RTCPubSubManager", "subscribeLiveSDP onLocalSdpSetSuccess ");
        }

        // The live URL and stream type go with the offer, and the returned description is the
        // remote SDP.
        DataResult<SessionDescription> descriptionResult = SignalManager.getInstance().syncSubscribeLive(offerDataResult.getData(), liveUrl, streamType);
        if (descriptionResult.isFailed()) {
            return descriptionResult;
        }
        DataResult dataResult = mRTCConnection.syncSetRemoteDescription(descriptionResult.getData(), 0, 0);
        if (dataResult.isFailed()) {
            return dataResult;
        }
        FinLog.i("RTCPubSubManager",
                "subscribeLiveSDP onSuccess() costTime = " + (System.currentTimeMillis() - beginTime));
        return dataResult;
    }

    public void exchangeVideoSize(final String roomId, final String sessionId, final RCRTCRoomType roomType, final List<? extends IStreamResource> pubList, final List<IStreamResource> subList, final IRCRTCResultCallback callback) {
        offerTask(new PubSubTask(callback) {
            @Override
            protected DataResult handleTask() {
                return syncExchangeVideoSize(roomId, sessionId, roomType, pubList, subList);
            }
        });
    }

    /**
     * Renegotiates without ICE restart first. The resolution-change signal is sent only if that
     * succeeds, and its result is what the task returns.
     */
    private DataResult syncExchangeVideoSize(String roomId, String sessionId, RCRTCRoomType roomType, List<? extends IStreamResource> pubList, List<IStreamResource> subList) {
        DataResult<Pair<List<MediaResourceInfo>, JSONObject>> pairDataResult = syncExchangeRemoteSDP(false
                , roomId, sessionId, pubList, subList, roomType);
        if (pairDataResult.isFailed()) {
            return pairDataResult;
        }
        return SignalManager.getInstance().syncResolutionChanged(roomId, roomType, sessionId, pubList);
    }

    /**
     * Usable only while the connection holder exists and reports itself available and the factory
     * holder is set.
     */
    private boolean isAllowPubSub() {
        return mRTCConnection != null && mRTCConnection.isAvailable() && mFactoryManager != null;
    }

    /**
     * Treats null the same as an empty list.
     */
    private boolean isEmpty(List list) {
        return list == null || list.isEmpty();
    }

    /**
     * Public entry for queuing any PubSubTask. Tasks offered after release are dropped silently
     * because the queue is null.
     */
    public void offerTask(PubSubTask task) {
        if (mTaskQueue != null) {
            mTaskQueue.offerTask(task);
        }
    }

    /**
     * Clears pending tasks only while the queue still exists.
     */
    public void clearTask() {
        if (mTaskQueue != null) {
            mTaskQueue.clearTask();
        }
    }

    /**
     * The connection is released and nulled inside the stop callback, when the queue runs it. The
     * queue reference is dropped right after stop is called, so new tasks are ignored from then
     * on.
     */
    public void release() {
        mTaskQueue.stop(new Runnable() {
            @Override
            public void run() {
                mRTCConnection.release();
                mRTCConnection = null;
            }
        });
        mTaskQueue = null;
    }
}
