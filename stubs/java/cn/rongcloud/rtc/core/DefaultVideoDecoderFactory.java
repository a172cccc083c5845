// Stand-in for the media engine's DefaultVideoDecoderFactory: hardware video decoders with a
// software fallback. The stand-in engine decodes nothing; the factory keeps the context it was
// made with.
package cn.rongcloud.rtc.core;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {

    private final EglBase.Context eglContext;

    /**
     * eglContext is null when frames are not decoded into textures.
     */
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
        this.eglContext = eglContext;
    }
}
