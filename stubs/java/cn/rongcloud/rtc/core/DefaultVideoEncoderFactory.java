// Stand-in for the media engine's DefaultVideoEncoderFactory: hardware video encoders with a
// software fallback. The stand-in engine encodes nothing, so the factory only marks the choice.
package cn.rongcloud.rtc.core;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {

    /**
     * eglContext is null when frames are not encoded from textures.
     */
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
                                      boolean enableH264HighProfile) {
    }
}
