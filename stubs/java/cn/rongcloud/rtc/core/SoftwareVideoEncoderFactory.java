// Stand-in for the media engine's SoftwareVideoEncoderFactory: the software video encoders. The
// stand-in engine encodes nothing; the factory only marks the choice.
package cn.rongcloud.rtc.core;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {

    public SoftwareVideoEncoderFactory() {
    }
}
