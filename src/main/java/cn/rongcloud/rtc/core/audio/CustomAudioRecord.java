package cn.rongcloud.rtc.core.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.support.annotation.Nullable;

import cn.rongcloud.rtc.core.CalledByNative;
import cn.rongcloud.rtc.core.Logging;
import cn.rongcloud.rtc.core.ThreadUtils;
import cn.rongcloud.rtc.core.rongRTC.DevicesUtils;

import java.nio.ByteBuffer;

/**
 * Captures through an AudioRecordProxy into a direct buffer whose address native code caches. Each
 * full 10 ms buffer is reported to native by byte count.
 */
public class CustomAudioRecord {

  private static final String TAG = "CustomAudioRecordExternal";
  private static final long AUDIO_RECORD_THREAD_JOIN_TIMEOUT_MS = 2000;

  public static final int DEFAULT_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
  private static final int CALLBACK_BUFFER_SIZE_MS = 10;
  private static final int BUFFERS_PER_SECOND = 1000 / CALLBACK_BUFFER_SIZE_MS;
  /**
   * The AudioRecord buffer is twice the platform minimum, to absorb scheduling jitter.
   */
  private static final int BUFFER_SIZE_FACTOR = 2;

  @Nullable private ByteBuffer byteBuffer;
  private final Context context;
  private byte[] emptyBytes;
  private final int audioSource;
  private final int audioFormat;
  private final AudioManager audioManager;

  @Nullable private AudioRecordThread audioThread;

  private volatile boolean microphoneMute;
  private long nativeAudioRecord;

  private @Nullable
  AudioRecordProxy audioRecord;

  /**
   * Used from native: takes the device's audio source and 16-bit PCM.
   */
  @CalledByNative
  CustomAudioRecord(final Context ctx, AudioManager audioManager, AudioRecordProxy recordProxy) {
    this(ctx, audioManager, recordProxy, DevicesUtils.getAudioSource(), DEFAULT_AUDIO_FORMAT);
  }

  // Externally set parameters, used by initRecording when called from native
  public CustomAudioRecord(
      Context ctx,
      AudioManager audioManager,
      AudioRecordProxy recordProxy,
      int audioSource,
      int audioFormat) {
    this.context = ctx;
    this.audioManager = audioManager;
    this.audioRecord = recordProxy;
    this.audioSource = audioSource;
    this.audioFormat = audioFormat;
  }

  @CalledByNative
  public void setNativeAudioRecord(long nativeAudioRecord) {
    this.nativeAudioRecord = nativeAudioRecord;
  }

  @CalledByNative
  private boolean enableBuiltInAEC(boolean enable) {
    Logging.d(TAG, "enableBuiltInAEC(" + enable + ')');
    return false;
  }

  @CalledByNative
  private boolean enableBuiltInNS(boolean enable) {
    Logging.d(TAG, "enableBuiltInNS(" + enable + ')');
    return false;
  }

  @CalledByNative
  private int initRecording(int sampleRate, int channels) {
    Logging.d(TAG, "initRecording(sampleRate=" + sampleRate + ", channels=" + channels + ")");

    if (audioRecord == null) {
      Logging.e(TAG, "AudioRecord is NULL when init.");
      return -1;
    }
    if (audioRecord.isInitialized()) {
      Logging.e(TAG, "AudioRecord is already initialized.");
      return -1;
    }

    final int bytesPerFrame = getBytesPerSample(audioFormat) * channels;
    final int framesPerBuffer = sampleRate / BUFFERS_PER_SECOND;
    byteBuffer = ByteBuffer.allocateDirect(bytesPerFrame * framesPerBuffer);
    Logging.d(TAG, "byteBuffer.capacity: " + byteBuffer.capacity());
    // Zero-filled buffer of the same size, copied in as silence while muted.
    emptyBytes = new byte[byteBuffer.capacity()];
    // Rather than passing the ByteBuffer with every callback (requiring
    // the potentially expensive GetDirectBufferAddress) we simply have the
    // the native class cache the address to the memory once.
    nativeCacheDirectBufferAddress(nativeAudioRecord, byteBuffer);

    // Get the minimum buffer size required for the successful creation of an
    // AudioRecord object, in byte units.
    // Note that this size doesn't guarantee a smooth recording under load.
    final int channelConfig = channelCountToConfiguration(channels);
    int minBufferSize =
            AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
    if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
      return -1;
    }

    // At least one callback buffer, so a full 10 ms read always fits.
    minBufferSize = Math.max(minBufferSize * BUFFER_SIZE_FACTOR, byteBuffer.capacity());
    Logging.d(TAG, "bufferSizeInBytes: " + minBufferSize);

    try {
      audioRecord.init(audioSource, sampleRate, channelConfig, audioFormat, minBufferSize);
    } catch (IllegalArgumentException e) {
      releaseAudioResources();
      return -1;
    }
    if (!audioRecord.isInitialized()) {
      releaseAudioResources();
      return -1;
    }

    // Native sizes its callbacks from this frame count.
    return framesPerBuffer;
  }

  @CalledByNative
  private boolean startRecording() {
    Logging.d(TAG, "startRecording");
    try {
      // If start fails, false is returned and no capture thread is created.
      audioRecord.start();
    } catch (IllegalStateException e) {
      return false;
    }
    if (!audioRecord.isRecording()) {
      return false;
    }
    audioThread = new AudioRecordThread("AudioRecordJavaThread");
    audioThread.start();
    return true;
  }

  @CalledByNative
  private boolean stopRecording() {
    Logging.d(TAG, "stopRecording");

    // The thread stops the AudioRecord itself after leaving its loop. Release waits for the join,
    // up to 2 s.
    audioThread.stopThread();
    if (!ThreadUtils.joinUninterruptibly(audioThread, AUDIO_RECORD_THREAD_JOIN_TIMEOUT_MS)) {
      Logging.e(TAG, "Join of AudioRecordJavaThread timed out");
      RongRtcAudioUtils.logAudioState(TAG, context, audioManager);
    }
    audioThread = null;

    releaseAudioResources();
    return true;
  }

  @CalledByNative
  boolean isAcousticEchoCancelerSupported() {
    return false;
  }

  @CalledByNative
  boolean isNoiseSuppressorSupported() {
    return false;
  }

  private class AudioRecordThread extends Thread {
    private volatile boolean keepAlive = true;

    public AudioRecordThread(String name) {
      super(name);
    }

    @Override
    public void run() {
      // Audio priority keeps reads on time, so each 10 ms chunk arrives before the next is due.
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
      Logging.d(TAG, "AudioRecordThread" + RongRtcAudioUtils.getThreadInfo());
      System.nanoTime();
      while (keepAlive) {
        int bytesRead = audioRecord.read(byteBuffer, byteBuffer.capacity());
        // Only complete buffers reach native. Short or error reads are logged and dropped, and an
        // error read waits one buffer's time, so a source that stays in error does not spin.
        if (bytesRead == byteBuffer.capacity()) {
          // TODO: need deal the raw data here
          if (microphoneMute) {
            // Overwrites in place because native reads from the cached address, not from a passed
            // buffer.
            byteBuffer.clear();
            byteBuffer.put(emptyBytes);
          }
          // It's possible we've been shut down during the read, and stopRecording() tried and
          // failed to join this thread. To be a bit safer, try to avoid calling any native methods
          // in case they've been unregistered after stopRecording() returned.
          if (keepAlive) {
            nativeDataIsRecorded(nativeAudioRecord, bytesRead);
          }
        } else {
          String errorMessage = "audioRecord.read failed: " + bytesRead;
          Logging.e(TAG, errorMessage);
          if (bytesRead < 0) {
            try {
              Thread.sleep(CALLBACK_BUFFER_SIZE_MS);
            } catch (InterruptedException e) {
              // ignored
            }
          }
        }
      }
      try {
        if (audioRecord != null) {
          audioRecord.stop();
        }
      } catch (IllegalStateException e) {
        Logging.e(TAG, "audioRecord.stop failed: " + e.getMessage());
      }
    }

    // Stops the inner thread loop and also calls AudioRecord.stop().
    public void stopThread() {
      Logging.d(TAG, "stopThread");
      keepAlive = false;
    }
  }

  // Mutes the recorded data by replacing it with silence
  public void setMicrophoneMute(boolean on) {
    Logging.w(TAG, "setMicrophoneMute(" + on + ')');
    microphoneMute = on;
  }

  private void releaseAudioResources() {
    Logging.d(TAG, "releaseAudioResources");
    audioRecord.release();
  }

  private static void assertTrue(boolean condition) {
    if (!condition) {
      throw new AssertionError("Expected condition to be true");
    }
  }

  private int channelCountToConfiguration(int channels) {
    // Any count other than 1 is configured as stereo.
    return (channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO);
  }

  private native void nativeCacheDirectBufferAddress(long nativeAudioRecord, ByteBuffer byteBuffer);

  private native void nativeDataIsRecorded(long nativeAudioRecord, int bytes);

  private static int getBytesPerSample(int audioFormat) {
    switch (audioFormat) {
      case AudioFormat.ENCODING_PCM_8BIT:
        return 1;
      case AudioFormat.ENCODING_DEFAULT:
      case AudioFormat.ENCODING_PCM_16BIT:
      case AudioFormat.ENCODING_IEC61937:
        return 2;
      case AudioFormat.ENCODING_PCM_FLOAT:
        return 4;
      default:
        throw new IllegalArgumentException("Bad audio format " + audioFormat);
    }
  }

  /**
   * Wraps the recording device so capture can be supplied from outside. initRecording calls init
   * once, then startRecording calls start.
   */
  public interface AudioRecordProxy {

    void init(int audioSource, int sampleRate, int channelConfig, int audioFormat, int bufferSizeInBytes);

    boolean isInitialized();

    void start();

    boolean isRecording();

    int read(ByteBuffer buffer, int len);

    void stop();

    void release();
  }
}
