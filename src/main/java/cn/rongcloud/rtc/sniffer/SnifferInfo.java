package cn.rongcloud.rtc.sniffer;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of one sniff: the media server's hosts that answered, fastest first. Each host is a
 * base URL with its scheme, e.g. "http://127.0.0.1:8080", as MediaSignalWrapper puts them straight
 * into its server list.
 */
public class SnifferInfo {
    private final List<String> orderedHosts;

    public SnifferInfo(List<String> orderedHosts) {
        this.orderedHosts = new ArrayList<>(orderedHosts);
    }

    public List<String> getOrderedHosts() {
        return orderedHosts;
    }

    @Override
    public String toString() {
        return "SnifferInfo{orderedHosts=" + orderedHosts + '}';
    }
}
