package cn.rongcloud.rtc.webrtc.task;

import cn.rongcloud.rtc.utils.FinLog;

/**
 * The single consumer of a PubSubTaskQueue: takes its tasks one at a time, in order, and runs each
 * to its end before the next. A task that is not sync holds the thread after run() until
 * notifyTask() releases it. onStop() ends the loop after the task now running.
 */
public class TaskCustomerThread extends Thread {

    private static final String TAG = "TaskCustomerThread";

    private final PubSubTaskQueue mQueue;
    private final Object mLock = new Object();
    private volatile boolean mRunning = true;
    private boolean mWaiting;

    public TaskCustomerThread(PubSubTaskQueue queue) {
        super("PubSubTaskCustomer");
        mQueue = queue;
        // Never keeps the process alive on its own.
        setDaemon(true);
    }

    @Override
    public void run() {
        while (mRunning) {
            PubSubTask task = mQueue.takeTask();
            if (task == null) {
                // takeTask was interrupted
                if (isInterrupted()) {
                    break;
                }
                continue;
            }
            try {
                task.run();
            } catch (RuntimeException e) {
                FinLog.e(TAG, "task failed: " + e);
            }
            if (!task.isSync()) {
                waitForNotify();
            }
        }
        FinLog.d(TAG, "stopped");
    }

    private void waitForNotify() {
        synchronized (mLock) {
            mWaiting = true;
            while (mWaiting && mRunning) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Lets the thread go on to the next task when it waits on one that is not sync.
     */
    public void notifyTask() {
        synchronized (mLock) {
            mWaiting = false;
            mLock.notifyAll();
        }
    }

    /**
     * The loop ends once the task now running returns.
     */
    public void onStop() {
        mRunning = false;
        notifyTask();
    }
}
