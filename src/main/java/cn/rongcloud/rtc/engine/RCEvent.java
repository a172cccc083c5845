/*
 * Integer codes used as msg.what for the engine's state messages; each state switches on them in
 * handleMessage. Codes are grouped by feature, and a request, its success and its failure often
 * take consecutive values, as in 5000, 5001 and 5002. Every value must stay unique, since states
 * match on them exactly.
 */
package cn.rongcloud.rtc.engine;

public interface RCEvent {
    int EVENT_INIT = 1000;
    int EVENT_IM_LOGIN = 1010;

    int EVENT_REGISTER_STATUS_REPORT = 2010;
    int EVENT_UNREGISTER_STATUS_REPORT = 2011;
    /**
     * Its message carries four data items: user id, tag, media type and track.
     */
    int EVENT_CONNECTION_ADD_TRACK = 2060;

    int EVENT_PUBLISH_STREAMS = 3000;
    int EVENT_PUBLISH_STREAMS_SUCCESS = 3001;
    int EVENT_PUBLISH_STREAMS_FAILED = 3002;
    int EVENT_PUBLISH_LIVE_STREAMS = 3010;

    /*修改分辨率*/
    int EVENT_CHANGE_VIDEO_SIZE = 3050;
    int EVENT_CHANGE_VIDEO_SIZE_COMPLETE = 3051;

    /*3100-3109*/
    int EVENT_MODIFY_RESOURCE = 3100;
    int EVENT_SEND_MODIFY_RESOURCE_FAILED = 3101;

    /*3080-3089*/
    int EVENT_UNPUBLISHED_STREAMS = 3080;
    int EVENT_UNPUBLISHED_STREAMS_SUCCESS = 3081;
    int EVENT_UNPUBLISHED_STREAMS_FAILED = 3082;

    /*3090*/
    int EVENT_SWITCH_STREAM = 3090;
    int EVENT_SWITCH_STREAM_SUCCESS = 3091;
    int EVENT_SWITCH_STREAM_FAILED = 3092;

    /*4000-4009*/
    int EVENT_SUBSCRIBE_STREAMS = 4000;
    int EVENT_SUBSCRIBE_STREAMS_SUCCESS = 4001;
    int EVENT_SUBSCRIBE_STREAMS_FAILED = 4002;

    /*4040-4049*/
    int EVENT_UNSUBSCRIBE_STREAMS = 4040;
    int EVENT_UNSUBSCRIBE_STREAMS_SUCCESS = 4041;
    int EVENT_UNSUBSCRIBE_STREAMS_FAILED = 4042;

    /**
     * ObserverState handles the request, and posts 5001 itself once the core reports success.
     */
    int EVENT_SUBSCRIBE_LIVE_STREAM = 5000;
    int EVENT_SUBSCRIBE_LIVE_STREAM_SUCCESS = 5001;
    int EVENT_SUBSCRIBE_LIVE_STREAM_FAILED = 5002;

    /**
     * 设置合流布局
     */
    int EVENT_SET_MCU_CONFIG = 5020;
    /**
     * Follows 5020 in the source although its value is lower; order here is not numeric.
     */
    int EVENT_UNSUBSCRIBE_LIVE_STREAM = 5010;

    /*7000-7009*/
    int EVENT_RECEIVED_MESSAGE = 7000;

    /**
     * In the observer state, 8000 triggers a resubscribe and 8002 is posted when that resubscribe
     * fails.
     */
    int EVENT_RECONNECT = 8000;
    int EVENT_RECONNECT_SUCCESS = 8001;
    int EVENT_RECONNECT_FAILED = 8002;
    int EVENT_REJOIN_ROOM = 8101;
    int EVENT_REJOIN_ROOM_SUCCESS = 8102;
    int EVENT_REJOIN_ROOM_FAILED = 8103;


    int EVENT_LEAVE_ROOM = 9000;
    int EVENT_EXCEPTIONAL_QUIT_ROOM = 9001;

    /*10000*/
    int EVENT_UNINIT = 10000;

    /**
     * 首帧渲染完成
     */
    int EVENT_FIRST_FRAME_RENDERED = 3301;
    /**
     * 创建EGLContext失败
     */
    int EVENT_CREATE_EGLFAILED = 3302;

    /**
     * 设置属性
     */
    int EVENT_SET_ATTRIBUTE = 3303;
    /**
     * 删除属性
     */
    int EVENT_DELETE_ATTRIBUTE = 3304;
    /**
     * 获取属性
     */
    int EVENT_GET_ATTRIBUTE = 3305;
    /**
     * 发送IM自定义消息
     */
    int EVENT_SEND_IMSIGNAL = 3306;
    /**
     * 放入内部消息
     */
    int EVENT_PUT_INNER_DATA = 3307;

    /*2000-2009*/
    int EVENT_JOIN_ROOM = 2000;
    int EVENT_JOIN_ROOM_SUCCESS = 2001;
}
