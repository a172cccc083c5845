package cn.rongcloud.rtc.api.stream;

/**
 * 视频文件输出流：发布后解码视频文件，把每帧作为本流的视频发送
 */
public interface RCRTCFileVideoOutputStream extends RCRTCVideoOutputStream {

    /**
     * 设置文件发送状态监听
     *
     * @param listener 发送状态监听
     */
    void setOnSendListener(OnSendListener listener);

    /**
     * 文件发送状态监听
     */
    interface OnSendListener {

        /**
         * 文件已打开，开始发送视频帧
         */
        void onStart();

        /**
         * 文件已发送完毕（不循环时）
         */
        void onComplete();

        /**
         * 文件无法打开或解码，发送失败
         */
        void onFailed();
    }
}
