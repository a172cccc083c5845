package cn.rongcloud.rtc.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.rongcloud.rtc.engine.RCEvent;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.NetUtils;

/**
 * Registered at init (UnInitState.registerNetWorkReceiver). It asks the engine to reconnect
 * (EVENT_RECONNECT, 8000, which InRoomState and ObserverState handle) when the network comes back
 * after a connectivity change or the user unlocking the device found it gone, and whenever the
 * "action_reconnect" broadcast arrives while there is a network.
 */
public class NetworkConnectChangedReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkConnectChangedReceiver";
    private static final String ACTION_RECONNECT = "action_reconnect";

    /**
     * Set when a change finds no network; the next change that finds one reconnects.
     */
    private boolean mNetworkLost;

    public NetworkConnectChangedReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean connected = NetUtils.isNetConnected(context);
        FinLog.d(TAG, "onReceive: " + action + ", network connected: " + connected);
        if (ACTION_RECONNECT.equals(action)) {
            if (connected) {
                mNetworkLost = false;
                RTCEngineImpl.getInstance().sendMessage(RCEvent.EVENT_RECONNECT);
            }
            return;
        }
        if (!connected) {
            mNetworkLost = true;
        } else if (mNetworkLost) {
            mNetworkLost = false;
            RTCEngineImpl.getInstance().sendMessage(RCEvent.EVENT_RECONNECT);
        }
    }
}
