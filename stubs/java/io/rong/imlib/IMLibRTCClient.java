// Stand-in for the IM library's RTC client: the RTC room calls of the signed-in user, answered by
// the in-process RoomService. A call made while the IM client is not CONNECTED fails with
// NOT_CONNECTED; the others get the room service's answer. Callbacks run before the call returns.
package io.rong.imlib;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RTCStatusDate;
import io.rong.imlib.model.RTCUser;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IMLibRTCClient {
    private static final IMLibRTCClient sInstance = new IMLibRTCClient();

    private IMLibRTCClient() {
    }

    public static IMLibRTCClient getInstance() {
        return sInstance;
    }

    /**
     * The navigation JSON the room service holds (null when none was set).
     */
    public String getVoIPInfo() {
        return RoomService.getInstance().getVoIPInfo();
    }

    /**
     * Joins the room; the result strings are {RTC token, session id}. The room service has no
     * broadcast mode, so the flag changes nothing here.
     */
    public void joinRTCRoomAndGetData(String roomId, int roomType, boolean broadcast, IRongCallback.IRTCJoinRoomCallbackEx<String[]> callback) {
        String userId = RongIMClient.getInstance().getCurrentUserId();
        List<RTCUser> users;
        try {
            checkConnected();
            users = RoomService.getInstance().joinRoom(roomId, roomType, userId);
        } catch (RoomService.ServiceException e) {
            callback.onError(e.getErrorCode());
            return;
        }
        String[] result = {
                RoomService.getInstance().getRTCToken(roomId, userId),
                RoomService.getInstance().getSessionId(roomId, userId)
        };
        callback.onSuccess(users, result);
    }

    public void quitRTCRoom(String roomId, RongIMClient.OperationCallback callback) {
        try {
            checkConnected();
            RoomService.getInstance().quitRoom(roomId, getUserId());
        } catch (RoomService.ServiceException e) {
            callback.onError(e.getErrorCode());
            return;
        }
        callback.onSuccess();
    }

    public void rtcPing(String roomId, RongIMClient.OperationCallback callback) {
        try {
            checkConnected();
            RoomService.getInstance().ping(roomId, getUserId());
        } catch (RoomService.ServiceException e) {
            callback.onError(e.getErrorCode());
            return;
        }
        callback.onSuccess();
    }

    /**
     * A new RTC token for the user in roomId. The room type and media type are not checked by the
     * room service.
     */
    public void getRTCToken(String roomId, int roomType, int mediaType, RongIMClient.ResultCallback<String> callback) {
        String token;
        try {
            checkConnected();
            token = RoomService.getInstance().issueRTCToken(roomId, getUserId());
        } catch (RoomService.ServiceException e) {
            callback.onError(e.getErrorCode());
            return;
        }
        callback.onSuccess(token);
    }

    /**
     * The RTC configuration the room service holds. The device and SDK details are not used by it.
     */
    public void getRTCConfig(String model, String osVersion, long timestamp, String sdkVersion, RongIMClient.ResultCallback<String> callback) {
        try {
            checkConnected();
        } catch (RoomService.ServiceException e) {
            callback.onError(e.getErrorCode());
            return;
        }
        callback.onSuccess(RoomService.getInstance().getRTCConfig());
    }

    /**
     * Sets one entry of the user's data in the room; the message, if any, goes to the others.
     */
    public void setRTCUserData(String roomId, String key, String value, MessageContent message, RongIMClient.OperationCallback callback) {
        try {
            checkConnected();
            RoomService.getInstance().setUserData(roomId, getUserId(), Collections.singletonMap(key, value), listOf(message));
        } catch (RoomService.ServiceException e) {
            callback.onError(e.getErrorCode());
            return;
        }
        callback.onSuccess();
    }

    public void deleteRTCUserData(String roomId, List<String> keys, MessageContent message, RongIMClient.OperationCallback callback) {
        try {
            checkConnected();
            RoomService.getInstance().deleteUserData(roomId, getUserId(), keys, listOf(message));
        } catch (RoomService.ServiceException e) {
            callback.onError(e.getErrorCode());
            return;
        }
        callback.onSuccess();
    }

    public void getRTCUserData(String roomId, List<String> keys, RongIMClient.ResultCallback<Map<String, String>> callback) {
        Map<String, String> data;
        try {
            checkConnected();
            data = RoomService.getInstance().getUserData(roomId, getUserId(), keys);
        } catch (RoomService.ServiceException e) {
            callback.onError(e.getErrorCode());
            return;
        }
        callback.onSuccess(data);
    }

    /**
     * See RoomService.setUserResource.
     */
    public void setRTCUserResource(String roomId, RTCStatusDate[] data, String objectName, RTCStatusDate[] content, RongIMClient.OperationCallback callback) {
        try {
            checkConnected();
            RoomService.getInstance().setUserResource(roomId, getUserId(), data, objectName, content);
        } catch (RoomService.ServiceException e) {
            callback.onError(e.getErrorCode());
            return;
        }
        callback.onSuccess();
    }

    /**
     * Sends a message to the others in the room. The callback gets the message as sent.
     */
    public void sendMessage(String roomId, MessageContent content, IRongCallback.ISendMessageCallback callback) {
        String userId = getUserId();
        Message message = new Message(roomId, userId, MessageContent.getObjectName(content.getClass()), content,
                UUID.randomUUID().toString());
        try {
            checkConnected();
            RoomService.getInstance().sendMessage(roomId, userId, content);
        } catch (RoomService.ServiceException e) {
            if (callback != null) {
                callback.onError(message, e.getErrorCode());
            }
            return;
        }
        if (callback != null) {
            callback.onSuccess(message);
        }
    }

    private static String getUserId() {
        return RongIMClient.getInstance().getCurrentUserId();
    }

    private static void checkConnected() throws RoomService.ServiceException {
        if (RongIMClient.getInstance().getCurrentConnectionStatus() != RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            throw new RoomService.ServiceException(RongIMClient.ErrorCode.NOT_CONNECTED);
        }
    }

    private static List<MessageContent> listOf(MessageContent message) {
        if (message == null) {
            return null;
        }
        return Collections.singletonList(message);
    }
}
