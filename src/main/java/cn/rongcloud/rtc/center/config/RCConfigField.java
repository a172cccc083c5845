package cn.rongcloud.rtc.center.config;

/**
 * One setting with up to three values: the built-in default, a value from the server config and
 * a local value set by the app. getValue() returns the local value if one was set, else the server
 * value if one was set, else the default.
 */
public class RCConfigField<T> {
    private final T defaultValue;
    private T serverValue;
    private T localValue;

    private RCConfigField(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public static <T> RCConfigField<T> create(T defaultValue) {
        return new RCConfigField<T>(defaultValue);
    }

    public T getValue() {
        if (localValue != null) {
            return localValue;
        }
        if (serverValue != null) {
            return serverValue;
        }
        return defaultValue;
    }

    public void setLocalValue(T value) {
        this.localValue = value;
    }

    public void setServerValue(T value) {
        this.serverValue = value;
    }
}
