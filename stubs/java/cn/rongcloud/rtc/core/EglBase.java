// Stand-in for the media engine's EglBase: the EGL context that renderers and texture encoders
// share. The stand-in renders nothing on the GPU; it is a plain object holding one Context until
// it is released.
package cn.rongcloud.rtc.core;

public interface EglBase {

    /**
     * A handle to the shared EGL context, passed to factories, the camera and video views.
     */
    interface Context {
    }

    /**
     * Makes a new EglBase with its own Context.
     */
    static EglBase create() {
        return new EglBase() {
            private Context context = new Context() {
            };

            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void detachCurrent() {
                // No surface is ever made current on a thread here, so there is nothing to detach.
            }

            @Override
            public void release() {
                context = null;
            }
        };
    }

    /**
     * The context of this EglBase; null after release().
     */
    Context getEglBaseContext();

    void detachCurrent();

    void release();
}
