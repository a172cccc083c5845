// Stand-in for the IM library's RTC room member: a user id and that user's key/value data in the
// room (the "uris" entry holds the user's published resources), as the room service returns them.
package io.rong.imlib.model;

import java.util.Map;

public class RTCUser {
    private final String uid;
    private final Map<String, String> data;

    public RTCUser(String uid, Map<String, String> data) {
        this.uid = uid;
        this.data = data;
    }

    public String getUid() {
        return uid;
    }

    public Map<String, String> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "RTCUser{uid='" + uid + "', data=" + data + '}';
    }
}
