/*
 * Single-method callback; the operation waits while syncActions runs.
 */
package cn.rongcloud.rtc.base;

/**
 * 同步回调：在调用线程上，于操作进行的过程中执行。
 */
public interface RCRTCSyncCallBack {

    void syncActions();
}
