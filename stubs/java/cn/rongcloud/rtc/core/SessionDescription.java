// Stand-in for the media engine's SessionDescription: an offer or answer. The text is the plain
// form the stand-in PeerConnection and the media server stand-in exchange: lines joined by "\r\n",
// "v=0" first, then per track "m=audio" or "m=video" and "a=msid:<streamId> <trackId>"; an offer
// that restarts ICE carries "a=ice-restart".
package cn.rongcloud.rtc.core;

import org.json.JSONObject;

public class SessionDescription {

    public enum Type {
        OFFER,
        ANSWER
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    /**
     * {"type":"offer"|"answer","sdp":"..."}, for logs and reports.
     */
    public String toJsonString() {
        return "{\"type\":" + JSONObject.quote(type.name().toLowerCase())
                + ",\"sdp\":" + JSONObject.quote(description) + "}";
    }
}
