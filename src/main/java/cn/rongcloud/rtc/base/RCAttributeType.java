package cn.rongcloud.rtc.base;

/**
 * 枚举，描述属性的归属。Attributes set through the local user are kept by the room service as
 * that user's data in the room.
 */
public enum RCAttributeType {
    /**
     * 用户属性
     */
    USER
}
