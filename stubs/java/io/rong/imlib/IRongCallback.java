// Stand-in for the IM library's callback types used by the RTC room calls: the join result (other
// members with their data, plus the join's result strings) and the result of sending a message.
package io.rong.imlib;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.RTCUser;

import java.util.List;

public interface IRongCallback {

    interface IRTCJoinRoomCallbackEx<T> {
        void onSuccess(List<RTCUser> users, T result);

        void onError(RongIMClient.ErrorCode errorCode);
    }

    interface ISendMessageCallback {
        void onSuccess(Message message);

        void onError(Message message, RongIMClient.ErrorCode errorCode);
    }
}
