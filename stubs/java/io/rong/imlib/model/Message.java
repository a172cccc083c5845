// Stand-in for the IM library's message: one message of an RTC room as the IM host hands it to its
// message routers (target = the room id, sender, object name, decoded content, unique id).
package io.rong.imlib.model;

public class Message {
    private final String targetId;
    private final String senderUserId;
    private final String objectName;
    private final MessageContent content;
    private final String uId;

    public Message(String targetId, String senderUserId, String objectName, MessageContent content, String uId) {
        this.targetId = targetId;
        this.senderUserId = senderUserId;
        this.objectName = objectName;
        this.content = content;
        this.uId = uId;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public String getObjectName() {
        return objectName;
    }

    public MessageContent getContent() {
        return content;
    }

    public String getUId() {
        return uId;
    }

    @Override
    public String toString() {
        return "Message{targetId='" + targetId + "', sender='" + senderUserId + "', objectName='" + objectName
                + "', uId='" + uId + "'}";
    }
}
