/*
 * Keeps a FIFO queue of PubSubTasks that a TaskCustomerThread, started in the constructor,
 * consumes. offerTask attaches that consumer to a task and then enqueues it. takeTask gives the
 * consumer the next task. stop drops pending tasks and enqueues a final task that calls onStop and
 * then the given runnable on the consumer thread.
 */
package cn.rongcloud.rtc.webrtc.task;

import cn.rongcloud.rtc.base.DataResult;

import java.util.concurrent.LinkedBlockingQueue;

public class PubSubTaskQueue {

    private final static String TAG = "PubSubTaskQueue";

    private LinkedBlockingQueue<PubSubTask> mTasks = new LinkedBlockingQueue<>();

    private TaskCustomerThread mTaskCustomer;

    public PubSubTaskQueue() {
        mTaskCustomer = new TaskCustomerThread(this);
        mTaskCustomer.start();
    }

    public void offerTask(PubSubTask task) {
        task.setCustomer(mTaskCustomer);
        // The queue is unbounded, so offer never rejects a task.
        mTasks.offer(task);
    }

    protected PubSubTask takeTask() {
        PubSubTask task = null;
        try {
            // Blocks until a task arrives. If interrupted, it returns null and restores the
            // thread's interrupt flag.
            task = mTasks.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return task;
    }

    public void clearTask() {
        mTasks.clear();
        mTaskCustomer.notifyTask();
    }

    public void init() {

    }

    public void stop(final Runnable runnable) {
        clearTask();
        // This task has no callback and returns null, so it reports nothing. Because pending tasks
        // were cleared just before, it follows at most the task already running.
        offerTask(new PubSubTask(null) {
            @Override
            protected DataResult handleTask() {
                mTaskCustomer.onStop();
                if (runnable != null) {
                    runnable.run();
                }
                return null;
            }
        });
    }

}
