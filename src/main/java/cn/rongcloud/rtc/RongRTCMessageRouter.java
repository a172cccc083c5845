package cn.rongcloud.rtc;

import cn.rongcloud.rtc.engine.RCEvent;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.imlib.ModuleManager;
import io.rong.imlib.model.Message;

/**
 * Added to the IM library while the engine is initialised (UnInitState): every room message the IM
 * library receives goes to the engine as message 7000, where the room's HandleRTCMsgTools applies
 * it (messages for another room are dropped there).
 */
public class RongRTCMessageRouter implements ModuleManager.MessageRouter {
    private static final String TAG = "RongRTCMessageRouter";

    @Override
    public boolean onReceived(Message message) {
        FinLog.d(TAG, "onReceived: " + message);
        RTCEngineImpl.getInstance().sendMessage(RCEvent.EVENT_RECEIVED_MESSAGE, message);
        return true;
    }
}
