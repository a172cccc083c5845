package cn.rongcloud.rtc.sniffer;

/**
 * Hears the end of a sniff started with {@link SnifferManager#snifferServer}. Called on the sniff's
 * own thread, and not at all once {@link SnifferManager#release()} has stopped it.
 */
public interface SnifferListener {
    /**
     * At least one host answered; {@code info} lists those that did, fastest first.
     */
    void onSuccess(SnifferInfo info);

    /**
     * The media server gave no host list, or none of its hosts answered.
     */
    void onFailed();
}
