/*
 * Plays a video file as an outgoing video stream. start opens the file through FileVideoDecoder
 * and only stores the decoder and starts its thread if that succeeds. stop takes the stored
 * decoder out under the same lock and stops it outside the lock, waiting for the decode thread.
 * The decode thread feeds compressed samples from MediaExtractor into MediaCodec and paces output
 * by presentation time. It then converts each decoded buffer to NV21 and hands it to
 * onCapturedFrame. The OnSendListener hears onStart or onFailed from start, and onComplete when a
 * non-repeating file ends.
 */
package cn.rongcloud.rtc.center.stream;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;

import cn.rongcloud.rtc.api.stream.RCRTCFileVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.base.RCRTCVideoFrame;
import cn.rongcloud.rtc.custom.MediaDecoder;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.FinLog;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;

/**
 * A video stream fed from a video file (RCRTCEngine.createFileVideoOutputStream). Once published
 * (start) the file's first video track is decoded with MediaExtractor and MediaCodec, at the
 * file's own pace, and each frame is sent as this stream's video, from the start again at the end
 * when repeat is set. Unpublishing (stop) ends the decoding.
 */
public class RCFileVideoOutputStreamImpl extends RCVideoOutputStreamImpl implements RCRTCFileVideoOutputStream {
    private static final String TAG = "RCFileVideoOutputStream";

    /**
     * Read on the decode thread at each end of stream: true reopens the file and keeps decoding,
     * false ends decoding and reports onComplete.
     */
    private final boolean mRepeat;
    private final boolean mUseHardEnc;
    private final String mFileUri;
    private volatile OnSendListener mSendListener;
    /**
     * Guarded by this object's lock; it is non-null from a successful start until stop, which is
     * what makes a second start return at once.
     */
    private FileVideoDecoder mDecoder;

    /**
     * uri is a file path or a file:///android_asset/ path (as MediaDecoder.init reads them).
     * useHardEnc asks for hardware encoding of the stream, which the connection's encoder
     * factory decides; it is logged only.
     */
    public RCFileVideoOutputStreamImpl(String userId, String tag, boolean repeat, boolean useHardEnc, String uri,
                                       RCRTCVideoStreamConfig config) {
        super(userId, tag, config);
        this.mRepeat = repeat;
        this.mUseHardEnc = useHardEnc;
        this.mFileUri = uri;
    }

    @Override
    public void setOnSendListener(OnSendListener listener) {
        mSendListener = listener;
    }

    /**
     * Opens the file and starts decoding; a file that is missing or has no decodable video track
     * fails the start (onFailed) and nothing is sent.
     */
    @Override
    public void start() {
        FileVideoDecoder decoder;
        // The check and the store happen under one lock, so two concurrent starts cannot both
        // create decoders.
        synchronized (this) {
            if (mDecoder != null) {
                return;
            }
            decoder = new FileVideoDecoder();
            FinLog.d(TAG, "start " + mFileUri + " repeat=" + mRepeat + " hardEnc=" + mUseHardEnc);
            if (!decoder.init(mFileUri, RTCEngineImpl.getInstance().getContext())) {
                FinLog.e(TAG, "cannot decode " + mFileUri);
                decoder = null;
            } else {
                mDecoder = decoder;
                decoder.start();
            }
        }
        // The listener is called outside the lock; reading the volatile field once gives one
        // listener for the whole call.
        OnSendListener listener = mSendListener;
        if (listener != null) {
            if (decoder != null) {
                listener.onStart();
            } else {
                listener.onFailed();
            }
        }
    }

    @Override
    public void stop() {
        FileVideoDecoder decoder;
        // Taking the decoder out under the lock and stopping it afterwards keeps the lock free
        // while stop waits for the decode thread.
        synchronized (this) {
            decoder = mDecoder;
            mDecoder = null;
        }
        if (decoder != null) {
            decoder.stop();
        }
    }

    @Override
    public void release() {
        // stop waits for the decode thread when called from another thread, so decoding has ended
        // before the base class releases the stream.
        stop();
        super.release();
    }

    private void onFileEnd() {
        OnSendListener listener = mSendListener;
        if (listener != null) {
            listener.onComplete();
        }
    }

    /**
     * Decodes the first video track of a file into NV21 frames on its own thread.
     */
    private class FileVideoDecoder extends MediaDecoder {
        /**
         * Each wait for an input or output buffer lasts at most 10 ms (10000 µs), so a cleared
         * running flag is noticed quickly, apart from a pacing sleep of up to one second.
         */
        private static final long TIMEOUT_US = 10000;

        private MediaExtractor extractor;
        private MediaCodec codec;
        private int width;
        private int height;
        private int rotation;
        /**
         * Requested from the decoder at init; an output-format change may replace it, and toFrame
         * reads it to pick the chroma layout.
         */
        private int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        /**
         * Cleared by stop from another thread; the decode loop and the frame send both check it.
         */
        private volatile boolean running;
        private Thread thread;

        /**
         * The extractor keeps its own reference to the file, so the descriptor may be closed
         * after this returns.
         */
        @Override
        public boolean init(FileDescriptor fd, long offset, long len) {
            try {
                extractor = new MediaExtractor();
                extractor.setDataSource(fd, offset, len);
                // Only the first track whose MIME type starts with video/ is selected, so the
                // extractor then reads samples from that track alone.
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime != null && mime.startsWith("video/")) {
                        extractor.selectTrack(i);
                        width = format.getInteger(MediaFormat.KEY_WIDTH);
                        height = format.getInteger(MediaFormat.KEY_HEIGHT);
                        // Rotation is optional in the container; without it the field keeps its
                        // previous value, 0 for a new decoder.
                        if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                            rotation = format.getInteger(MediaFormat.KEY_ROTATION);
                        }
                        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
                        codec = MediaCodec.createDecoderByType(mime);
                        codec.configure(format, null, null, 0);
                        return true;
                    }
                }
                FinLog.e(TAG, "no video track in " + mFileUri);
            } catch (Exception e) {
                FinLog.e(TAG, "init decoder: " + e.getMessage());
            }
            // Reached when there is no video track or on any exception; frees whatever was made so
            // a failed init leaves no codec or extractor behind.
            releaseCodec();
            return false;
        }

        @Override
        public void start() {
            running = true;
            codec.start();
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    decodeLoop();
                }
            }, TAG);
            thread.start();
        }

        @Override
        public void stop() {
            running = false;
            Thread decodeThread = thread;
            // Joining from the decode thread itself would never return, so in that case stop only
            // clears the flag.
            if (decodeThread != null && decodeThread != Thread.currentThread()) {
                try {
                    decodeThread.join();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the caller can still see it.
                    Thread.currentThread().interrupt();
                }
            }
            thread = null;
        }

        private void decodeLoop() {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            // -1 means no frame has been sent yet, so the first frame goes out without waiting.
            long lastPtsUs = -1;
            long lastFrameTimeMs = 0;
            try {
                while (running) {
                    if (!inputDone) {
                        // Once the end-of-stream marker is queued no more input is fed, but output
                        // is still drained until the marked buffer comes out.
                        inputDone = queueInput();
                    }
                    int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                    // The decoder may report its real size and color format here before the first
                    // frame; toFrame then uses them.
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        readOutputFormat(codec.getOutputFormat());
                    } else if (index >= 0) {
                        boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        if (info.size > 0) {
                            // Keep to the file's pace: wait out the gap to the previous frame,
                            // or one frame of the stream's rate when the file gives no timing.
                            if (lastPtsUs >= 0) {
                                // Example: frames at 0 and 33333 µs give a 33 ms gap; if 5 ms
                                // passed since the previous frame was sent, the thread sleeps 28
                                // ms. A time that does not move forward, as for the first frame
                                // after a repeat, falls back to 1000 / fps, e.g. 66 ms at 15 fps.
                                long gapMs = info.presentationTimeUs > lastPtsUs
                                        ? (info.presentationTimeUs - lastPtsUs) / 1000
                                        : 1000 / getVideoFps().getFps();
                                long waitMs = gapMs - (SystemClock.elapsedRealtime() - lastFrameTimeMs);
                                if (waitMs > 0) {
                                    // One sleep never exceeds one second, so a large jump in
                                    // presentation time cannot stall the stream for long.
                                    Thread.sleep(Math.min(waitMs, 1000));
                                }
                            }
                            lastPtsUs = info.presentationTimeUs;
                            lastFrameTimeMs = SystemClock.elapsedRealtime();
                            ByteBuffer output = codec.getOutputBuffer(index);
                            RCRTCVideoFrame frame = toFrame(output, info);
                            // The buffer goes back to the codec only after toFrame has copied its
                            // bytes out.
                            codec.releaseOutputBuffer(index, false);
                            // running is checked again after the pacing sleep, so a stop during
                            // that wait sends no further frame.
                            if (frame != null && running) {
                                onCapturedFrame(frame);
                            }
                        } else {
                            // Empty buffers, such as one carrying only the end flag, are returned
                            // without sending anything.
                            codec.releaseOutputBuffer(index, false);
                        }
                        if (end) {
                            if (!mRepeat) {
                                onFileEnd();
                                break;
                            }
                            // From the start again: the file is opened anew.
                            releaseCodec();
                            // Reopening builds a new extractor and codec through init, which
                            // replaces the fields the loop uses; lastPtsUs keeps the old end time,
                            // so the next frame is paced at the stream rate.
                            if (!init(mFileUri, RTCEngineImpl.getInstance().getContext())) {
                                FinLog.e(TAG, "cannot reopen " + mFileUri);
                                break;
                            }
                            codec.start();
                            inputDone = false;
                        }
                    }
                }
            } catch (Exception e) {
                FinLog.e(TAG, "decode: " + e.getMessage());
            } finally {
                // Runs on the decode thread however the loop ends: after stop, end of file, a
                // failed reopen or an exception.
                releaseCodec();
            }
        }

        /**
         * Feeds one sample; true once the end of the track is queued.
         */
        private boolean queueInput() {
            // No free input buffer within the timeout is not the end of input; the loop simply
            // tries again on its next round.
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                return false;
            }
            ByteBuffer input = codec.getInputBuffer(index);
            int size = extractor.readSampleData(input, 0);
            if (size < 0) {
                // A negative size means the track has no more samples; an empty buffer flagged end
                // of stream tells the decoder to flush what it holds.
                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return true;
            }
            codec.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
            // Moves to the next sample only after this one is queued.
            extractor.advance();
            return false;
        }

        private void readOutputFormat(MediaFormat format) {
            if (format.containsKey(MediaFormat.KEY_WIDTH)) {
                width = format.getInteger(MediaFormat.KEY_WIDTH);
            }
            if (format.containsKey(MediaFormat.KEY_HEIGHT)) {
                height = format.getInteger(MediaFormat.KEY_HEIGHT);
            }
            if (format.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
                colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
            }
        }

        /**
         * Planar (I420) or semi-planar (NV12) output becomes NV21: the Y plane, then V and U
         * interleaved. A buffer too short for the frame size is skipped.
         */
        private RCRTCVideoFrame toFrame(ByteBuffer output, MediaCodec.BufferInfo info) {
            int ySize = width * height;
            // Each chroma plane is a quarter of the Y plane, rounded up for odd sizes. Example:
            // 640x480 gives ySize 307200 and chromaSize 76800, 460800 bytes in all; a width of 641
            // gives 321 chroma columns.
            int chromaSize = ((width + 1) / 2) * ((height + 1) / 2);
            if (output == null || info.size < ySize + 2 * chromaSize) {
                return null;
            }
            byte[] decoded = new byte[ySize + 2 * chromaSize];
            output.position(info.offset);
            output.get(decoded, 0, decoded.length);
            byte[] nv21 = new byte[decoded.length];
            System.arraycopy(decoded, 0, nv21, 0, ySize);
            // Any color format other than YUV420SemiPlanar is read as planar I420, the U plane
            // followed by the V plane.
            boolean semiPlanar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            for (int i = 0; i < chromaSize; i++) {
                byte u;
                byte v;
                if (semiPlanar) {
                    u = decoded[ySize + 2 * i];
                    v = decoded[ySize + 2 * i + 1];
                } else {
                    u = decoded[ySize + i];
                    v = decoded[ySize + chromaSize + i];
                }
                // NV21 stores V before U in each pair, the reverse of NV12.
                nv21[ySize + 2 * i] = v;
                nv21[ySize + 2 * i + 1] = u;
            }
            // The frame timestamp is the presentation time in nanoseconds (µs × 1000), and the
            // rotation is the one read from the container.
            return new RCRTCVideoFrame(width, height, rotation, info.presentationTimeUs * 1000, nv21);
        }

        private void releaseCodec() {
            if (codec != null) {
                try {
                    codec.stop();
                } catch (Exception ignore) {
                    // A codec never started cannot be stopped; it is released all the same.
                }
                codec.release();
                // Nulling the fields lets releaseCodec run again harmlessly, as the decode loop's
                // finally does after init or a repeat has already released.
                codec = null;
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
        }
    }
}
