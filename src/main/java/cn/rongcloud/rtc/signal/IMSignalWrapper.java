/*
 * Maps each room operation onto one IMLibRTCClient call. Most calls wrap the caller's callback in
 * resultCallback or operationCallback, which log a failure under the action's name and convert the
 * IM error. The two sync methods share one pattern: a latch of count one and a one-element array
 * carry the callback's result to the blocked thread, and await returns it. joinRoom and
 * sendMessage pass the caller's callback straight to the IM library, so their failures are neither
 * logged nor converted here.
 */
package cn.rongcloud.rtc.signal;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.DataResult;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RTCStatusDate;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The room side of the signalling: the signed-in user's RTC room calls through the IM library
 * (IMLibRTCClient). An IM error reaches the caller as the RTCErrorCode of the same value. The sync
 * methods block until the IM library answers.
 */
public class IMSignalWrapper {
    private static final String TAG = "IMSignalWrapper";

    /**
     * The user signed in to the IM library.
     */
    public String getUserId() {
        return RongIMClient.getInstance().getCurrentUserId();
    }

    public void getRTCConfig(String model, String osVersion, long timestamp, String sdkVersion, IRCRTCResultDataCallback<String> callback) {
        // The callback may be null; the adapter checks before each call.
        IMLibRTCClient.getInstance().getRTCConfig(model, osVersion, timestamp, sdkVersion, resultCallback("getRTCConfig", callback));
    }

    /**
     * The callback gets the members with their data and {RTC token, session id}.
     */
    public void joinRoom(String roomId, int roomType, boolean broadcast, IRongCallback.IRTCJoinRoomCallbackEx<String[]> callback) {
        IMLibRTCClient.getInstance().joinRTCRoomAndGetData(roomId, roomType, broadcast, callback);
    }

    public void leaveRoom(String roomId, IRCRTCResultCallback callback) {
        IMLibRTCClient.getInstance().quitRTCRoom(roomId, operationCallback("leaveRoom", callback));
    }

    /**
     * Fails when the user is no longer in the room or the IM library is not connected.
     */
    public void ping(String roomId, IRCRTCResultCallback callback) {
        IMLibRTCClient.getInstance().rtcPing(roomId, operationCallback("ping", callback));
    }

    public DataResult<String> syncGetRTCToken(String roomId, int roomType, int mediaType) {
        // Exactly one of onSuccess or onFailed runs, and each counts down once, so a count of one
        // releases the waiter.
        final CountDownLatch latch = new CountDownLatch(1);
        // A final one-element array lets the anonymous callback store its result. The latch's
        // happens-before rule makes that write visible after await returns.
        final DataResult[] result = new DataResult[1];
        // The token callback is wrapped by resultCallback, so an IM error reaches onFailed already
        // converted and logged as "getRTCToken".
        IMLibRTCClient.getInstance().getRTCToken(roomId, roomType, mediaType, resultCallback("getRTCToken", new IRCRTCResultDataCallback<String>() {
            @Override
            public void onSuccess(String token) {
                result[0] = DataResult.create(token).getResult();
                latch.countDown();
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                result[0] = DataResult.create(errorCode).getResult();
                latch.countDown();
            }
        }));
        // Waits with no timeout, until one of the two callbacks runs.
        return await(latch, result);
    }

    /**
     * Sets one entry of the user's data in the room; the message, if any, goes to the other members.
     */
    public void setUserData(String roomId, String key, String value, MessageContent message, IRCRTCResultCallback callback) {
        IMLibRTCClient.getInstance().setRTCUserData(roomId, key, value, message, operationCallback("setUserData", callback));
    }

    public void deleteUserData(String roomId, List<String> keys, MessageContent message, IRCRTCResultCallback callback) {
        IMLibRTCClient.getInstance().deleteRTCUserData(roomId, keys, message, operationCallback("deleteUserData", callback));
    }

    public void getUserData(String roomId, List<String> keys, IRCRTCResultDataCallback<Map<String, String>> callback) {
        IMLibRTCClient.getInstance().getRTCUserData(roomId, keys, resultCallback("getUserData", callback));
    }

    public void sendMessage(String roomId, MessageContent message, IRongCallback.ISendMessageCallback callback) {
        IMLibRTCClient.getInstance().sendMessage(roomId, message, callback);
    }

    /**
     * Stores the total resources as the user's data and sends the content entries and the
     * objectName message to the other members.
     */
    public void setUserResource(String roomId, RTCStatusDate[] totalResources, String objectName, RTCStatusDate[] content, IRCRTCResultCallback callback) {
        // Sends the data and the message together in one IM call.
        IMLibRTCClient.getInstance().setRTCUserResource(roomId, totalResources, objectName, content, operationCallback("setUserResource", callback));
    }

    public DataResult syncSetUserResource(String roomId, RTCStatusDate[] totalResources, String objectName, RTCStatusDate[] content) {
        final CountDownLatch latch = new CountDownLatch(1);
        final DataResult[] result = new DataResult[1];
        // Goes through setUserResource, so a failure is logged as "setUserResource" before it is
        // stored.
        setUserResource(roomId, totalResources, objectName, content, new IRCRTCResultCallback() {
            @Override
            public void onSuccess() {
                result[0] = DataResult.create().getResult();
                latch.countDown();
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                result[0] = DataResult.create(errorCode).getResult();
                latch.countDown();
            }
        });
        return await(latch, result);
    }

    private DataResult await(CountDownLatch latch, DataResult[] result) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption. A result
            // the callback writes later is then ignored.
            Thread.currentThread().interrupt();
            // An interrupted wait is reported as an IM error, not as the operation's own outcome.
            return DataResult.create(RTCErrorCode.RongRTCCodeIMError).getResult();
        }
        // Not null here: each callback writes the slot before counting down.
        return result[0];
    }

    private <T> RongIMClient.ResultCallback<T> resultCallback(final String action, final IRCRTCResultDataCallback<T> callback) {
        return new RongIMClient.ResultCallback<T>() {
            @Override
            public void onSuccess(T data) {
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                // Logs even when the callback is null, so failures of fire-and-forget calls are
                // still recorded.
                FinLog.e(TAG, action + " failed: " + errorCode);
                if (callback != null) {
                    // Picks the RTCErrorCode whose value equals the IM error's value.
                    callback.onFailed(RTCErrorCode.valueOf(errorCode.getValue()));
                }
            }
        };
    }

    private RongIMClient.OperationCallback operationCallback(final String action, final IRCRTCResultCallback callback) {
        return new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                FinLog.e(TAG, action + " failed: " + errorCode);
                if (callback != null) {
                    // Same conversion as in resultCallback, for operations that return no data.
                    callback.onFailed(RTCErrorCode.valueOf(errorCode.getValue()));
                }
            }
        };
    }
}
