// Stand-in for the IM library's RTC status entry: one key and its value, used both for a user's
// room data (key "uris") and for the messages sent with it (key = the message's object name,
// value = its encoded content).
package io.rong.imlib.model;

public class RTCStatusDate {
    private final String key;
    private final String value;

    public RTCStatusDate(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
