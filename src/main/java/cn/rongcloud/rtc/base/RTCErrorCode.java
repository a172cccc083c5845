/*
 * Lists the SDK's error conditions, each pairing a reason text with a numeric code, grouped by
 * source. The 40000s hold server room and service codes and token checks. The 50000s hold
 * signalling, HTTP, publish and subscribe conflicts and internal SDK states, and the 51000s hold
 * hardware codec, camera and negotiation failures. valueOf(int) turns a numeric code back into a
 * constant, and toString renders both fields.
 */
package cn.rongcloud.rtc.base;

/**
 * RCRTC错误码
 */
public enum RTCErrorCode {
    /**
     * Fallback for codes not listed below; valueOf(int) returns it for any unlisted code.
     */
    UnknownError("unknown error, please check the error code", -1),
    /* * 服务端状态码 ** */
    RongRTCCodeNoMatchedRoom("no matched room", 40003),
    ServiceNotOpened("not open voip service", 40010),
    ServerUserBlocked("user is blocked", 40021),

    /* * token 有效性 ** */
    RongRTCCodeTokenInvalid("Token invalid", 41001),
    RongRTCCodeTokenExpired("token expired", 42002),
    RongRTCCodeTokenNotInRoom("token not in the room", 42003),


    /* * RTC rtcCode 状态码 ** */
    RongRTCCodeSignalServerNotConnect("init error, IM server not connected", 50000),
    RongRTCCodeParameterError("parameter error", 50001),
    RongRTCCodeJoinRepeatedRoom("join same rooms", 50002),
    RongRTCCodeNotInRoom("user not in room", 50003),
    RongRTCCodeVoIPNotAvailable("please check whether is VoIP service available", 50004),
    RongRTCCodeRTCTokenIsNull("rtc token is null", 50006),
    ILLEGALSTATE("IllegalState", 50007),

    RongRTCCodeHttpTimeoutError("http request timeout ", 50010),
    RongRTCCodeHttpResponseError("http response error", 50011),
    RongRTCCodeNetworkUnavailable("net work unavailable", 50012),

    /* * 发布与订阅状态码 ** */
    RongRTCCodePublishDuplicateResources("publish duplicate resource", 50020),
    RongRTCCodeSessionNegotiateOfferError("set local sdp error", 50021),
    RongRTCCodeSessionNegotiateSetRemoteError("set remote sdp error", 50022),
    RongRTCCodePublishStreamsHasReachedMaxCount("publish stream reached max count", 50023),
    RongRTCCodeUnpublishNotExistStream("unpublish not exist stream", 50024),
    RongRTCCodeSubscribeNotExistResources("subscribe not exist resource", 50030),
    RongRTCCodeSubscribeDuplicateResources("subscribe duplicate resource", 50031),
    RongRTCCodeUnsubscribeNotExistResources("unsubscribe not exist resource", 50032),
    //sdk 内部错误
    RongRTCCodeRTCConnectionIsNull("RTC connection is null", 50065),
    PublishMediaStreamIsNull("PublishMediaStreamIsNull", 50066),

    JsonParseError("parse json data error", 50069),
    LiveInfoIsNull("Live Info is Null", 50070),
    ConnectionAddStreamFailed("PeerConnection AddStream Failed", 50071),
    RongRTCCodeIMError("IM error", 50072),//IM 错误
    RongRTCTokenError("rtc token error", 50073),//token 错误
    /** CDN 数量达到上限 */
    RongRTCCodeCDNCountReachToLimit("RongRTCCodeCDNCountReachToLimit", 50080),

    RECONNECT_ERROR("reconnect error", 50100),
    //硬件编解码相关错误码
    HARDWARE_VIDEO_ENCODER_INIT_ERROR("video hardware encoder init error", 51000),
    HARDWARE_VIDEO_ENCODER_ERROR("video hardware encoder error", 51001),
    HARDWARE_VIDEO_DECODER_INIT_ERROR("video hardware decoder init error", 51002),
    HARDWARE_VIDEO_DECODER_ERROR("video hardware decoder error", 51003),

    //相机错误
    CAMERA_ID_NOT_AVAILABLE("cameraId not available", 51004),
    NO_CAMERA_DEVICE("no camera device", 51005),
    OPEN_CAMERA_FAILED("open camera failed", 51006),

    RTC_INIT_TIMEOUT("rtc init timeout", 51007),

    //创建 answer 失败
    CREATE_ANSWER_FAILURE("create Answer Failed", 51100),
    CAMERA_IS_RELEASED("camera is released", 51200),

    CANCEL_OPERATOR("cancel operator", 51201),

    ;

    /**
     * Has a setter while reason does not, so it can change after the constants are created.
     */
    private int value;
    private String reason;

    RTCErrorCode(String reason, int value) {
        this.reason = reason;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Rewrites the code of the shared enum constant itself, so every holder of that constant sees
     * the change. valueOf then finds the constant by its new value, and the old value no longer
     * maps to it.
     */
    public void setValue(int value) {
        this.value = value;
    }

    public String getReason() {
        return reason;
    }

    /**
     * Overloads the built-in valueOf(String). For an unlisted code, such as 12345, UnknownError is
     * returned as it is: the shared constant keeps its own value, so no earlier result changes.
     */
    public static RTCErrorCode valueOf(int value) {
        // Scans in declaration order, so if two constants hold the same value the earlier one is
        // returned.
        for (RTCErrorCode errorCode : RTCErrorCode.values()) {
            if (errorCode.value == value) {
                return errorCode;
            }
        }
        return UnknownError;
    }

    @Override
    public String toString() {
        // Produces, for example, RTCErrorCode{code: 50003, reason: 'user not in room'} for
        // RongRTCCodeNotInRoom.
        return "RTCErrorCode{" +
                "code: " + value +
                ", reason: '" + reason + '\'' +
                '}';
    }
}
