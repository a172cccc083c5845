// Stand-in for the media engine's SoftwareVideoDecoderFactory: the software video decoders. The
// stand-in engine decodes nothing; the factory only marks the choice.
package cn.rongcloud.rtc.core;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {

    public SoftwareVideoDecoderFactory() {
    }
}
