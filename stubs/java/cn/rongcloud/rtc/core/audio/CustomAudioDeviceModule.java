// Stand-in for the media engine's audio device module: builds a CustomAudioRecord around the
// RongAudioRecord it is given and, while recording is active, drives it as the native engine does
// (setNativeAudioRecord, the built-in effect queries and switches, initRecording, startRecording,
// stopRecording; the private @CalledByNative methods by reflection). While playout is active it
// runs the RongAudioTrack it is given.
package cn.rongcloud.rtc.core.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;

import cn.rongcloud.rtc.core.Logging;
import cn.rongcloud.rtc.core.RongAudioRecord;
import cn.rongcloud.rtc.core.RongAudioTrack;
import cn.rongcloud.rtc.core.rongRTC.DevicesUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CustomAudioDeviceModule implements AudioDeviceModule {

    private static final String TAG = "CustomAudioDeviceModule";
    private static long nextNativeHandle = 1;

    private final CustomAudioRecord audioInput;
    private final RongAudioTrack audioOutput;
    private final int sampleRate;
    private final int inputChannels;
    private final int outputChannels;
    private boolean recording;
    private boolean playing;

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    private CustomAudioDeviceModule(Builder builder, RongAudioRecord audioRecord, RongAudioTrack audioTrack) {
        this.sampleRate = builder.sampleRate;
        this.inputChannels = builder.useStereoInput ? 2 : 1;
        this.outputChannels = builder.useStereoOutput ? 2 : 1;
        this.audioInput = new CustomAudioRecord(builder.context, builder.audioManager, audioRecord,
                builder.audioSource, CustomAudioRecord.DEFAULT_AUDIO_FORMAT);
        synchronized (CustomAudioDeviceModule.class) {
            audioInput.setNativeAudioRecord(nextNativeHandle++);
        }
        this.audioOutput = audioTrack;
    }

    @Override
    public void setSpeakerMute(boolean mute) {
        audioOutput.setSpeakerMute(mute);
    }

    @Override
    public synchronized void setRecordingActive(boolean active) {
        if (active == recording) {
            return;
        }
        if (!active) {
            call("stopRecording");
            recording = false;
            return;
        }
        call("enableBuiltInAEC", audioInput.isAcousticEchoCancelerSupported());
        call("enableBuiltInNS", audioInput.isNoiseSuppressorSupported());
        int framesPerBuffer = (Integer) call("initRecording", sampleRate, inputChannels);
        if (framesPerBuffer < 0) {
            Logging.e(TAG, "initRecording failed");
            return;
        }
        if (!(Boolean) call("startRecording")) {
            Logging.e(TAG, "startRecording failed");
            return;
        }
        recording = true;
    }

    @Override
    public synchronized void setPlayoutActive(boolean active) {
        if (active == playing) {
            return;
        }
        if (active) {
            playing = audioOutput.initPlayout(sampleRate, outputChannels) && audioOutput.startPlayout();
        } else {
            audioOutput.stopPlayout();
            playing = false;
        }
    }

    /**
     * Calls a method of the CustomAudioRecord the way native code does, whatever its access.
     */
    private Object call(String name, Object... args) {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i] instanceof Integer ? int.class : boolean.class;
        }
        try {
            Method method = CustomAudioRecord.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(audioInput, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(name + " failed", cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("CustomAudioRecord." + name + " unavailable", e);
        }
    }

    public static class Builder {
        private final Context context;
        private final AudioManager audioManager;
        private int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        private int sampleRate = 48000;
        private boolean useStereoInput;
        private boolean useStereoOutput;

        private Builder(Context context) {
            this.context = context;
            this.audioManager = context == null ? null
                    : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        public Builder setAudioSource(int audioSource) {
            this.audioSource = audioSource;
            return this;
        }

        public Builder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder setUseStereoInput(boolean useStereoInput) {
            this.useStereoInput = useStereoInput;
            return this;
        }

        public Builder setUseStereoOutput(boolean useStereoOutput) {
            this.useStereoOutput = useStereoOutput;
            return this;
        }

        public AudioDeviceModule createAudioDeviceModule(RongAudioRecord audioRecord, RongAudioTrack audioTrack) {
            DevicesUtils.setAudioManager(audioManager);
            return new CustomAudioDeviceModule(this, audioRecord, audioTrack);
        }
    }
}
