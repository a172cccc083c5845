package cn.rongcloud.rtc.utils;

import cn.rongcloud.rtc.api.stream.RCRTCVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.webrtc.ILocalVideoStreamResource;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import java.util.List;

/**
 * Bit rate bounds (kbps) of the video that a list of local resources sends, used when an offer or
 * a remote description is set. Only local video resources count: audio keeps its own encoder rate,
 * and remote resources send nothing. A null or empty list gives 0 (no bound).
 */
public class RTCSDPTools {

    public static int getTotalMaxBitRate(List<? extends IStreamResource> resources) {
        return getTotalBitRate(resources, true);
    }

    public static int getTotalMinBitRate(List<? extends IStreamResource> resources) {
        return getTotalBitRate(resources, false);
    }

    private static int getTotalBitRate(List<? extends IStreamResource> resources, boolean max) {
        int total = 0;
        if (resources == null) {
            return total;
        }
        for (IStreamResource resource : resources) {
            if (resource instanceof ILocalVideoStreamResource) {
                total += getBitRate((ILocalVideoStreamResource) resource, max);
            }
        }
        return total;
    }

    /**
     * The rate set in the stream's video config wins. Without one, the rate of the resource's
     * resolution applies, raised by its frame rate's multiplier.
     */
    private static int getBitRate(ILocalVideoStreamResource resource, boolean max) {
        if (resource instanceof RCRTCVideoOutputStream) {
            RCRTCVideoStreamConfig config = ((RCRTCVideoOutputStream) resource).getVideoConfig();
            int rate = max ? config.getMaxRate() : config.getMinRate();
            if (rate > 0) {
                return rate;
            }
        }
        RCRTCParamsType.RCRTCVideoResolution resolution =
                RCRTCParamsType.RCRTCVideoResolution.getVideoResolution(resource.getWidth(), resource.getHeight());
        int rate = max ? resolution.getMaxBitRate() : resolution.getMinBitRate();
        return (int) (rate * resource.getVideoFps().getMultiplier());
    }
}
