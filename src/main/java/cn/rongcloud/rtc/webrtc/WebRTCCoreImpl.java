/*
 * Wraps a WebRTC core: loading the class loads the native library, and each instance owns one
 * PeerConnectionFactoryHolder for its whole life. initPeerConnection builds the per-connection
 * objects: a connection holder, a status report manager and an RTCPubSubManager that share that
 * factory. Every publish, subscribe, reconnect and SDP call passes straight to mPubSubManager, so
 * these calls need initPeerConnection first and fail with a NullPointerException after
 * closePeerConnection. closePeerConnection ends only the per-connection state. release also frees
 * the factory and the frame crypto factories, and unregisters the key listener set in the
 * constructor.
 */
package cn.rongcloud.rtc.webrtc;

import android.content.Context;
import android.util.Pair;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.report.RTCStatusReportManager;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.audio.AudioDeviceModule;
import cn.rongcloud.rtc.crypto.CustomFrameDecryptorFactory;
import cn.rongcloud.rtc.crypto.CustomFrameEncryptorFactory;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.List;

import org.json.JSONObject;

public class WebRTCCoreImpl implements IWebRTCCore {

    private static final String TAG = "WebRTCCoreImpl";

    static {
        // Any Throwable from loading, such as an UnsatisfiedLinkError, is logged and rethrown as a
        // RuntimeException. Class initialization then fails, so no instance can be built without
        // the native code.
        try {
            System.loadLibrary("_RongRTC_so");
            FinLog.d(TAG, "'lib_RongRTC_so.so' loaded!");
        } catch (Throwable e) {
            FinLog.e(TAG, e.getMessage());
            throw new RuntimeException("load 'lib_RongRTC_so.so' failed!!");
        }
    }

    private Context mContext;

    private RCRTCConfigImpl mRTCConfig;

    protected PeerConnectionFactoryHolder mRTCFactory;

    private RTCPubSubManager mPubSubManager;

    private RTCStatusReportManager mStatusReport;
    private IRCRTCStatusReportListener mStatusReportListener;

    public WebRTCCoreImpl(Context context, RCRTCConfigImpl config,
                          AudioDeviceModule audioDeviceModule,
                          MediaConstraints audioConstraints) {
        mContext = context;
        mRTCConfig = config;
        // The factory outlives single connections; only release frees it.
        mRTCFactory = new PeerConnectionFactoryHolder(context, config, audioDeviceModule, audioConstraints);
        // The factory is registered with the SignalManager singleton here, and release removes it
        // by passing null.
        SignalManager.getInstance().setObfuscationKeyListener(mRTCFactory);
    }

    @Override
    public void initPeerConnection(String userId, int maxStreamCount, RTCConnectionEvents events) throws NullPointerException {
        // Each call builds a fresh connection holder, report manager and pub-sub manager and
        // replaces the fields; it does not release the previous ones.
        RTCConnectionHolder connectionHolder = new RTCConnectionHolder(mRTCFactory, mRTCConfig, events);
        mStatusReport = new RTCStatusReportManager(connectionHolder, mRTCConfig.getStatusReportInterval());
        // Applies a listener given earlier through setRTCStatusReportListener, so a listener set
        // before this call still receives reports.
        mStatusReport.setRTCStatusReportListener(mStatusReportListener);
        events.setStatusReportManager(mStatusReport);

        // The stats singleton gets the same holder, so its statistics follow the newest
        // connection.
        RongRtcStatMagr.instance.setRTCConnectionHolder(connectionHolder);
        // The pub-sub manager shares the connection holder, factory and report manager built
        // above; maxStreamCount is passed through unchanged.
        mPubSubManager = new RTCPubSubManager(connectionHolder, userId, mRTCFactory, maxStreamCount, mStatusReport);
    }

    @Override
    public void bindingTrack(IStreamResource res) throws NullPointerException {
        mRTCFactory.bindingTrack(res);
    }

    @Override
    public void publishStream(String roomId, String sessionId, RCRTCRoomType roomType, List<? extends IStreamResource> pubList, List<? extends IStreamResource>newPubList, List<? extends IStreamResource> subList, IRCRTCResultDataCallback<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>> callback) {
        mPubSubManager.publishStreams(roomId, sessionId, roomType, pubList, newPubList, subList, callback);
    }

    @Override
    public void unpublishedStreams(String roomId, String sessionId,RCRTCRoomType roomType,  List<? extends IStreamResource> pubList, List<? extends IStreamResource> subList, List<? extends IStreamResource> unPubList, IRCRTCResultDataCallback<List<MediaResourceInfo>> callback) {
        mPubSubManager.unpublishedStreams(roomId, sessionId, roomType, pubList, subList, unPubList, callback);
    }

    @Override
    public void subscribeStreams(String roomId, String sessionId, RCRTCRoomType roomType, List<? extends IStreamResource> pubList, List<? extends IStreamResource> subList, IRCRTCResultCallback callback) {
        mPubSubManager.subscribeStreams(roomId, sessionId, roomType, pubList, subList, callback);
    }

    @Override
    public void unsubscribeStreams(String roomId, String sessionId,RCRTCRoomType roomType,  List<? extends IStreamResource> pubList, List<? extends IStreamResource> subList, List<? extends IStreamResource> unsubList, IRCRTCResultCallback callback) {
        mPubSubManager.unsubscribeStreams(roomId, sessionId,  roomType, pubList, subList, unsubList, callback);
    }

    @Override
    public void subscribeLiveStream(String liveUrl, RCRTCAVStreamType streamType, IRCRTCResultCallback callback) {
        mPubSubManager.subscribeLiveStream(liveUrl, streamType, callback);
    }

    @Override
    public void exchangeVideoSize(String roomId, String sessionId, RCRTCRoomType roomType, List<? extends IStreamResource> pubList, List<IStreamResource>subList, IRCRTCResultCallback callback) {
        mPubSubManager.exchangeVideoSize(roomId, sessionId, roomType, pubList, subList, callback);
    }

    @Override
    public void reconnectConnection(String roomId, String sessionId, RCRTCRoomType roomType, boolean isSendSetResourceSignal, List<? extends IStreamResource> pubList,List<IStreamResource> subList, IRCRTCResultDataCallback<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>> callback) {
     // Delegates to reConnected; isSendSetResourceSignal is passed through unchanged.
     mPubSubManager.reConnected(roomId, sessionId, roomType, isSendSetResourceSignal, pubList, subList, callback);
    }

    @Override
    public void exchangeRemoteSDP(boolean iceRestart, String roomId, String sessionId, RCRTCRoomType roomType, List<? extends IStreamResource> pubList, List<? extends IStreamResource> subList, IRCRTCResultDataCallback<Pair<List<MediaResourceInfo>, JSONObject>> callback) {
        mPubSubManager.exchangeRemoteSDP(iceRestart, roomId, sessionId, roomType, pubList, subList, callback);
    }

    @Override
    public void setRTCStatusReportListener(IRCRTCStatusReportListener listener) {
        // The listener is kept even when no connection exists yet, and initPeerConnection applies
        // it later.
        mStatusReportListener = listener;
        if (mStatusReport != null) {
            mStatusReport.setRTCStatusReportListener(listener);
        }
    }

    @Override
    public void closePeerConnection() {
        FinLog.d(TAG, "closePeerConnection");
        // Each step checks for null, so calling this twice, or before initPeerConnection, does
        // nothing extra.
        if (mPubSubManager != null) {
            mPubSubManager.release();
        }
        mPubSubManager = null;

        if (mStatusReport != null) {
            mStatusReport.stop();
        }
        mStatusReport = null;

        // The listener is cleared too, so a later initPeerConnection runs without one unless it is
        // set again.
        mStatusReportListener = null;
    }

    @Override
    public void release() {
        FinLog.d(TAG, "release");
        // Per-connection objects are released before the factory they were built on.
        closePeerConnection();

        if (mRTCFactory != null) {
            mRTCFactory.release();
        }
        // The native encryptors and decryptors whose sender or receiver was never disposed.
        CustomFrameEncryptorFactory.getInstance().release();
        CustomFrameDecryptorFactory.getInstance().release();
        // Undoes the registration made in the constructor, so SignalManager no longer holds this
        // factory.
        SignalManager.getInstance().setObfuscationKeyListener(null);
    }

}
