// Stand-in for the media engine's DefaultVideoDecoderFactory: hardware video decoders with a
// software fallback. The stand-in engine decodes nothing, so the factory only marks the choice.
package cn.rongcloud.rtc.core;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {

    /**
     * eglContext is null when frames are not decoded into textures.
     */
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
