/*
 * Holds one video frame in one of two forms: a byte buffer in NV21 layout, or a texture id with
 * its texture type. Either form also carries size, rotation and timestamp. The capture type a
 * frame reports depends only on whether data is null, so the constructor used and later setters
 * together decide it.
 */
package cn.rongcloud.rtc.base;

/**
 * Video frame
 * 1、CaptureType.NV21 pass ** byte[] data This value
 * 2、CaptureType.TEXTURE passes textureId This value
 */
public class RCRTCVideoFrame {

    public enum CaptureType {
        TEXTURE,
        NV21,
    }

    public enum Type {
        OES,
        RGB,
    }

    /**
     * Starts at -1 and stays there for frames built from a byte buffer, since only the texture
     * constructor and setTextureId assign it.
     */
    private int textureId = -1;
    private int width;
    private int height;
    private byte[] data = null;
    private int rotation;
    private long timestamp;
    /**
     * Left null by the byte-buffer constructor and the no-argument constructor.
     */
    private Type textureType;

    public RCRTCVideoFrame() {
    }

    public RCRTCVideoFrame(
            int width,
            int height,
            int rotation,
            long timestamp,
            int textureId,
            Type textureType) {
        this.textureId = textureId;
        this.textureType = textureType;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.timestamp = timestamp;
    }

    public RCRTCVideoFrame(int width, int height, int rotation, long timestamp, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
        this.rotation = rotation;
        this.timestamp = timestamp;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTextureType(Type textureType) {
        this.textureType = textureType;
    }

    /**
     * Use {@link RCRTCVideoFrame#getTextureId() } if need
     *
     * @return the texture id
     */
    @Deprecated
    public int getOesTextureId() {
        return getTextureId();
    }

    public int getTextureId() {
        return textureId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getData() {
        return this.data;
    }

    /**
     * A frame that has both a buffer and a texture id reports NV21. Setting data to null switches
     * it to TEXTURE even when textureId is still -1.
     */
    public CaptureType getCaptureType() {
        if (data == null) {
            return CaptureType.TEXTURE;
        }
        return CaptureType.NV21;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public int getRotation() {
        return this.rotation;
    }

    public Type getTextureType() {
        return textureType;
    }
}
