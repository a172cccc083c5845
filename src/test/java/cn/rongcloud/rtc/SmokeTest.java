package cn.rongcloud.rtc;

import org.junit.Test;

public class SmokeTest extends RTCTestBase {
    @Test
    public void startsAndJoins() throws Exception {
        startEngine();
        joinRoom("smoke");
        remotePublish("smoke", "bob", "cam", "audio", "video");
        System.out.println("EV " + awaitEvent("published"));
    }
}
