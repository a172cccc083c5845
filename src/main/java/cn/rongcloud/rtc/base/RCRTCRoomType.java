package cn.rongcloud.rtc.base;

/**
 * 枚举，描述房间类型。The room type and media type are sent to the room service (RTC token) and
 * to the media server ("RoomType" header); live rooms use room type 2.
 */
public enum RCRTCRoomType {
    /**
     * 会议房间（音视频）
     */
    MEETING(0, 2),
    /**
     * 音视频直播房间
     */
    LIVE_AUDIO_VIDEO(2, 2),
    /**
     * 纯音频直播房间
     */
    LIVE_AUDIO(2, 0);

    private int roomType;
    /**
     * The media the room carries: 0 audio only, 2 audio and video.
     */
    private int mediaType;

    RCRTCRoomType(int roomType, int mediaType) {
        this.roomType = roomType;
        this.mediaType = mediaType;
    }

    public int getRoomType() {
        return roomType;
    }

    public int getMediaType() {
        return mediaType;
    }
}
