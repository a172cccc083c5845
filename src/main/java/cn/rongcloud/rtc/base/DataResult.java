/*
 * Wraps an optional payload and an optional error code into a read-only result. Producers fill a
 * mutable DataResultInternal through one of the create overloads and then call getResult(). That
 * call copies both fields into a new DataResult, so later writes to the internal object do not
 * reach results already handed out. A result counts as failed exactly when its error code is
 * non-null, whatever the data holds.
 */
package cn.rongcloud.rtc.base;

/**
 * <h1>RCDataResult</h1>
 *
 * 所有带数据回调类型
 */

public class DataResult<T> {
    private static final String TAG = "DataResult";
    private final DataResultInternal<T> resultInternal;

    private DataResult(DataResultInternal<T> resultInternal) {
        this.resultInternal = resultInternal;
    }

    /**
     * 判断是否请求失败
     *
     * @return 请求错误时返回true，否则返回FALSE
     */
    public boolean isFailed() {
        // Failure depends only on errorCode, so a result made by create(data) with null data still
        // reports success.
        return resultInternal.errorCode != null;
    }

    /**
     * 请求返回结果
     *
     * @return 请求返回结果
     */

    public T getData() {
        return resultInternal.data;
    }

    /**
     * 请求错误的错误码
     *
     * @return 请求错误的错误码。无错误时返回null
     */

    public RTCErrorCode getErrorCode() {
        return resultInternal.errorCode;
    }


    public static <V> DataResultInternal<V> create() {
        return new DataResultInternal<>();
    }

    public static DataResultInternal create(RTCErrorCode errorCode) {
        DataResultInternal<Object> internal = create();
        internal.errorCode = errorCode;
        return internal;
    }

    public static <V> DataResultInternal<V> create(V data) {
        DataResultInternal<V> internal = create();
        internal.data = data;
        return internal;
    }

    public static class DataResultInternal<T> {
        public T data;
        public RTCErrorCode errorCode;

        private DataResultInternal() {

        }

        public DataResultInternal<T> copy() {
            DataResultInternal<T> internal = new DataResultInternal<>();
            internal.data = data;
            internal.errorCode = errorCode;
            return internal;
        }

        public DataResult getResult() {
            return new DataResult<>(copy());
        }
    }

    public static DataResult convert(DataResult result) {
        return result;
    }
}
