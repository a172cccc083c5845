/*
 * Drives the RTC audio paths end to end under Robolectric, with a shadow microphone that feeds
 * fixed PCM and a hook that reports what each AudioTrack write contains. Each test joins a room,
 * publishes or subscribes, then reads two queues that other threads fill: heard holds what a tap
 * on the mic's buffer listeners saw, and played holds the first sample of each local playback
 * write. The until helpers block on those queues with a deadline, so every expectation is a value
 * that must show up, not a count of buffers. The mixer tests add a fake decodable file, and
 * arithmetic and initRecordingRefusals check the PCM helpers and recorder setup directly.
 */
package cn.rongcloud.rtc.core.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;

import cn.rongcloud.rtc.RTCTestBase;
import cn.rongcloud.rtc.api.RCRTCAudioMixer;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCAudioDataListener;
import cn.rongcloud.rtc.api.stream.RCRTCAudioStreamConfig;
import cn.rongcloud.rtc.base.RCRTCAudioFrame;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCSyncCallBack;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.core.AudioSource;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.OnAudioBufferAvailableListener;
import cn.rongcloud.rtc.core.rongRTC.DevicesUtils;
import cn.rongcloud.rtc.utils.AudioBufferStream;
import cn.rongcloud.rtc.utils.AudioUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import static cn.rongcloud.rtc.api.RCRTCAudioMixer.Mode.MIX;
import static cn.rongcloud.rtc.api.RCRTCAudioMixer.Mode.REPLACE;
import static org.junit.Assert.*;

public class AudioTest extends RTCTestBase {
    private static final int PCM16 = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Filled on the capture thread and drained by the test thread, so it has to be a blocking,
     * thread-safe queue.
     */
    private final BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
    private final BlockingQueue<Object> played = new LinkedBlockingQueue<>();
    /**
     * When set, the AudioTrack write hook parks the writing thread on gate, which lets a test act
     * while playback is frozen mid-write.
     */
    private final AtomicBoolean hold = new AtomicBoolean();
    private final Semaphore gate = new Semaphore(0);
    /**
     * Carries the frame listener's first sample over to the tap on the same buffer; -1 means the
     * frame listener did not run for that buffer.
     */
    private volatile int seen = -1;
    /**
     * Set from the thread that creates the AudioRecord and read by the test thread while it polls,
     * hence volatile.
     */
    private volatile int recSource = -1;
    private RCRTCRoom room;

    /** Records "frame listener's first sample:first sample after the chain" of each mic buffer. */
    private final OnAudioBufferAvailableListener tap = new OnAudioBufferAvailableListener() {
        @Override
        public void onAudioBuffer(ByteBuffer buffer, int len, int rate, int channels, int format) {
            // Rebuilds the first little-endian 16-bit sample: the low byte is masked to stop sign
            // extension, and the high byte supplies the sign.
            heard.add(seen + ":" + (short) ((buffer.get(0) & 0xff) | buffer.get(1) << 8));
            // Reset after every buffer so a value left from an earlier buffer never shows up as
            // "seen" on a later one, as happens once the mic is disabled.
            seen = -1;
        }
    };

    /** The mic records samples of 1000; what AudioTracks write goes to played. */
    @Before
    public void devices() {
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                // Saved so micStreamConfigAndScenario can check which source a recreated recorder
                // uses.
                recSource = record.getAudioSource();
                return new ShadowAudioRecord.AudioRecordSource() {
                    @Override
                    public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean blocking) {
                        // Writes whole 16-bit samples only, so with an odd size the last byte is
                        // left unwritten, yet the full size is still reported as read.
                        for (int i = 0; i + 1 < sizeInBytes; i += 2) {
                            buffer.put(i, (byte) 0xE8).put(i + 1, (byte) 3);
                        }
                        return sizeInBytes;
                    }
                };
            }
        });
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
                // Only the first sample of each write is kept, and the tests read that one value
                // as the level of the whole buffer.
                played.add((int) sample(data, 0));
                if (hold.get()) {
                    // The write returns only after the test releases a permit, so the writer stays
                    // inside onAudioDataWritten until then.
                    gate.acquireUninterruptibly();
                }
            }
        });
    }

    @Test
    public void captureRunsTheChainWhilePublished() throws Exception {
        RCMicOutputStreamImpl mic = publish("r1");
        mic.setAudioDataListener(new IRCRTCAudioDataListener() {
            @Override
            public byte[] onAudioFrame(RCRTCAudioFrame frame) {
                byte[] bytes = frame.getBytes().clone();
                // The frame listener works on a copy, records the sample it was given, and raises
                // the low byte by one so the tap can tell its output reached the chain.
                seen = sample(bytes, 0);
                bytes[0]++;
                return bytes;
            }
        });
        mic.registerAudioBufferListener(tap);
        // "1000:1001" means the listener saw the raw mic sample and its +1 result is what every
        // later buffer listener receives.
        until(heard, "1000:1001");
        assertTrue(mic.isRecording());
        mic.adjustRecordingVolume(90);
        // Volume 90 halves the samples before the frame listener sees them: 1000 becomes 500, then
        // +1 gives 501.
        until(heard, "500:501");
        mic.setMicrophoneDisable(true);
        // Once the microphone is disabled the frame listener is skipped, so seen stays -1, and the
        // buffer holds silence.
        until(heard, "-1:0");
        room.getLocalUser().unpublishStream(mic, callback());
        assertEquals("ok", await());
        // Recording stops on another thread after unpublish, so this polls for up to 100 × 25 ms =
        // 2.5 s.
        for (int i = 0; i < 100 && mic.isRecording(); i++) {
            idle(25);
        }
        assertFalse(mic.isRecording());
    }

    @Test
    public void micStreamConfigAndScenario() throws Exception {
        RCMicOutputStreamImpl mic = publish("r2");
        AudioSource source = ((cn.rongcloud.rtc.core.AudioTrack) mic.getTrack()).getAudioSource();
        mic.setAudioConfig(RCRTCAudioStreamConfig.Builder.create().setAGCCompression(5).build());
        // The AGC compression chosen in the config shows up as a mandatory constraint on the
        // track's native AudioSource.
        assertEquals("5", option(source, "txAgcDigitaCompressionGain"));
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final String[] during = new String[1];
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        mic.changeAudioScenario(RCRTCParamsType.AudioScenario.MUSIC, new RCRTCSyncCallBack() {
            @Override
            public void syncActions() {
                during[0] = DevicesUtils.getPlayMode() + ":" + audioManager.getMode();
            }
        });
        // syncActions runs while the old play mode and normal audio mode are still in effect,
        // before the scenario switch.
        assertEquals("SPEEK:" + AudioManager.MODE_NORMAL, during[0]);
        // Switching to MUSIC rewrites the compression constraint, so the value 5 set above does
        // not survive the scenario change.
        assertEquals("9", option(source, "txAgcDigitaCompressionGain"));
        assertEquals(DevicesUtils.AudioPlayMode.MUSIC, DevicesUtils.getPlayMode());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        // The recorder is rebuilt asynchronously, so this waits up to 200 × 10 ms for the new
        // AudioRecord's source to appear.
        for (int i = 0; i < 200 && recSource != MediaRecorder.AudioSource.DEFAULT; i++) {
            Thread.sleep(10);
        }
        assertEquals(MediaRecorder.AudioSource.DEFAULT, recSource);
    }

    @Test
    public void remoteAudioListenerAndMute() throws Exception {
        startEngine();
        room = joinRoom("r3");
        RCRTCEngine.getInstance().setRemoteAudioDataListener(new IRCRTCAudioDataListener() {
            @Override
            public byte[] onAudioFrame(RCRTCAudioFrame frame) {
                byte[] bytes = frame.getBytes().clone();
                // Only the low byte of the first sample is overwritten, so a played first sample
                // of 5 shows that this listener's output reached playback.
                bytes[0] = 5;
                return bytes;
            }
        });
        remotePublish("r3", "bob", "main", "audio");
        awaitEvent("published:bob");
        room.getLocalUser().subscribeStreams(room.getRemoteUser("bob").getStreams(), callback());
        assertEquals("ok", await());
        until(played, 5);
        RCRTCEngine.getInstance().muteAllRemoteAudio(true);
        // After muting, playback writes continue, but their first sample is 0.
        until(played, 0);
    }

    @Test
    public void startMixDecodesMixesReplacesAndEnds() throws Exception {
        String path = file(200);
        RCRTCAudioMixer mixer = RCRTCAudioMixer.getInstance();
        // Refused because no mic stream is published yet; the two checks after publishing cover an
        // empty path and a path that does not exist.
        assertFalse(mixer.startMix(path, MIX, true, 1));
        RCMicOutputStreamImpl mic = publish("r4");
        assertFalse(mixer.startMix("", MIX, true, 1));
        assertFalse(mixer.startMix(path + "x", MIX, true, 1));
        final CountDownLatch end = new CountDownLatch(1);
        mixer.setAudioMixingStateChangeListener(new RCRTCAudioMixer.AudioMixingStateChangeListener() {
            @Override
            public void onMixEnd() {
                end.countDown();
            }
        });
        // MIX with local playback and two loops, so the file plays out loud and is added to the
        // mic.
        assertTrue(mixer.startMix(path, MIX, true, 2));
        tapAfter(mic);
        // 3000 is the mic's 1000 plus the file's 2000, and the tap has to be re-registered after
        // startMix to see the mixed buffer.
        until(heard, "-1:3000");
        until(played, 2000);
        assertTrue(end.await(5, TimeUnit.SECONDS));
        // After both loops end, five untouched 1000 buffers in a row show the mixer has let go of
        // the mic.
        until(heard, "-1:1000", 5);
        assertTrue(mixer.startMix(path, REPLACE, false, -1));
        tapAfter(mic);
        // REPLACE drops the mic's 1000, leaving only the file's 2000, and with playback off
        // nothing is added to played.
        until(heard, "-1:2000");
        mixer.stop();
    }

    @Test
    public void startMixDropsNoPcmWhileTheMicIsBusy() throws Exception {
        RCMicOutputStreamImpl mic = publish("r7");
        final Thread app = Thread.currentThread();
        final CountDownLatch busy = new CountDownLatch(1);
        mic.registerAudioBufferListener(new OnAudioBufferAvailableListener() {
            @Override
            public void onAudioBuffer(ByteBuffer buffer, int len, int rate, int channels, int format) {
                if (busy.getCount() > 0) {
                    // Busy until startMix waits to register the mixer with the mic, then 100 ms more.
                    busy.countDown();
                    // Polls every 10 ms, for at most 5 s, until the test thread blocks in
                    // startMix, then holds the capture thread 100 ms more so the mixer is
                    // registered during a busy callback.
                    for (int i = 0; i < 500 && app.getState() != Thread.State.BLOCKED; i++) {
                        LockSupport.parkNanos(10000000L);
                    }
                    LockSupport.parkNanos(100000000L);
                }
            }
        });
        busy.await();
        assertTrue(RCRTCAudioMixer.getInstance().startMix(file(20), MIX, true, 1));
        // Four playback writes of 2000 in a row show the decoded PCM still reaches playback after
        // the stall.
        until(played, 2000, 4);
    }

    @Test
    public void mixTakesAllOfTheFileBeforeItEnds() throws Exception {
        startEngine();
        room = joinRoom("r8");
        RCMicOutputStreamImpl mic = (RCMicOutputStreamImpl) RCRTCEngine.getInstance().getDefaultAudioStream();
        RCRTCAudioMixer mixer = RCRTCAudioMixer.getInstance();
        final CountDownLatch end = new CountDownLatch(1);
        mixer.setAudioMixingStateChangeListener(new RCRTCAudioMixer.AudioMixingStateChangeListener() {
            @Override
            public void onMixEnd() {
                end.countDown();
            }
        });
        mixer.setMixingVolume(100);
        // Started before the mic is published; the mix must still wait for published capture
        // rather than consume the file beforehand.
        assertTrue(mixer.startMix(file(200), MIX, false, 2));
        tapAfter(mic);
        room.getLocalUser().publishStream(mic, callback());
        assertEquals("ok", await());
        assertTrue(end.await(5, TimeUnit.SECONDS));
        // Two loops of the 200 ms file make 400 ms, and 40 mixed buffers fit mic buffers of 10 ms
        // each.
        assertEquals(40, Collections.frequency(heard, "-1:3000"));
    }

    @Test
    public void mixerControls() throws Exception {
        String path = file(2000);
        // Gives the metadata retriever a duration different from the extractor's 2000 ms, so the
        // two getDurationMillis overloads can be told apart.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1234");
        RCMicOutputStreamImpl mic = publish("r5");
        RCRTCAudioMixer mixer = RCRTCAudioMixer.getInstance();
        assertTrue(mixer.startMix(path, MIX, true, -1));
        tapAfter(mic);
        until(heard, "-1:3000");
        mixer.pause();
        // While paused, the mic passes through unchanged and nothing is played.
        until(heard, "-1:1000", 5);
        quiet();
        mixer.resume();
        until(heard, "-1:3000");
        mixer.setMixingVolume(90);
        // Mixing volume 90 halves the file to 1000, so the mixed sample is 1000 + 1000.
        until(heard, "-1:2000");
        mixer.setVolume(150);
        // Playback volume is capped at 100, while the mixed level returns to 3000.
        assertEquals(100, mixer.getPlaybackVolume());
        until(heard, "-1:3000");
        // The no-argument form reports the current file's extractor duration, and the path form
        // reads the retriever metadata for that path.
        assertEquals(2000, mixer.getDurationMillis());
        assertEquals(1234, mixer.getDurationMillis(path));
        hold.set(true);
        // Waits up to 2 s for the playback thread to park in the write hook, so the seek happens
        // while playback is frozen.
        for (int i = 0; i < 200 && !gate.hasQueuedThreads(); i++) {
            Thread.sleep(10);
        }
        mixer.seekTo(0.5f);
        // The new position is readable right after seekTo, even though playback has not moved
        // since.
        assertEquals(0.5f, mixer.getCurrentPosition(), 0);
        hold.set(false);
        gate.release();
        mixer.setPlayback(false);
        quiet();
        mixer.stop();
        // After stop, no current file is left, so the duration reads 0 and the mic goes back to
        // 1000.
        assertEquals(0, mixer.getDurationMillis());
        until(heard, "-1:1000", 5);
    }

    @Test
    public void startMixWithoutAMicStopsTheMixBefore() throws Exception {
        startEngine();
        AudioMixer.getInstance().setDefaultAudioStream(null);
        String path = file(2000);
        RCRTCAudioMixer mixer = RCRTCAudioMixer.getInstance();
        // Both starts succeed even though no default audio stream is set.
        assertTrue(mixer.startMix(path, MIX, true, -1));
        assertTrue(mixer.startMix(path, MIX, true, -1));
        mixer.pause();
        quiet();
        mixer.stop();
    }

    @Test
    public void writeConvertsAndMixesPushedPcm() throws Exception {
        RCMicOutputStreamImpl mic = publish("r6");
        byte[] pcm = new byte[32000];
        for (int i = 0; i < pcm.length; i += 2) {
            // Each sample is 0x1F40 = 8000 in little-endian order; 32000 bytes make 1 s of 16 kHz
            // mono.
            pcm[i] = 0x40;
            pcm[i + 1] = 0x1F;
        }
        RCRTCAudioMixer.getInstance().write(pcm, 16000, 1, PCM16, 90, MIX);
        tapAfter(mic);
        // At volume 90 the pushed 8000 halves to 4000, and adding the mic's 1000 gives 5000, after
        // conversion to the mic's format.
        until(heard, "-1:5000");
        RCRTCAudioMixer.getInstance().stop();
    }

    @Test
    public void arithmetic() {
        // linearToLog clamps: negative input maps to 0, 99 maps to 1, and 90 falls exactly
        // halfway.
        assertEquals(0f, AudioUtil.linearToLog(-5), 0);
        assertEquals(0.5f, AudioUtil.linearToLog(90), 1e-6);
        assertEquals(1f, AudioUtil.linearToLog(99), 0);
        byte[] data = pcm(20000, -20000, 100);
        AudioUtil.adjustVolumeAsShort(data, 2f);
        // Doubling saturates rather than wrapping: 20000 → 32767, -20000 → -32768, while 100
        // becomes 200.
        assertArrayEquals(pcm(32767, -32768, 200), data);
        ByteBuffer mixed = ByteBuffer.wrap(pcm(30000, -30000, 5));
        // Samples are summed into the buffer with saturation, so 30000 + 10000 caps at 32767; the
        // third sample keeps its 5 because the source has only two.
        AudioUtil.mixAsShort(pcm(10000, -10000), mixed);
        assertArrayEquals(pcm(32767, -32768, 5), mixed.array());

        short[] ramp = new short[320];
        for (int i = 0; i < ramp.length; i++) {
            ramp[i] = (short) (i * 100);
        }
        byte[] in = pcm(ramp);
        AudioBufferStream whole = new AudioBufferStream(16000, 1, PCM16, 48000, 2, PCM16);
        AudioBufferStream split = new AudioBufferStream(16000, 1, PCM16, 48000, 2, PCM16);
        whole.write(in);
        // Splitting at byte 321 cuts one 16-bit sample in half, and the stream must join the
        // halves to match the whole write.
        split.write(Arrays.copyOfRange(in, 0, 321));
        split.write(Arrays.copyOfRange(in, 321, 640));
        byte[] out = whole.read(900);
        assertArrayEquals(out, split.read(900));
        // Bytes 16–19 hold stereo frame 4, and both channels carry the same value. At 48 kHz,
        // frame 4 falls at 16 kHz position 4/3, between 100 and 200, which gives 133.
        assertEquals(133, sample(out, 16));
        assertEquals(133, sample(out, 18));
        // read counts frames, as down.read(1) shows by returning one 2-byte sample. 20 ms at 48
        // kHz is about 960 frames, so after 900 fewer than 100 remain and the read returns null.
        assertNull(whole.read(100));
        AudioBufferStream down = new AudioBufferStream(48000, 2, PCM16, 48000, 1, PCM16);
        down.write(pcm(1000, 3000));
        // Stereo to mono averages the channels: (1000 + 3000) / 2 = 2000.
        assertArrayEquals(pcm(2000), down.read(1));
    }

    @Test
    public void initRecordingRefusals() throws Exception {
        System.loadLibrary("_RongRTC_so");
        // state[0]: initialized; state[1]: what init does (0 succeeds, 1 throws, 2 fails); state[2]: releases
        final int[] state = new int[3];
        CustomAudioRecord.AudioRecordProxy proxy = new CustomAudioRecord.AudioRecordProxy() {
            public void init(int source, int rate, int config, int format, int size) {
                if (state[1] == 1) {
                    throw new IllegalArgumentException();
                }
                state[0] = state[1] == 0 ? 1 : 0;
            }

            public boolean isInitialized() {
                return state[0] == 1;
            }

            public void start() {
            }

            public boolean isRecording() {
                return false;
            }

            public int read(ByteBuffer buffer, int len) {
                return 0;
            }

            public void stop() {
            }

            public void release() {
                state[2]++;
            }
        };
        // A null proxy is refused, and so is a proxy that is already initialized.
        assertEquals(-1, initRecording(null, 48000));
        state[0] = 1;
        assertEquals(-1, initRecording(proxy, 48000));
        state[0] = 0;
        // A rate of 2 is refused before init is ever called.
        assertEquals(-1, initRecording(proxy, 2));
        state[1] = 1;
        // Both an init that throws and an init that leaves the proxy uninitialized release the
        // proxy, so each failure adds one release.
        assertEquals(-1, initRecording(proxy, 48000));
        assertEquals(1, state[2]);
        state[1] = 2;
        assertEquals(-1, initRecording(proxy, 48000));
        assertEquals(2, state[2]);
        state[1] = 0;
        // On success the result is 480 frames, which is 48000 / 100, one 10 ms buffer.
        assertEquals(480, initRecording(proxy, 48000));
    }

    private int initRecording(CustomAudioRecord.AudioRecordProxy proxy, int rate) throws Exception {
        Method method = CustomAudioRecord.class.getDeclaredMethod("initRecording", int.class, int.class);
        method.setAccessible(true);
        // initRecording is private, so it is reached by reflection; the second argument, 1, is the
        // channel count.
        return (Integer) method.invoke(new CustomAudioRecord(context, null, proxy, MediaRecorder.AudioSource.VOICE_COMMUNICATION, PCM16), rate, 1);
    }

    private RCMicOutputStreamImpl publish(String roomId) {
        startEngine();
        room = joinRoom(roomId);
        RCMicOutputStreamImpl mic = (RCMicOutputStreamImpl) RCRTCEngine.getInstance().getDefaultAudioStream();
        room.getLocalUser().publishStream(mic, callback());
        assertEquals("ok", await());
        return mic;
    }

    /** Asserts that no AudioTrack is written to for 100 ms, after 100 ms to settle. */
    private void quiet() throws InterruptedException {
        // The first sleep lets writes already in flight land before the queue is cleared.
        Thread.sleep(100);
        played.clear();
        Thread.sleep(100);
        assertTrue(played.isEmpty());
    }

    /** Puts the tap after the mixer among the mic's buffer listeners. */
    private void tapAfter(RCMicOutputStreamImpl mic) {
        mic.unregisterAudioBufferListener(tap);
        mic.registerAudioBufferListener(tap);
    }

    /** A file the extractor reads as 24 kHz stereo PCM of samples 2000, lasting ms. */
    private static String file(int ms) throws Exception {
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "music";
            }
        });
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 24000, 2);
        format.setLong(MediaFormat.KEY_DURATION, ms * 1000L);
        // 24000 Hz × 2 channels gives 48 samples per millisecond.
        short[] samples = new short[48 * ms];
        Arrays.fill(samples, (short) 2000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("music"), format, pcm(samples));
        File file = File.createTempFile("music", ".raw");
        // An empty file is enough, because the descriptor transform sends every opened file to the
        // registered "music" track.
        new FileOutputStream(file).close();
        return file.getPath();
    }

    private static void until(BlockingQueue<Object> queue, Object value) throws InterruptedException {
        until(queue, value, 1);
    }

    /** Waits for times values in a row equal to value (the mixer leaves a mic buffer alone when the decoder runs late). */
    private static void until(BlockingQueue<Object> queue, Object value, int times) throws InterruptedException {
        Object got = null;
        int row = 0;
        // Five-second deadline; a poll that times out returns null, which also resets the run.
        for (long end = System.currentTimeMillis() + 5000; row < times && System.currentTimeMillis() < end; ) {
            got = queue.poll(50, TimeUnit.MILLISECONDS);
            row = value.equals(got) ? row + 1 : 0;
        }
        // On timeout, the last polled value appears in the failure message.
        assertEquals(value, got);
        assertEquals(times, row);
    }

    private static String option(AudioSource source, String key) throws Exception {
        // The constraints field is private, so it is read by reflection, and null is returned if
        // the key is not among the mandatory pairs.
        Field constraints = AudioSource.class.getDeclaredField("constraints");
        constraints.setAccessible(true);
        for (MediaConstraints.KeyValuePair pair : ((MediaConstraints) constraints.get(source)).mandatory) {
            if (pair.getKey().equals(key)) {
                return pair.getValue();
            }
        }
        return null;
    }

    private static byte[] pcm(int... samples) {
        short[] shorts = new short[samples.length];
        for (int i = 0; i < shorts.length; i++) {
            shorts[i] = (short) samples[i];
        }
        return pcm(shorts);
    }

    private static byte[] pcm(short[] samples) {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            // Little-endian: low byte first, then the arithmetic-shifted high byte.
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return bytes;
    }

    private static short sample(byte[] pcm, int offset) {
        return (short) ((pcm[offset] & 0xff) | pcm[offset + 1] << 8);
    }
}
