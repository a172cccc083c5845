package cn.rongcloud.rtc.media.http;

import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.utils.FinLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * HTTP to the media server over {@link HttpURLConnection}.
 * <p>
 * A request succeeds when the server answers with status 200; the response then holds the body.
 * Any other outcome gives an {@link RTCErrorCode} value as the response code:
 * {@code RongRTCCodeHttpTimeoutError} when connecting or reading timed out,
 * {@code RongRTCCodeNetworkUnavailable} when the host could not be reached, and
 * {@code RongRTCCodeHttpResponseError} for any other status or failure.
 */
public class HttpClient {
    private static final String TAG = "HttpClient";
    private static final int HTTP_OK = 200;
    private static final HttpClient DEFAULT = new HttpClient();

    /**
     * Time allowed to connect, and again to read the answer, in milliseconds.
     * MediaSignalWrapper sets it from the navigation's "timeOut".
     */
    public int CONNECT_TIME_OUT = 10 * 1000;

    /**
     * Runs the asynchronous requests. Its threads are daemons, so they never keep the process
     * alive.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "HttpClient");
            thread.setDaemon(true);
            return thread;
        }
    });

    public interface ResultCallback {
        /**
         * The server answered with status 200; {@code result} is the body.
         */
        void onResponse(String result);

        /**
         * The request failed; {@code httpStatus} is the response code described in
         * {@link HttpClient}.
         */
        void onFailure(int httpStatus);
    }

    public static HttpClient getDefault() {
        return DEFAULT;
    }

    /**
     * Sends the request on the calling thread and waits for the answer.
     */
    public Response<String> syncRequest(Request request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            connection.setConnectTimeout(CONNECT_TIME_OUT);
            connection.setReadTimeout(CONNECT_TIME_OUT);
            connection.setRequestMethod(request.getMethod());
            connection.setUseCaches(false);
            boolean hasContentType = false;
            for (String[] header : request.getHeaders()) {
                // A header without a value is not sent.
                if (header[1] == null) {
                    continue;
                }
                connection.addRequestProperty(header[0], header[1]);
                if ("Content-Type".equalsIgnoreCase(header[0])) {
                    hasContentType = true;
                }
            }
            String body = request.getBody();
            if (body != null) {
                if (!hasContentType) {
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            if (status != HTTP_OK) {
                FinLog.e(TAG, "request " + request.getUrl() + " answered with status " + status);
                return failure(RTCErrorCode.RongRTCCodeHttpResponseError);
            }
            return new Response<>(true, status, readAll(connection.getInputStream()));
        } catch (SocketTimeoutException e) {
            FinLog.e(TAG, "request " + request.getUrl() + " timed out: " + e.getMessage());
            return failure(RTCErrorCode.RongRTCCodeHttpTimeoutError);
        } catch (ConnectException | UnknownHostException | NoRouteToHostException e) {
            FinLog.e(TAG, "request " + request.getUrl() + " could not reach the host: " + e.getMessage());
            return failure(RTCErrorCode.RongRTCCodeNetworkUnavailable);
        } catch (IOException | RuntimeException e) {
            // Malformed URLs, unknown methods, broken streams...
            FinLog.e(TAG, "request " + request.getUrl() + " failed: " + e);
            return failure(RTCErrorCode.RongRTCCodeHttpResponseError);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends the request on a background thread; the callback runs on that thread.
     */
    public void request(final Request request, final ResultCallback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Response<String> response = syncRequest(request);
                if (callback == null) {
                    return;
                }
                if (response.isSuccess()) {
                    callback.onResponse(response.getData());
                } else {
                    callback.onFailure(response.getResponseCode());
                }
            }
        });
    }

    private static Response<String> failure(RTCErrorCode code) {
        return new Response<>(false, code.getValue(), null);
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
