// Stand-in for the media engine's VideoEncoderFactory: what a connection factory encodes video
// with. The stand-in engine sends no encoded video, so it has no members.
package cn.rongcloud.rtc.core;

public interface VideoEncoderFactory {
}
