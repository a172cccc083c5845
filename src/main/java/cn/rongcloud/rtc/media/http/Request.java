package cn.rongcloud.rtc.media.http;

import java.util.ArrayList;
import java.util.List;

/**
 * One HTTP request to the media server, built with {@link Builder} and sent by {@link HttpClient}.
 */
public class Request {
    private final String url;
    private final String method;
    /**
     * Header names and values in the order they were given, as {name, value} pairs. A name may
     * appear more than once (see {@link Builder#addHeader}).
     */
    private final List<String[]> headers;
    private final String body;

    private Request(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.headers = new ArrayList<>(builder.headers);
        this.body = builder.body;
    }

    String getUrl() {
        return url;
    }

    String getMethod() {
        return method;
    }

    List<String[]> getHeaders() {
        return headers;
    }

    String getBody() {
        return body;
    }

    public static class Builder {
        private String url;
        private String method = "GET";
        private final List<String[]> headers = new ArrayList<>();
        private String body;

        public Builder() {
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        /**
         * Sets the header, replacing any value given before under the same name.
         */
        public Builder header(String name, String value) {
            for (int i = headers.size() - 1; i >= 0; i--) {
                if (headers.get(i)[0].equalsIgnoreCase(name)) {
                    headers.remove(i);
                }
            }
            headers.add(new String[]{name, value});
            return this;
        }

        /**
         * Adds the header, keeping any value given before under the same name.
         */
        public Builder addHeader(String name, String value) {
            headers.add(new String[]{name, value});
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
