// Stand-in for the media engine's audio device module interface: the module that captures the
// microphone and plays remote audio. The PeerConnection stand-in switches capture and playout on
// and off through the two set*Active entries, as the native engine does when a connection starts
// or stops sending or receiving audio.
package cn.rongcloud.rtc.core.audio;

public interface AudioDeviceModule {

    /**
     * true silences what is played out (all remote audio).
     */
    void setSpeakerMute(boolean mute);

    /**
     * true while a connection sends a local audio track: capture runs; false stops it.
     */
    void setRecordingActive(boolean active);

    /**
     * true while remote audio tracks are received: playout runs; false stops it.
     */
    void setPlayoutActive(boolean active);
}
