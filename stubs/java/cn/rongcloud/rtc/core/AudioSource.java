// Stand-in for the media engine's AudioSource: the capture side of a local audio track, set up by
// audio constraints (echo cancel, noise suppression, gain...). The stand-in engine processes no
// audio; the source keeps the constraints last given to it.
package cn.rongcloud.rtc.core;

public class AudioSource {

    private MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    /**
     * Replaces the constraints the source was made with.
     */
    public void updateOptions(MediaConstraints constraints) {
        this.constraints = constraints;
    }
}
