// Stand-in for the media engine's IceCandidate: one ICE candidate of a connection. The stand-in
// connection gathers no candidates (it reports ICE connected by itself), so it carries nothing.
package cn.rongcloud.rtc.core;

public class IceCandidate {
}
