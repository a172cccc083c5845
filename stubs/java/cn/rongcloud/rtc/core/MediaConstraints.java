// Stand-in for the media engine's MediaConstraints: key/value pairs that configure audio sources
// and offers.
package cn.rongcloud.rtc.core;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {

    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public final List<KeyValuePair> mandatory;

    public MediaConstraints() {
        mandatory = new ArrayList<KeyValuePair>();
    }
}
