/*
 * Feeds PCM from a decoded audio file, or from bytes passed to write, into the microphone stream,
 * and optionally plays it locally. In startMix the decoder pushes PCM through onPcm into an
 * AudioBufferStream. That stream is built with the source format as input and the engine's rate,
 * channel count and 16-bit PCM as output. The mic stream then calls onAudioBuffer, which pulls one
 * mic buffer's worth, scales it by the mixing volume and either replaces or mixes into the mic
 * data. A STOP/START/PAUSE state gates both callbacks. The mic stream must be set through
 * setDefaultAudioStream before startMix or write for any mixing to happen. stop releases
 * everything and fires onMixEnd.
 */
package cn.rongcloud.rtc.core.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.support.annotation.FloatRange;
import android.support.annotation.IntRange;

import cn.rongcloud.rtc.api.RCRTCAudioMixer;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.core.OnAudioBufferAvailableListener;
import cn.rongcloud.rtc.custom.MediaAudioDecoder;
import cn.rongcloud.rtc.custom.OnPcmAvailableListener;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.AudioBufferStream;
import cn.rongcloud.rtc.utils.AudioUtil;

import java.nio.ByteBuffer;

public class AudioMixer extends RCRTCAudioMixer implements OnAudioBufferAvailableListener,
    OnPcmAvailableListener {
  private static final String TAG = "RongRTCAudioMixer";
  /**
   * Created eagerly, so every caller of getInstance shares one mixer and its state.
   */
  private static final AudioMixer sInstance = new AudioMixer();

  private static final int STATE_START = 0;
  private static final int STATE_PAUSE = 1;
  private static final int STATE_STOP = 2;
  private static final int MAX_VOL = 100;
  private static final int MIN_VOL = 0;

  /**
   * The session state changes only in startMix, write, stop, pause and resume.
   */
  private int mState = STATE_STOP;
  private AudioTrack mAudioTrack;
  private AudioBufferStream mAudioBufferStream;
  private RCMicOutputStreamImpl mDefaultAudioStream;
  private MediaAudioDecoder mAudioDecoder;
  /**
   * The mixing volume scales the PCM that goes into the mic buffer. The playback volume only sets
   * the local AudioTrack's stereo volume.
   */
  private int mixingVolume = MAX_VOL;
  private int playbackVolume = MAX_VOL;
  private long totalDurationUs = 0;
  private float currentPosition = 0;
  private boolean playback = false;
  /**
   * Decides in onAudioBuffer whether the file's PCM replaces the mic data or is added to it.
   */
  private RCRTCAudioMixer.Mode mode;
  private AudioMixingStateChangeListener audioMixingStateChangeListener;

  @Deprecated
  public static AudioMixer getInstance() {
    return sInstance;
  }

  public void setDefaultAudioStream(RCMicOutputStreamImpl stream) {
    this.mDefaultAudioStream = stream;
  }

  @Override
  public boolean startMix(String filePath, Mode mode, boolean playback, int repeat) {
    // The stream is read into a local once, so the registration below uses the stream that was set
    // when the call began.
    RCMicOutputStreamImpl micOutputStream = mDefaultAudioStream;
    // A running session is stopped first, so its decoder, track and listener registration are
    // released before the new ones replace them.
    if (mState != STATE_STOP) {
      stop();
    }
    this.mode = mode;
    this.playback = playback;
    MediaAudioDecoder decoder = new MediaAudioDecoder();
    Context context = RTCEngineImpl.getInstance().getContext();
    if (context == null) {
      return false;
    }
    if (!decoder.init(filePath, context)) {
      return false;
    }
    // If no track can be built from the decoder's format, the decoder is stopped and the mixer
    // stays in STOP.
    mAudioTrack = AudioUtil.createAudioTrack(decoder.getMediaFormat(), 0);
    if (mAudioTrack == null) {
      decoder.stop();
      return false;
    }
    // Maps 0..100 onto the track's volume range: with a range of 0.0 to 1.0, a playback volume of
    // 50 gives 0.5 on both channels.
    float vol = (AudioTrack.getMaxVolume() - AudioTrack.getMinVolume()) * (playbackVolume / 100f);
    mAudioTrack.setStereoVolume(vol, vol);
    currentPosition = 0f;
    totalDurationUs = decoder.getDurationUs();
    mAudioBufferStream = new AudioBufferStream(
        decoder.getSampleRate(),
        decoder.getChannelCount(),
        decoder.getAudioFormat(),
        RTCEngineImpl.getInstance().getAudioSampleRate(),
        RTCEngineImpl.getInstance().isStereo() ? 2 : 1,
        AudioFormat.ENCODING_PCM_16BIT);
    // The listener and repeat count are set before decoder.start(), so the first decoded PCM
    // already reaches onPcm.
    decoder.setPcmAvailableListener(this);
    decoder.setRepeatCount(repeat);
    mAudioDecoder = decoder;
    if (micOutputStream != null) {
      micOutputStream.registerAudioBufferListener(this);
    }
    // Set once the stream and track exist (onAudioBuffer mixes nothing before), and before start():
    // onPcm drops PCM while the state is STOP.
    mState = STATE_START;
    decoder.start();
    return true;
  }

  /**
   * Only the first call that finds no buffer stream while a mic stream is set builds the stream,
   * registers the listener, enters START and creates a track. Later calls only append bytes, and
   * with no mic stream nothing is buffered.
   */
  @Override
  public void write(
      byte[] bytes, int sampleRate, int channelCount, int audioFormat, int vol, Mode mode) {
    // Clamps to 0..100: 150 becomes 100 and -5 becomes 0.
    mixingVolume = Math.max(MIN_VOL, Math.min(MAX_VOL, vol));
    this.mode = mode;
    RCMicOutputStreamImpl micOutputStream = mDefaultAudioStream;
    if (mAudioBufferStream == null && micOutputStream != null) {
      mAudioBufferStream = new AudioBufferStream(
          sampleRate,
          channelCount,
          audioFormat,
          RTCEngineImpl.getInstance().getAudioSampleRate(),
          RTCEngineImpl.getInstance().isStereo() ? 2 : 1,
          AudioFormat.ENCODING_PCM_16BIT);
      micOutputStream.registerAudioBufferListener(this);
      mState = STATE_START;
      // playback
      mAudioTrack = AudioUtil.createAudioTrack(sampleRate, channelCount, audioFormat, 0);
    }

    if (mAudioBufferStream != null) {
      mAudioBufferStream.write(bytes);
    }
  }

  @Override
  public void setAudioMixingStateChangeListener(AudioMixingStateChangeListener listener) {
    this.audioMixingStateChangeListener = listener;
  }

  /*
   * onAudioBuffer
   *
   * @see cb in MicOutputStream
   * */
  @Override
  public void onAudioBuffer(ByteBuffer buffer, int capacity, int sampleRate, int channelCount, int audioFormat) {
    if (mState != STATE_START) {
      return;
    }
    if (mAudioBufferStream == null) {
      return;
    }

    // Asks for as many frames as the mic buffer holds at 16 bits per sample. For example, 1920
    // bytes of stereo gives 480 frames. A null result leaves the mic data untouched.
    byte[] bytes = mAudioBufferStream.read(capacity / (channelCount * 2));
    if (bytes == null) {
      return;
    }
    // bytes 是 MediaDecoder 返回的数据，buffer 是 MicOutputStream 的数据
    AudioUtil.adjustVolumeAsShort(bytes, AudioUtil.linearToLog(mixingVolume));
    switch (mode) {
      case REPLACE:
        // REPLACE resets the buffer's position and overwrites the mic samples, while MIX leaves
        // the buffer as it is and adds the samples into it.
        buffer.clear();
        buffer.put(bytes);
        break;
      case MIX:
        AudioUtil.mixAsShort(bytes, buffer);
        break;
    }
  }

  @Override
  public void onPcm(byte[] data, long pts) {
    if (mState == STATE_STOP) {
      return;
    }
    try {
      // Position is a 0..1 fraction. A pts of 30 s in a 120 s file gives 0.25; a file of no known
      // duration stays at 0.
      currentPosition = totalDurationUs > 0 ? (float) (pts / (double) totalDurationUs) : 0f;
    } catch (ArithmeticException e) {
      currentPosition = 0f;
    }
    // Copying into locals means a stop() that clears the fields during this call leaves it with
    // the objects it first read.
    AudioBufferStream stream = mAudioBufferStream;
    if (stream != null) {
      stream.write(data);
    }
    AudioTrack audioTrack = mAudioTrack;
    if (playback && audioTrack != null) {
      try {
        // Both write forms block until the track has taken all the data.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          audioTrack.write(ByteBuffer.wrap(data), data.length, AudioTrack.WRITE_BLOCKING);
        } else {
          audioTrack.write(data, 0, data.length);
        }
      } catch (IllegalStateException e) {
        // ignored
      }
    }
  }

  @Override
  public void onPcmEnd() {
    // The decoder reports the end after its repeats, ahead of the audio's playing time. 10 ms of
    // silence fills up the last mic buffer, and once the mic has taken every buffer that holds the
    // file's PCM (or after 2 s), this ends the session and fires onMixEnd.
    MediaAudioDecoder decoder = mAudioDecoder;
    AudioBufferStream stream = mAudioBufferStream;
    // Ten milliseconds of silence at the source format: 44100 Hz stereo 16-bit gives 441 × 2 × 2 =
    // 1764 bytes.
    stream.write(new byte[decoder.getSampleRate() / 100 * decoder.getChannelCount()
        * AudioUtil.bytesPerSample(decoder.getAudioFormat())]);
    // One 10 ms mic buffer in bytes: 48000 Hz stereo gives 480 × 4 = 1920.
    int micBytes = RTCEngineImpl.getInstance().getAudioSampleRate() / 100
        * (RTCEngineImpl.getInstance().isStereo() ? 4 : 2);
    // Waits at most 200 × 10 ms. The wait ends early once the stream holds less than one mic
    // buffer or another caller has stopped the session.
    for (int i = 0; i < 200 && mState != STATE_STOP && stream.size() >= micBytes; i++) {
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        // An interrupt ends the wait, and the session is still stopped below.
        break;
      }
    }
    stop();
  }

  @Override
  public void setPlayback(boolean playback) {
    this.playback = playback;
  }

  @Override
  public void setMixingVolume(@IntRange(from = MIN_VOL, to = MAX_VOL) int vol) {
    mixingVolume = Math.max(Math.min(vol, MAX_VOL), MIN_VOL);
  }

  @Override
  public int getMixingVolume() {
    return mixingVolume;
  }

  @Override
  public void setPlaybackVolume(@IntRange(from = MIN_VOL, to = MAX_VOL) int vol) {
    playbackVolume = Math.max(Math.min(vol, MAX_VOL), MIN_VOL);
    AudioTrack audioTrack = mAudioTrack;
    if (audioTrack != null) {
      float volume = (AudioTrack.getMaxVolume() - AudioTrack.getMinVolume()) * (playbackVolume / 100f);
      audioTrack.setStereoVolume(volume, volume);
    }
  }

  @Override
  public int getPlaybackVolume() {
    return playbackVolume;
  }

  @Override
  public int getDurationMillis() {
    // Converts microseconds to milliseconds: 125,000,000 µs gives 125,000.
    return (int) (totalDurationUs / 1000);
  }

  @Override
  public int getDurationMillis(String path) {
    // Reads the duration of any file and does not touch the current session.
    return AudioUtil.durationOfMediaFile(path);
  }

  @Override
  public float getCurrentPosition() {
    return currentPosition;
  }

  @Override
  public void seekTo(@FloatRange(from = 0, to = 1) float position) {
    // A position of 0.5 in a 120 s file gives 60,000,000 µs. The stored position changes only when
    // a decoder exists.
    long timeUs = (long) (totalDurationUs * position);
    if (mAudioDecoder != null) {
      mAudioDecoder.seekTo(timeUs);
      currentPosition = position;
    }
    if (mAudioTrack != null) {
      // Pause, flush and play drop audio already queued in the track, so local playback jumps with
      // the decoder.
      mAudioTrack.pause();
      mAudioTrack.flush();
      mAudioTrack.play();
    }
  }

  @Override
  public void stop() {
    // Guarded so repeated calls do nothing and onMixEnd fires once per session. The state changes
    // first, so onPcm and onAudioBuffer stop working straight away.
    if (mState != STATE_STOP) {
      mState = STATE_STOP;
      RCMicOutputStreamImpl stream = mDefaultAudioStream;
      if (stream != null) {
        stream.unregisterAudioBufferListener(this);
      }
      if (mAudioDecoder != null) {
        mAudioDecoder.stop();
      }
      mAudioBufferStream.release();
      // playback
      AudioTrack audioTrack = mAudioTrack;
      if (audioTrack != null) {
        audioTrack.pause();
        audioTrack.release();
      }
      AudioMixingStateChangeListener listener = audioMixingStateChangeListener;
      if (listener != null) {
        listener.onMixEnd();
      }
      // The fields are cleared only after the release, so a later startMix or write starts from an
      // empty session.
      mAudioDecoder = null;
      mAudioBufferStream = null;
      mAudioTrack = null;
      totalDurationUs = 0;
      currentPosition = 0;
    }
  }

  @Override
  public void resume() {
    // Pause gates onAudioBuffer and holds the decoder, so no PCM is decoded, queued or played
    // locally while paused.
    if (mState == STATE_PAUSE) {
      mState = STATE_START;
      MediaAudioDecoder decoder = mAudioDecoder;
      if (decoder != null) {
        decoder.setPaused(false);
      }
    }
  }

  @Override
  public void pause() {
    // Pause works only from START and resume only from PAUSE, so neither can revive a stopped
    // session.
    if (mState == STATE_START) {
      mState = STATE_PAUSE;
      MediaAudioDecoder decoder = mAudioDecoder;
      if (decoder != null) {
        decoder.setPaused(true);
      }
    }
  }

  @Override
  public void setVolume(@IntRange(from = MIN_VOL, to = MAX_VOL) int vol) {
    // Sets the local playback level and the level mixed into the mic to the same value.
    setPlaybackVolume(vol);
    setMixingVolume(vol);
  }
}
