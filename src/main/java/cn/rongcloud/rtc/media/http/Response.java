package cn.rongcloud.rtc.media.http;

/**
 * The outcome of one {@link HttpClient} request. A success is an HTTP 200: the response code is
 * 200 and the data is the body. Otherwise the response code is an {@code RTCErrorCode} value (see
 * {@link HttpClient}) and there is no data.
 */
public class Response<T> {
    private final boolean success;
    private final int responseCode;
    private final T data;

    Response(boolean success, int responseCode, T data) {
        this.success = success;
        this.responseCode = responseCode;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public T getData() {
        return data;
    }
}
