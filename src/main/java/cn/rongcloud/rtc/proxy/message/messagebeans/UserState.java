package cn.rongcloud.rtc.proxy.message.messagebeans;

/**
 * One entry of a room-user-state message: a member and what happened to it. JSON form:
 * {"userId": ..., "state": 0 JOIN | 1 LEFT | 2 OFFLINE}.
 */
public class UserState {

    public enum State {
        /**
         * 加入房间
         */
        JOIN(0),
        /**
         * 离开房间
         */
        LEFT(1),
        /**
         * 掉线
         */
        OFFLINE(2);

        private int value;

        State(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Null for a value that is no state.
         */
        public static State valueOf(int value) {
            for (State state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return null;
        }
    }

    private final String userId;
    private final State state;

    public UserState(String userId, State state) {
        this.userId = userId;
        this.state = state;
    }

    public String getUserId() {
        return userId;
    }

    public State getState() {
        return state;
    }
}
