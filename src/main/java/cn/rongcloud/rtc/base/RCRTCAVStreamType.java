package cn.rongcloud.rtc.base;

/**
 * 枚举，描述订阅直播流时要接收的媒体。mediaType and simulcast go to the media server with the live
 * subscribe; simulcast -1 means no preference and is left out of the request.
 */
public enum RCRTCAVStreamType {
    /**
     * 仅音频
     */
    AUDIO(0, -1, RCRTCRoomType.LIVE_AUDIO),
    /**
     * 仅视频
     */
    VIDEO(1, -1, RCRTCRoomType.LIVE_AUDIO_VIDEO),
    /**
     * 音频和视频
     */
    AUDIO_VIDEO(2, -1, RCRTCRoomType.LIVE_AUDIO_VIDEO),
    /**
     * 音频和视频小流
     */
    AUDIO_VIDEO_TINY(2, RCRTCStreamType.TINY.getValue(), RCRTCRoomType.LIVE_AUDIO_VIDEO);

    private int mediaType;
    private int simulcast;
    private RCRTCRoomType roomType;

    RCRTCAVStreamType(int mediaType, int simulcast, RCRTCRoomType roomType) {
        this.mediaType = mediaType;
        this.simulcast = simulcast;
        this.roomType = roomType;
    }

    /**
     * 0 audio, 1 video, 2 audio and video.
     */
    public int getMediaType() {
        return mediaType;
    }

    public int getSimulcast() {
        return simulcast;
    }

    /**
     * The live room type the live token is asked for.
     */
    public RCRTCRoomType getRoomType() {
        return roomType;
    }
}
