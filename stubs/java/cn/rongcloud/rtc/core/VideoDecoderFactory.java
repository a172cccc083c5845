// Stand-in for the media engine's VideoDecoderFactory: what a connection factory decodes video
// with. The stand-in engine receives no encoded video, so it has no members.
package cn.rongcloud.rtc.core;

public interface VideoDecoderFactory {
}
