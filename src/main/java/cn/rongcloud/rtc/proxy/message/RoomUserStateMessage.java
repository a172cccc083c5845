/*
 * Decodes and encodes the room service's member-state message. The constructor parses the UTF-8
 * JSON into a list of UserState entries, getUserStates hands out that list, and encode writes it
 * back in the same {"users": [...]} shape with each state's numeric value. Bytes and JSON are
 * converted by the package helpers in TotalContentResources.
 */
package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.UserState;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.imlib.model.MessageContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 房间成员状态消息: members that joined, left or went offline, sent by the room service.
 * {"users": [{"userId": ..., "state": 0 JOIN | 1 LEFT | 2 OFFLINE}, ...]}
 */
public class RoomUserStateMessage extends MessageContent {
    public static final String OBJECT_NAME = "RCRTC:RoomUserState";
    private static final String TAG = "RoomUserStateMessage";
    private static final String KEY_USERS = "users";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_STATE = "state";

    /**
     * Starts empty, so content without a readable "users" array still yields an empty list rather
     * than null.
     */
    private List<UserState> userStates = new ArrayList<>();

    /**
     * Entries that cannot be read, or whose state is unknown, are skipped.
     */
    public RoomUserStateMessage(byte[] data) {
        try {
            // getJSONArray throws when "users" is missing or not an array; the outer catch then
            // leaves the list empty.
            JSONArray users = TotalContentResources.toJson(data).getJSONArray(KEY_USERS);
            for (int i = 0; i < users.length(); i++) {
                // A try for each entry lets one bad entry drop alone: for [valid, no userId,
                // valid] two states are kept.
                try {
                    JSONObject user = users.getJSONObject(i);
                    // A missing "state" makes getInt throw. An out-of-range value such as 5 makes
                    // the int overload of valueOf return null, which the next check skips.
                    UserState.State state = UserState.State.valueOf(user.getInt(KEY_STATE));
                    if (state == null) {
                        FinLog.e(TAG, "skip user state " + i + ": unknown state");
                        continue;
                    }
                    userStates.add(new UserState(user.getString(KEY_USER_ID), state));
                } catch (JSONException e) {
                    FinLog.e(TAG, "skip user state " + i + ": " + e.getMessage());
                }
            }
        } catch (JSONException e) {
            FinLog.e(TAG, "decode failed: " + e.getMessage());
        }
    }

    public List<UserState> getUserStates() {
        return userStates;
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        JSONArray users = new JSONArray();
        try {
            for (UserState userState : userStates) {
                JSONObject user = new JSONObject();
                user.put(KEY_USER_ID, userState.getUserId());
                user.put(KEY_STATE, userState.getState().getValue());
                users.put(user);
            }
            // With no entries this still writes {"users":[]}.
            json.put(KEY_USERS, users);
        } catch (JSONException e) {
            FinLog.e(TAG, "encode failed: " + e.getMessage());
        }
        return TotalContentResources.toBytes(json);
    }

    @Override
    public String toString() {
        return new String(encode(), StandardCharsets.UTF_8);
    }
}
