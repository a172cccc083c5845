// Stand-in for the IM library's module manager: keeps the plug-in modules the host loaded and the
// message routers that receive the room messages the host gets for its user.
package io.rong.imlib;

import io.rong.imlib.model.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModuleManager {

    /**
     * Receives each message the IM host gets; returns true when it consumed the message.
     */
    public interface MessageRouter {
        boolean onReceived(Message message);
    }

    private static final List<IMLibExtensionModule> sModules = new CopyOnWriteArrayList<>();
    private static final List<MessageRouter> sRouters = new CopyOnWriteArrayList<>();

    public static void addMessageRouter(MessageRouter router) {
        if (router != null && !sRouters.contains(router)) {
            sRouters.add(router);
        }
    }

    public static void removeMessageRouter(MessageRouter router) {
        sRouters.remove(router);
    }

    static void addModule(IMLibExtensionModule module) {
        sModules.add(module);
    }

    static List<IMLibExtensionModule> getModules() {
        return sModules;
    }

    /**
     * The modules hear the message first; if none consumes it, the routers get it in the order they
     * were added until one consumes it.
     */
    static boolean routeMessage(Message message, boolean offline) {
        for (IMLibExtensionModule module : sModules) {
            if (module.onReceiveMessage(message, 0, false, offline ? 1 : 0)) {
                return true;
            }
        }
        for (MessageRouter router : sRouters) {
            if (router.onReceived(message)) {
                return true;
            }
        }
        return false;
    }
}
