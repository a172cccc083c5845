// Stand-in for the IM library's RTC room server, in-process. Per room it keeps the room type, the
// members, each member's key/value data (the "uris" entry with the member's published resources
// included), and for each joined member an RTC token and a session id. It delivers room messages:
// joining and leaving send a room-user-state message from that user to the others, data changes
// can carry messages to the others, and members can send messages to the room. It also holds the
// navigation JSON (getVoIPInfo) and the RTC configuration the IM side hands out.
//
// IMLibRTCClient calls it for the SDK's own (signed-in) user; tests and the example act as the
// other users by calling the same members with another user id. A user gets the messages for it
// through a MessageReceiver (the IM client sets one for its user), or, without one, from its inbox
// (takeMessages).
package io.rong.imlib;

import android.text.TextUtils;

import io.rong.common.RLog;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RTCStatusDate;
import io.rong.imlib.model.RTCUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RoomService {
    private static final String TAG = "RoomService";
    /**
     * The room-user-state message: {"users": [{"userId": ..., "state": 0 JOIN | 1 LEFT | 2 OFFLINE}]}.
     */
    private static final String USER_STATE_OBJECT_NAME = "RCRTC:RoomUserState";
    private static final int USER_STATE_JOIN = 0;
    private static final int USER_STATE_LEFT = 1;
    private static final RoomService sInstance = new RoomService();

    public interface MessageReceiver {
        void onReceived(Message message);
    }

    /**
     * A refused call; getErrorCode() says why.
     */
    public static class ServiceException extends Exception {
        private final RongIMClient.ErrorCode errorCode;

        public ServiceException(RongIMClient.ErrorCode errorCode) {
            super(errorCode.getMessage());
            this.errorCode = errorCode;
        }

        public RongIMClient.ErrorCode getErrorCode() {
            return errorCode;
        }
    }

    private static class Member {
        final Map<String, String> data = new LinkedHashMap<>();
        String sessionId;
    }

    private static class Room {
        final int roomType;
        final Map<String, Member> members = new LinkedHashMap<>();

        Room(int roomType) {
            this.roomType = roomType;
        }
    }

    /**
     * One message on its way: the object name and encoded content, plus the sender's own object
     * when it has one (used as is when no class is registered for the object name).
     */
    private static class Outgoing {
        final String objectName;
        final byte[] data;
        final MessageContent original;

        Outgoing(String objectName, byte[] data, MessageContent original) {
            this.objectName = objectName;
            this.data = data;
            this.original = original;
        }
    }

    /**
     * Content of a message whose object name has no registered class: the encoded bytes as sent.
     */
    private static class RawContent extends MessageContent {
        private final byte[] data;

        RawContent(byte[] data) {
            this.data = data;
        }

        @Override
        public byte[] encode() {
            return data;
        }
    }

    private final Map<String, Room> mRooms = new HashMap<>();
    /**
     * RTC tokens by roomId + '\n' + userId: issued on join and on request (a live token uses the
     * user id as its room id).
     */
    private final Map<String, String> mTokens = new HashMap<>();
    private final Map<String, MessageReceiver> mReceivers = new HashMap<>();
    private final Map<String, List<Message>> mInboxes = new HashMap<>();
    private String mVoIPInfo;
    private String mRTCConfig;

    private RoomService() {
    }

    public static RoomService getInstance() {
        return sInstance;
    }

    /*============================== set up ==============================*/

    /**
     * The navigation JSON: {"callEngine": [{"engineType": 4, "mediaServer": ..., "maxStreamCount": ...,
     * "backupMediaServer": [...], "timeOut": seconds}]}.
     */
    public synchronized void setVoIPInfo(String voIPInfo) {
        mVoIPInfo = voIPInfo;
    }

    public synchronized String getVoIPInfo() {
        return mVoIPInfo;
    }

    /**
     * The RTC configuration string handed out on request (RCServerConfig's format).
     */
    public synchronized void setRTCConfig(String config) {
        mRTCConfig = config;
    }

    public synchronized String getRTCConfig() {
        return mRTCConfig;
    }

    /**
     * Messages for userId go to the receiver from now on; null goes back to the inbox.
     */
    public synchronized void setMessageReceiver(String userId, MessageReceiver receiver) {
        if (receiver == null) {
            mReceivers.remove(userId);
        } else {
            mReceivers.put(userId, receiver);
        }
    }

    /**
     * The messages kept for a user without a receiver, oldest first; the inbox is emptied.
     */
    public synchronized List<Message> takeMessages(String userId) {
        List<Message> messages = mInboxes.remove(userId);
        return messages == null ? new ArrayList<Message>() : messages;
    }

    /*============================== membership ==============================*/

    /**
     * Admits the user, creating the room with roomType if it does not exist, and issues the user a
     * new RTC token and session id (getRTCToken, getSessionId). Returns the other members with
     * their data; a user who was still a member gets its own entry too (its data is kept), and the
     * others hear of a join only from a new member (JOIN room-user-state message).
     */
    public List<RTCUser> joinRoom(String roomId, int roomType, String userId) throws ServiceException {
        List<RTCUser> users = new ArrayList<>();
        List<Object[]> deliveries = new ArrayList<>();
        synchronized (this) {
            checkIds(roomId, userId);
            Room room = mRooms.get(roomId);
            if (room == null) {
                room = new Room(roomType);
                mRooms.put(roomId, room);
            }
            Member member = room.members.get(userId);
            boolean isNew = member == null;
            if (isNew) {
                member = new Member();
                room.members.put(userId, member);
            }
            member.sessionId = UUID.randomUUID().toString();
            mTokens.put(tokenKey(roomId, userId), newToken());
            for (Map.Entry<String, Member> entry : room.members.entrySet()) {
                if (isNew && entry.getKey().equals(userId)) {
                    continue;
                }
                users.add(new RTCUser(entry.getKey(), new LinkedHashMap<>(entry.getValue().data)));
            }
            if (isNew) {
                prepare(roomId, room, userId, userStateMessage(userId, USER_STATE_JOIN), deliveries);
            }
            RLog.i(TAG, "join " + roomId + " (type " + room.roomType + ") by " + userId + ", members: " + room.members.keySet());
        }
        deliver(deliveries);
        return users;
    }

    /**
     * Removes the member (its data, token and session id go with it) and sends a LEFT
     * room-user-state message from it to the others. An emptied room is dropped.
     */
    public void quitRoom(String roomId, String userId) throws ServiceException {
        List<Object[]> deliveries = new ArrayList<>();
        synchronized (this) {
            Room room = getRoomOf(roomId, userId);
            room.members.remove(userId);
            mTokens.remove(tokenKey(roomId, userId));
            if (room.members.isEmpty()) {
                mRooms.remove(roomId);
            } else {
                prepare(roomId, room, userId, userStateMessage(userId, USER_STATE_LEFT), deliveries);
            }
            RLog.i(TAG, "quit " + roomId + " by " + userId);
        }
        deliver(deliveries);
    }

    /**
     * Succeeds while the user is a member of the room.
     */
    public synchronized void ping(String roomId, String userId) throws ServiceException {
        getRoomOf(roomId, userId);
    }

    /**
     * Issues a new RTC token for the user in roomId (which need not be a room: the live token uses
     * the user id). A member's new token replaces the one from its join.
     */
    public synchronized String issueRTCToken(String roomId, String userId) throws ServiceException {
        checkIds(roomId, userId);
        String token = newToken();
        mTokens.put(tokenKey(roomId, userId), token);
        return token;
    }

    /**
     * The user's current RTC token for roomId, or null.
     */
    public synchronized String getRTCToken(String roomId, String userId) {
        return mTokens.get(tokenKey(roomId, userId));
    }

    /**
     * The session id of the member's last join, or null when it is not a member.
     */
    public synchronized String getSessionId(String roomId, String userId) {
        Room room = mRooms.get(roomId);
        Member member = room == null ? null : room.members.get(userId);
        return member == null ? null : member.sessionId;
    }

    /*============================== data and messages ==============================*/

    /**
     * Sets entries of the member's data and sends the messages (if any) from it to the others.
     */
    public void setUserData(String roomId, String userId, Map<String, String> entries, List<? extends MessageContent> messages) throws ServiceException {
        List<Object[]> deliveries = new ArrayList<>();
        synchronized (this) {
            Room room = getRoomOf(roomId, userId);
            if (entries != null) {
                room.members.get(userId).data.putAll(entries);
            }
            prepare(roomId, room, userId, toOutgoing(messages), deliveries);
        }
        deliver(deliveries);
    }

    /**
     * Removes entries of the member's data and sends the messages (if any) from it to the others.
     */
    public void deleteUserData(String roomId, String userId, List<String> keys, List<? extends MessageContent> messages) throws ServiceException {
        List<Object[]> deliveries = new ArrayList<>();
        synchronized (this) {
            Room room = getRoomOf(roomId, userId);
            if (keys != null) {
                for (String key : keys) {
                    room.members.get(userId).data.remove(key);
                }
            }
            prepare(roomId, room, userId, toOutgoing(messages), deliveries);
        }
        deliver(deliveries);
    }

    /**
     * The member's data for the keys (all of it for null or no keys); absent keys are left out.
     */
    public synchronized Map<String, String> getUserData(String roomId, String userId, List<String> keys) throws ServiceException {
        Map<String, String> data = getRoomOf(roomId, userId).members.get(userId).data;
        if (keys == null || keys.isEmpty()) {
            return new LinkedHashMap<>(data);
        }
        Map<String, String> result = new LinkedHashMap<>();
        for (String key : keys) {
            if (data.containsKey(key)) {
                result.put(key, data.get(key));
            }
        }
        return result;
    }

    /**
     * Sets the member's resource data and tells the others: the data entries (e.g. "uris" with all
     * the member's resources) are stored, each content entry is sent as a message whose object
     * name is its key and whose encoded content is its value (e.g. "RCRTC:PublishResource"), and
     * then one message of type objectName carries the data entries ({"key": value, ...}).
     */
    public void setUserResource(String roomId, String userId, RTCStatusDate[] data, String objectName, RTCStatusDate[] content) throws ServiceException {
        List<Object[]> deliveries = new ArrayList<>();
        synchronized (this) {
            Room room = getRoomOf(roomId, userId);
            Map<String, String> total = new LinkedHashMap<>();
            if (data != null) {
                for (RTCStatusDate entry : data) {
                    total.put(entry.getKey(), entry.getValue());
                }
            }
            room.members.get(userId).data.putAll(total);
            List<Outgoing> messages = new ArrayList<>();
            if (content != null) {
                for (RTCStatusDate entry : content) {
                    messages.add(new Outgoing(entry.getKey(), bytes(entry.getValue()), null));
                }
            }
            if (!TextUtils.isEmpty(objectName)) {
                messages.add(new Outgoing(objectName, bytes(totalContent(total)), null));
            }
            prepare(roomId, room, userId, messages, deliveries);
        }
        deliver(deliveries);
    }

    /**
     * Sends a message from the member to the others in the room.
     */
    public void sendMessage(String roomId, String userId, MessageContent content) throws ServiceException {
        setUserData(roomId, userId, null, Collections.singletonList(content));
    }

    /*============================== internals ==============================*/

    private static void checkIds(String roomId, String userId) throws ServiceException {
        if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(userId)) {
            throw new ServiceException(RongIMClient.ErrorCode.PARAMETER_ERROR);
        }
    }

    private Room getRoomOf(String roomId, String userId) throws ServiceException {
        checkIds(roomId, userId);
        Room room = mRooms.get(roomId);
        if (room == null || !room.members.containsKey(userId)) {
            throw new ServiceException(RongIMClient.ErrorCode.NOT_IN_ROOM);
        }
        return room;
    }

    private static String tokenKey(String roomId, String userId) {
        return roomId + '\n' + userId;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static byte[] bytes(String value) {
        return value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
    }

    private static Outgoing userStateMessage(String userId, int state) {
        JSONObject json = new JSONObject();
        try {
            JSONObject user = new JSONObject();
            user.put("userId", userId);
            user.put("state", state);
            json.put("users", new JSONArray().put(user));
        } catch (JSONException e) {
            RLog.e(TAG, "user state message: " + e.getMessage());
        }
        return new Outgoing(USER_STATE_OBJECT_NAME, bytes(json.toString()), null);
    }

    /**
     * The content of the message sent with resource data: the data entries as one JSON object.
     */
    private static String totalContent(Map<String, String> total) {
        return new JSONObject(total).toString();
    }

    private static List<Outgoing> toOutgoing(List<? extends MessageContent> messages) {
        List<Outgoing> result = new ArrayList<>();
        if (messages != null) {
            for (MessageContent message : messages) {
                if (message != null) {
                    result.add(new Outgoing(MessageContent.getObjectName(message.getClass()), message.encode(), message));
                }
            }
        }
        return result;
    }

    private void prepare(String roomId, Room room, String senderId, Outgoing message, List<Object[]> deliveries) {
        prepare(roomId, room, senderId, Collections.singletonList(message), deliveries);
    }

    /**
     * Builds, for every other member, its copy of each message (content decoded with the class
     * registered for the object name). Copies for users with a receiver are collected in
     * deliveries, to be handed over outside the lock; the others go to the inboxes.
     */
    private void prepare(String roomId, Room room, String senderId, List<Outgoing> messages, List<Object[]> deliveries) {
        for (Outgoing outgoing : messages) {
            for (String userId : room.members.keySet()) {
                if (userId.equals(senderId)) {
                    continue;
                }
                Message message = new Message(roomId, senderId, outgoing.objectName, decode(outgoing),
                        UUID.randomUUID().toString());
                MessageReceiver receiver = mReceivers.get(userId);
                if (receiver != null) {
                    deliveries.add(new Object[]{receiver, message});
                } else {
                    List<Message> inbox = mInboxes.get(userId);
                    if (inbox == null) {
                        inbox = new ArrayList<>();
                        mInboxes.put(userId, inbox);
                    }
                    inbox.add(message);
                }
            }
        }
    }

    private static MessageContent decode(Outgoing outgoing) {
        Class<? extends MessageContent> type = RongIMClient.getInstance().getMessageType(outgoing.objectName);
        if (type != null) {
            try {
                return MessageContent.decode(type, outgoing.data);
            } catch (Exception e) {
                RLog.e(TAG, "decode " + outgoing.objectName + " failed: " + e);
            }
        }
        return outgoing.original != null ? outgoing.original : new RawContent(outgoing.data);
    }

    private static void deliver(List<Object[]> deliveries) {
        for (Object[] delivery : deliveries) {
            ((MessageReceiver) delivery[0]).onReceived((Message) delivery[1]);
        }
    }
}
