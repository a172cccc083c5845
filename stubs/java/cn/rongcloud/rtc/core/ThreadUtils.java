// Stand-in for the media engine's ThreadUtils: the thread helper the audio capture code uses to
// wait for its capture thread.
package cn.rongcloud.rtc.core;

public class ThreadUtils {

    /**
     * Waits up to timeoutMs for the thread to end. An interrupt does not cut the wait short; it is
     * remembered and set again on the calling thread afterwards. Returns true when the thread has
     * ended.
     */
    public static boolean joinUninterruptibly(Thread thread, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        boolean wasInterrupted = false;
        long timeRemainingMs = timeoutMs;
        while (timeRemainingMs > 0) {
            try {
                thread.join(timeRemainingMs);
                break;
            } catch (InterruptedException e) {
                wasInterrupted = true;
                timeRemainingMs = deadline - System.currentTimeMillis();
            }
        }
        if (wasInterrupted) {
            Thread.currentThread().interrupt();
        }
        return !thread.isAlive();
    }
}
