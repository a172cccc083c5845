// Stand-in for the IM library's plug-in interface: what a module loaded by the IM host
// (RongIMClient.init) hears from it: creation, login, its message types, received messages,
// connection changes, logout and questions about hardware in use.
package io.rong.imlib;

import android.content.Context;

import io.rong.imlib.model.HardwareResource;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.List;

public interface IMLibExtensionModule {

    void onCreate(Context context, String appKey);

    void onLogin(String userId, String token);

    void onDestroy();

    List<Class<? extends MessageContent>> getMessageContentList();

    List<Class<? extends MessageContent>> getCmdMessageContentList();

    /**
     * @param left       messages still to come in this batch (the stand-in delivers one at a time: 0)
     * @param hasPackage whether more batches follow (the stand-in: false)
     * @param offline    1 when the message was kept while the client was offline, else 0
     * @return true when the module consumed the message
     */
    boolean onReceiveMessage(Message message, int left, boolean hasPackage, int offline);

    void onConnectStatusChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus);

    void onLogout();

    boolean onRequestHardwareResource(HardwareResource.ResourceType resourceType);
}
