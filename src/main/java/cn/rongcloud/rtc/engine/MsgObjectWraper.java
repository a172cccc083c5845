/*
 * Reads fields from an android Message payload: by position when the payload is an Object[], by
 * key when it is a HashMap. When the payload has another type, or lacks the position or key, the
 * given default is returned. Casts are unchecked, so a wrong type fails where the caller assigns
 * the value.
 */
package cn.rongcloud.rtc.engine;

import android.support.annotation.Nullable;

import java.util.HashMap;

public class MsgObjectWraper {
    private Object obj;

    public MsgObjectWraper(Object obj) {
        this.obj = obj;
    }

    @Nullable
    public <T> T getData() {
        return (T) obj;
    }

    @Nullable
    public <T> T getData(int index) {
        return getData(index, null);
    }

    @Nullable
    public <T> T getData(int index, T defaultValue) {
        T result = defaultValue;
        if (obj != null && obj instanceof Object[]) {
            Object[] objects = (Object[]) obj;
            // Example: for the payload {"a", 1}, index 1 gives 1 and index 2 gives the default.
            if (index < objects.length) {
                result = (T) objects[index];
            }
        }
        return result;
    }

    @Nullable
    public <T> T getData(String key) {
        return getData(key, null);
    }

    @Nullable
    public <T> T getData(String key, T defaultValue) {
        T result = defaultValue;
        if (obj != null && obj instanceof HashMap) {
            HashMap map = (HashMap) obj;
            // A key mapped to null returns null, not the default, because presence is tested with
            // containsKey.
            if (map.containsKey(key)) {
                result = (T) map.get(key);
            }
        }
        return result;
    }
}
