package cn.rongcloud.rtc.custom;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.ParcelFileDescriptor;

import cn.rongcloud.rtc.utils.AudioUtil;
import cn.rongcloud.rtc.utils.FinLog;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes the first audio track of a file (MediaExtractor + MediaCodec) on its own thread and
 * hands each decoded PCM chunk to the OnPcmAvailableListener, at the pace the audio plays: a
 * chunk is handed on LEAD_NANOS before the audio before it has had its playing time, so that one
 * that comes a little late is still in time for its consumer. The file plays
 * repeatCount times (a negative count repeats it until stop(); 0 counts as 1), then onPcmEnd;
 * a decoding error also ends it with onPcmEnd. While paused, it decodes and hands on nothing, and
 * the pause does not count as playing time.
 */
public class MediaAudioDecoder extends MediaDecoder {

    private static final String TAG = "MediaAudioDecoder";
    private static final long TIMEOUT_US = 10000;
    private static final long LEAD_NANOS = 100000000L;

    /**
     * A handle of its own on the file, from which each repeat opens the file again.
     */
    private ParcelFileDescriptor source;
    private long sourceOffset;
    private long sourceLength;
    private int trackIndex;
    private MediaExtractor extractor;
    private MediaCodec codec;
    private MediaFormat mediaFormat;
    private long durationUs;
    private int sampleRate;
    private int channelCount;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    private OnPcmAvailableListener listener;
    private int repeatCount = 1;
    private volatile long seekTimeUs = -1;
    private volatile boolean paused;
    private volatile boolean running;
    private Thread decodeThread;

    /**
     * Opens the file's first audio track and sets up its decoder. The extractor, and the duplicate
     * kept for repeats, hold handles of their own on fd, so MediaDecoder may close fd afterwards.
     */
    @Override
    public boolean init(FileDescriptor fd, long offset, long len) {
        MediaExtractor mediaExtractor = new MediaExtractor();
        MediaCodec mediaCodec = null;
        try {
            mediaExtractor.setDataSource(fd, offset, len);
            for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                MediaFormat format = mediaExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null || !mime.startsWith("audio/")) {
                    continue;
                }
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                    audioFormat = format.getInteger(MediaFormat.KEY_PCM_ENCODING);
                }
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    durationUs = format.getLong(MediaFormat.KEY_DURATION);
                }
                mediaExtractor.selectTrack(i);
                mediaCodec = MediaCodec.createDecoderByType(mime);
                mediaCodec.configure(format, null, null, 0);
                source = ParcelFileDescriptor.dup(fd);
                sourceOffset = offset;
                sourceLength = len;
                trackIndex = i;
                extractor = mediaExtractor;
                codec = mediaCodec;
                mediaFormat = format;
                return true;
            }
            FinLog.e(TAG, "init: no audio track");
        } catch (Exception e) {
            FinLog.e(TAG, "init failed: " + e);
        }
        if (mediaCodec != null) {
            mediaCodec.release();
        }
        mediaExtractor.release();
        return false;
    }

    public MediaFormat getMediaFormat() {
        return mediaFormat;
    }

    public long getDurationUs() {
        return durationUs;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    /**
     * AudioFormat.ENCODING_* of the decoded PCM: the track's PCM encoding if it names one, else
     * 16-bit, which decoders give by default.
     */
    public int getAudioFormat() {
        return audioFormat;
    }

    public void setPcmAvailableListener(OnPcmAvailableListener listener) {
        this.listener = listener;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    /**
     * Decoding goes on from the sync sample at or before timeUs.
     */
    public void seekTo(long timeUs) {
        seekTimeUs = timeUs;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public void start() {
        if (codec == null || running) {
            return;
        }
        running = true;
        decodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                decode();
            }
        }, TAG);
        decodeThread.start();
    }

    /**
     * Ends decoding without onPcmEnd. Waits for the decoding thread unless called on it (from a
     * listener); a decoder that was never started is released here.
     */
    @Override
    public void stop() {
        running = false;
        Thread thread = decodeThread;
        if (thread == null && codec != null) {
            release();
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void decode() {
        boolean ended = false;
        try {
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int bytesPerSecond = sampleRate * channelCount * AudioUtil.bytesPerSample(audioFormat);
            long startNanos = System.nanoTime();
            long playedBytes = 0;
            int plays = 0;
            boolean inputDone = false;
            while (running) {
                if (paused) {
                    long pausedNanos = System.nanoTime();
                    Thread.sleep(10);
                    startNanos += System.nanoTime() - pausedNanos;
                    continue;
                }
                long seek = seekTimeUs;
                if (seek >= 0) {
                    seekTimeUs = -1;
                    extractor.seekTo(seek, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    codec.flush();
                    inputDone = false;
                }
                if (!inputDone) {
                    int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer input = codec.getInputBuffer(inIndex);
                        int size = extractor.readSampleData(input, 0);
                        if (size < 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(inIndex, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex < 0) {
                    continue;
                }
                if (info.size > 0) {
                    ByteBuffer output = codec.getOutputBuffer(outIndex);
                    byte[] pcm = new byte[info.size];
                    output.position(info.offset);
                    output.get(pcm, 0, info.size);
                    // Hand the chunk on LEAD_NANOS before the audio before it has played.
                    long dueNanos = startNanos - LEAD_NANOS + playedBytes * 1000000000L / bytesPerSecond;
                    long waitNanos = dueNanos - System.nanoTime();
                    if (waitNanos > 0) {
                        Thread.sleep(waitNanos / 1000000, (int) (waitNanos % 1000000));
                    }
                    playedBytes += pcm.length;
                    OnPcmAvailableListener pcmListener = listener;
                    if (running && pcmListener != null) {
                        pcmListener.onPcm(pcm, info.presentationTimeUs);
                    }
                }
                codec.releaseOutputBuffer(outIndex, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    plays++;
                    if (repeatCount >= 0 && plays >= Math.max(1, repeatCount)) {
                        ended = true;
                        break;
                    }
                    reopen();
                    inputDone = false;
                }
            }
        } catch (Exception e) {
            // A file that can't be decoded further ends like one played to its end.
            FinLog.e(TAG, "decode failed: " + e);
            ended = true;
        } finally {
            release();
        }
        OnPcmAvailableListener pcmListener = listener;
        if (ended && running && pcmListener != null) {
            running = false;
            pcmListener.onPcmEnd();
        }
        running = false;
    }

    /**
     * Starts the file again from its beginning, through a new extractor.
     */
    private void reopen() throws IOException {
        extractor.release();
        extractor = new MediaExtractor();
        extractor.setDataSource(source.getFileDescriptor(), sourceOffset, sourceLength);
        extractor.selectTrack(trackIndex);
        codec.flush();
    }

    private void release() {
        try {
            codec.stop();
        } catch (Exception ignore) {
        }
        codec.release();
        extractor.release();
        try {
            source.close();
        } catch (Exception ignore) {
        }
    }
}
