// Stand-in for the IM library's client, the host of the RTC plug-in: init loads the plug-in module
// by class name and registers its message types; connect signs a user in (the user id comes from
// the token); the connection status can be changed and the modules hear it; the modules can be
// asked about hardware in use. Room messages for the signed-in user come from the in-process
// RoomService and go to the modules and the message routers (ModuleManager).
package io.rong.imlib;

import android.content.Context;
import android.text.TextUtils;

import io.rong.common.RLog;
import io.rong.imlib.model.HardwareResource;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RongIMClient {
    private static final String TAG = "RongIMClient";
    /**
     * The RTC plug-in, loaded by name as the IM host loads its plug-ins.
     */
    private static final String RTC_MODULE = "cn.rongcloud.rtc.RongRTCExtensionModule";

    private static final RongIMClient sInstance = new RongIMClient();

    private String mCurrentUserId;
    private ConnectionStatusListener.ConnectionStatus mStatus = ConnectionStatusListener.ConnectionStatus.UNCONNECTED;
    /**
     * Messages that arrived while the user was signed in but not connected; delivered on reconnect.
     */
    private final List<Message> mOfflineMessages = new ArrayList<>();
    /**
     * Registered message types by object name.
     */
    private final Map<String, Class<? extends MessageContent>> mMessageTypes = new HashMap<>();

    private final RoomService.MessageReceiver mReceiver = new RoomService.MessageReceiver() {
        @Override
        public void onReceived(Message message) {
            synchronized (RongIMClient.this) {
                if (mStatus != ConnectionStatusListener.ConnectionStatus.CONNECTED) {
                    mOfflineMessages.add(message);
                    return;
                }
            }
            ModuleManager.routeMessage(message, false);
        }
    };

    private RongIMClient() {
    }

    public static RongIMClient getInstance() {
        return sInstance;
    }

    /**
     * Loads the RTC plug-in by class name on the first call; on every call the loaded modules get
     * onCreate(context, appKey) and their message types are registered.
     */
    public static void init(Context context, String appKey) {
        sInstance.initModules(context, appKey);
    }

    private synchronized void initModules(Context context, String appKey) {
        if (ModuleManager.getModules().isEmpty()) {
            try {
                ModuleManager.addModule((IMLibExtensionModule) Class.forName(RTC_MODULE).getDeclaredConstructor().newInstance());
            } catch (Exception e) {
                RLog.e(TAG, "load module " + RTC_MODULE + " failed: " + e);
                return;
            }
        }
        for (IMLibExtensionModule module : ModuleManager.getModules()) {
            module.onCreate(context, appKey);
            registerMessageTypes(module.getMessageContentList());
            registerMessageTypes(module.getCmdMessageContentList());
        }
    }

    private void registerMessageTypes(List<Class<? extends MessageContent>> types) {
        if (types == null) {
            return;
        }
        for (Class<? extends MessageContent> type : types) {
            String objectName = MessageContent.getObjectName(type);
            if (TextUtils.isEmpty(objectName)) {
                RLog.e(TAG, "message type without object name: " + type.getName());
                continue;
            }
            mMessageTypes.put(objectName, type);
        }
    }

    /**
     * Signs in. The token names the user: it is "userId" or "userId:anything", so the user id is
     * the part before the first ':'. An empty token or user id fails with TOKEN_INCORRECT. On
     * success the modules get onLogin(userId, token) and onConnectStatusChanged(CONNECTED), then
     * the callback gets the user id.
     */
    public void connect(String token, ConnectCallback callback) {
        String userId = token == null ? "" : token;
        int colon = userId.indexOf(':');
        if (colon >= 0) {
            userId = userId.substring(0, colon);
        }
        if (TextUtils.isEmpty(userId)) {
            if (callback != null) {
                callback.onError(ErrorCode.TOKEN_INCORRECT);
            }
            return;
        }
        synchronized (this) {
            if (mCurrentUserId != null && !mCurrentUserId.equals(userId)) {
                RoomService.getInstance().setMessageReceiver(mCurrentUserId, null);
                mOfflineMessages.clear();
            }
            mCurrentUserId = userId;
            // Connected before the modules hear of the login, so that what they do on login (the
            // RTC configuration request) finds the connection up.
            mStatus = ConnectionStatusListener.ConnectionStatus.CONNECTED;
        }
        RoomService.getInstance().setMessageReceiver(userId, mReceiver);
        for (IMLibExtensionModule module : ModuleManager.getModules()) {
            module.onLogin(userId, token);
        }
        changeConnectionStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
        if (callback != null) {
            callback.onSuccess(userId);
        }
    }

    /**
     * Sets the connection status and tells the modules. Going back to CONNECTED delivers the
     * messages kept meanwhile. While not CONNECTED the RTC room calls fail with NOT_CONNECTED.
     */
    public void changeConnectionStatus(ConnectionStatusListener.ConnectionStatus status) {
        List<Message> offline = null;
        synchronized (this) {
            mStatus = status;
            if (status == ConnectionStatusListener.ConnectionStatus.CONNECTED && !mOfflineMessages.isEmpty()) {
                offline = new ArrayList<>(mOfflineMessages);
                mOfflineMessages.clear();
            }
        }
        RLog.i(TAG, "connection status: " + status);
        for (IMLibExtensionModule module : ModuleManager.getModules()) {
            module.onConnectStatusChanged(status);
        }
        if (offline != null) {
            for (Message message : offline) {
                ModuleManager.routeMessage(message, true);
            }
        }
    }

    /**
     * Asks the modules whether they use the device; true when one of them does.
     */
    public boolean requestHardwareResource(HardwareResource.ResourceType type) {
        for (IMLibExtensionModule module : ModuleManager.getModules()) {
            if (module.onRequestHardwareResource(type)) {
                return true;
            }
        }
        return false;
    }

    public synchronized String getCurrentUserId() {
        return mCurrentUserId;
    }

    public synchronized ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return mStatus;
    }

    /**
     * The class registered for an object name, or null.
     */
    synchronized Class<? extends MessageContent> getMessageType(String objectName) {
        return mMessageTypes.get(objectName);
    }

    public interface ConnectCallback {
        void onSuccess(String userId);

        void onError(ErrorCode errorCode);
    }

    public interface ResultCallback<T> {
        void onSuccess(T result);

        void onError(ErrorCode errorCode);
    }

    public interface OperationCallback {
        void onSuccess();

        void onError(ErrorCode errorCode);
    }

    public interface ConnectionStatusListener {

        enum ConnectionStatus {
            CONNECTED,
            NETWORK_UNAVAILABLE,
            UNCONNECTED
        }
    }

    /**
     * Errors of the IM calls. Their values are the codes the RTC side knows
     * (RTCErrorCode.valueOf(int)), except TOKEN_INCORRECT, which only connect gives.
     */
    public enum ErrorCode {
        TOKEN_INCORRECT(31004, "token incorrect"),
        NOT_CONNECTED(50000, "IM server not connected"),
        PARAMETER_ERROR(50001, "parameter error"),
        NOT_IN_ROOM(50003, "user not in room");

        private final int value;
        private final String message;

        ErrorCode(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }
    }
}
