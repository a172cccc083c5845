// Stand-in for the IM library's hardware resource type: the devices the host asks its modules about
// (RongIMClient.requestHardwareResource).
package io.rong.imlib.model;

public class HardwareResource {

    public enum ResourceType {
        AUDIO,
        VIDEO
    }
}
