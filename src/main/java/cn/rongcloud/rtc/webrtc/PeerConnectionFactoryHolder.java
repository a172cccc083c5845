package cn.rongcloud.rtc.webrtc;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.core.AudioSource;
import cn.rongcloud.rtc.core.DefaultVideoDecoderFactory;
import cn.rongcloud.rtc.core.DefaultVideoEncoderFactory;
import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.PeerConnection;
import cn.rongcloud.rtc.core.PeerConnectionFactory;
import cn.rongcloud.rtc.core.SoftwareVideoDecoderFactory;
import cn.rongcloud.rtc.core.SoftwareVideoEncoderFactory;
import cn.rongcloud.rtc.core.VideoDecoderFactory;
import cn.rongcloud.rtc.core.VideoEncoderFactory;
import cn.rongcloud.rtc.core.VideoSource;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.core.audio.AudioDeviceModule;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.signal.IUpdateUdpObfuscationKeyListener;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.common.RLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 本类主要用于管理由rongcloud构造并持有的pcFactory。
 */
public class PeerConnectionFactoryHolder implements IUpdateUdpObfuscationKeyListener {

    private static final String TAG = "PCFactoryHolder";

    private static final boolean UDP_ENCRYPT_SUPPORT = true;

    /**
     * Holds video tracks created for preserved resources so they stay referenced until
     * disposePreservedTracks disposes them; tracks of other resources are not kept here.
     */
    private List<VideoTrack> mPreservedTracks = new ArrayList<>();

    /**
     * Null when building the factory threw and after release; each creating method checks it.
     */
    private PeerConnectionFactory factory;
    /**
     * Applied to every audio source created by onCreateAudioTrack.
     */
    private MediaConstraints audioConstraints;

    public PeerConnectionFactoryHolder(Context context, RCRTCConfigImpl rtcConfig,
                                       AudioDeviceModule audioDevice,
                                       MediaConstraints audioConstraints) {
        this.audioConstraints = audioConstraints;
        createRongRTCConnectionFactory(context, rtcConfig, audioDevice);
    }

    /**
     * 创建本类持有的pcFactory实例
     *
     * @param context
     * @param rtcConfig
     * @param audioDevice
     */
    private void createRongRTCConnectionFactory(Context context, RCRTCConfigImpl rtcConfig,
                                                AudioDeviceModule audioDevice) {
        // Any exception while building is only logged, so construction still succeeds but leaves
        // the factory null, and later calls behave as they do on a released holder.
        try {
            FinLog.v(TAG, "createRongRTCConnectionFactory");
            // The constructor is the only caller, so this guard only keeps an existing factory
            // from being replaced.
            if (factory != null) {
                FinLog.v(TAG, "factory is not null!  " + factory);
                return;
            }

            FinLog.d(TAG, "rtcConfig - " + rtcConfig.toString());

            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            options.disableNetworkMonitor = true;
            // Encryption starts off and is turned back on only when SRTP is enabled in the config.
            options.disableEncryption = true;

            if (rtcConfig.isSRTPEnable()) {
                options.disableEncryption = false;
            }

            // Process-wide initialization; the field trial string uses WebRTC's Name/Value/ pairs
            // to advertise the timestamp offset, absolute send time and audio level header
            // extensions.
            PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context)
                            .setFieldTrials("WebRTC-TimestampOffsetAdvertised/Enabled/" +
                                    "WebRTC-AbsSendAdvertised/Enabled/" +
                                    "WebRTC-AudioLevelAdvertised/Enabled/")
                            .setEnableInternalTracer(true)
                            .createInitializationOptions());


            VideoEncoderFactory encoderFactory;
            VideoDecoderFactory decoderFactory;


            // Stays null unless texture encoding is on, in which case the hardware codec factories
            // share the engine's EGL context.
            EglBase.Context eglBaseContext = null;

            if (rtcConfig.isEncoderTexture()) {
                eglBaseContext = RTCEngineImpl.getInstance().getEglBaseContext();
            }

            FinLog.d(TAG, "videoConfig: isHardWareEncode " + rtcConfig.isHardWareEncoder());
            // No use HW encoder
            if (!rtcConfig.isHardWareEncoder()) {
                FinLog.e(TAG, "No use HW encoder !");
                encoderFactory = new SoftwareVideoEncoderFactory();
            } else {
                // Hardware path; whether the high profile is enabled comes from the config.
                encoderFactory = new DefaultVideoEncoderFactory(eglBaseContext, true, rtcConfig.isEncoderHighProfile());
            }

            FinLog.v(TAG, "videoConfig: isHardWareDecode " + rtcConfig.isHardWareDecoder());
            // No use HW decoder.
            if (!rtcConfig.isHardWareDecoder()) {
                FinLog.e(TAG, "No use HW decoder !");
                decoderFactory = new SoftwareVideoDecoderFactory();
            } else {
                decoderFactory = new DefaultVideoDecoderFactory(eglBaseContext);
            }

            FinLog.v(TAG, "audioConfig: audioSource " + rtcConfig.getAudioSource()
                    + " sampleRate " + rtcConfig.getAudioSampleRate()
                    + " is stereo = " + rtcConfig.isStereo());

            // Assigned only after every step above has succeeded, so a failure leaves the field
            // null rather than half built.
            factory =
                    PeerConnectionFactory.builder()
                            .setOptions(options)
                            .setVideoDecoderFactory(decoderFactory)
                            .setVideoEncoderFactory(encoderFactory)
                            .setAudioDeviceModule(audioDevice)
                            .createPeerConnectionFactory();

            Log.d(TAG, "createRongRTCConnectionFactory: end");
        } catch (Exception e) {
            FinLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns false without touching the resource when it is null or has an empty tag or stream
     * id; otherwise a track is created only if the resource has none, so binding a second time
     * keeps the existing track.
     */
    public boolean bindingTrack(IStreamResource resource) {
        if (resource == null
                || TextUtils.isEmpty(resource.getTag())
                || TextUtils.isEmpty(resource.getStreamId())) {
            return false;
        }
        // The lock covers the check and the set together, so two threads binding the same resource
        // cannot both create a track; a NullPointerException from createTrack passes out to the
        // caller.
        synchronized (this) {
            if (resource.getTrack() == null) {
                resource.setTrack(createTrack(resource));
            }
        }
        return true;
    }

    /**
     * Every resource that is not an ILocalVideoStreamResource gets an audio track.
     */
    public MediaStreamTrack createTrack(IStreamResource resource) throws NullPointerException {
        if (null == factory) {
            throw new NullPointerException("PeerConnectionFactory is Null");
        }
        if (resource instanceof ILocalVideoStreamResource) {
            return onCreateVideoTrack((ILocalVideoStreamResource) resource);
        } else {
            return onCreateAudioTrack(resource);
        }
    }


    /**
     * 创建音频资源
     */
    private MediaStreamTrack onCreateAudioTrack(IStreamResource resource) {
        RLog.d(TAG, "getAudioTrack: ");

        // Each call creates a fresh audio source; nothing here shares one source between tracks.
        AudioSource localAudioSource =
                factory.createAudioSource(audioConstraints);

        // The track id is the stream id, an underscore and the audio description, so stream id
        // u1_main yields u1_main_ followed by that description.
        String audioTrackId = resource.getStreamId()
                + "_" + RCRTCMediaType.AUDIO.getDescription();
        MediaStreamTrack localAudioTrack =
                factory.createAudioTrack(audioTrackId, localAudioSource);
        localAudioTrack.setEnabled(true);

        return localAudioTrack;
    }


    /**
     * 创建视频资源
     */
    private VideoTrack onCreateVideoTrack(ILocalVideoStreamResource resource) {
        VideoSource localVideoSource;
        localVideoSource =
                factory.createVideoSource(resource.isScreencast());
        localVideoSource.adaptOutputFormat(
                resource.getHeight(),
                resource.getWidth(),
                resource.getVideoFps().getFps());

        // Same id scheme as for audio but with the video description, so the audio and video
        // tracks of one stream differ only in the suffix.
        String videoTrackId = resource.getStreamId()
                + "_" + RCRTCMediaType.VIDEO.getDescription();
        // 创建 VideoSource 后再创建 VideoTrack
        VideoTrack localVideoTrack =
                factory.createVideoTrack(videoTrackId, localVideoSource);
        localVideoTrack.setVideoSource(localVideoSource);

        if (resource.isPreserved()) {
            // Keep referencing here
            mPreservedTracks.add(localVideoTrack);
        }
        return localVideoTrack;
    }

    /**
     * Every track is attempted even if one throws, since each failure is only printed; the list is
     * then cleared so a second call finds nothing to dispose.
     */
    public void disposePreservedTracks() {
        for (VideoTrack track : mPreservedTracks) {
            try {
                track.dispose();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mPreservedTracks.clear();
    }

    public void release() {

        // Tracks made by the factory are disposed first, before the factory they came from.
        disposePreservedTracks();

        if (factory != null) {
            factory.dispose();
        }
        // A repeat call finds an empty list and a null factory, so it does nothing more.
        factory = null;
    }

    /**
     * Unlike createPeerConnection, a missing factory here throws instead of returning null.
     */
    public MediaStream createLocalMediaStream(String streamId) {
        if (null == factory) {
            throw new NullPointerException("PeerConnectionFactory is Null");
        }
        return factory.createLocalMediaStream(streamId);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration,
                                               MediaConstraints constraints,
                                               RTCConnectionHolder.PCObserver pcObserver) {
        // Callers must handle a null result when the factory was never built or has been released.
        if (factory == null) {
            return null;
        }
        return factory.createPeerConnection(configuration, constraints, pcObserver);
    }

    @Override
    public void onUpdate(String value) {
        // Sets a field trial string holding only the key entry, in the same Name/Value/ form as
        // the trials given at initialization; value is inserted as is.
        PeerConnectionFactory.initializeFieldTrials("RongcloudUdpEncryptKey" + "/" + value + "/");
    }

}
