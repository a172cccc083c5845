// Stand-in for the media engine's DefaultVideoEncoderFactory: hardware video encoders with a
// software fallback. The stand-in engine encodes nothing; the factory keeps the settings it was
// made with.
package cn.rongcloud.rtc.core;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {

    private final EglBase.Context eglContext;
    private final boolean enableIntelVp8Encoder;
    private final boolean enableH264HighProfile;

    /**
     * eglContext is null when frames are not encoded from textures.
     */
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
                                      boolean enableH264HighProfile) {
        this.eglContext = eglContext;
        this.enableIntelVp8Encoder = enableIntelVp8Encoder;
        this.enableH264HighProfile = enableH264HighProfile;
    }
}
