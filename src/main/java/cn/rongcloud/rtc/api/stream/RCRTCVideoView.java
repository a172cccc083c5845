package cn.rongcloud.rtc.api.stream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import cn.rongcloud.rtc.base.RCRTCVideoFrame;
import cn.rongcloud.rtc.core.VideoTrack;

/**
 * 视频显示容器：设置给视频流后，流的视频轨道把每帧画到这里。
 * <p>
 * The view is a sink of the stream's VideoTrack. It keeps the last frame and draws it fitted
 * into the view, turned by the frame's rotation and, if mirrored, flipped left to right. Only NV21
 * frames can be drawn here; texture frames are kept but not drawn.
 */
public class RCRTCVideoView extends View implements VideoTrack.VideoSink {

    private final Object frameLock = new Object();
    private RCRTCVideoFrame lastFrame;
    private volatile boolean mirror;

    private Bitmap bitmap;
    private int[] pixels;
    private final Matrix drawMatrix = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public RCRTCVideoView(Context context) {
        super(context);
    }

    /**
     * 设置是否镜像显示（左右翻转）
     */
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        postInvalidate();
    }

    /**
     * A frame of the track this view is added to, on the thread that delivers it. It is drawn on
     * the next draw pass.
     */
    @Override
    public void onFrame(RCRTCVideoFrame frame) {
        synchronized (frameLock) {
            lastFrame = frame;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RCRTCVideoFrame frame;
        synchronized (frameLock) {
            frame = lastFrame;
        }
        if (frame == null || !toBitmap(frame)) {
            return;
        }
        int frameWidth = frame.getWidth();
        int frameHeight = frame.getHeight();
        int rotation = ((frame.getRotation() % 360) + 360) % 360;
        boolean sideways = rotation == 90 || rotation == 270;
        float shownWidth = sideways ? frameHeight : frameWidth;
        float shownHeight = sideways ? frameWidth : frameHeight;
        float scale = Math.min(getWidth() / shownWidth, getHeight() / shownHeight);

        drawMatrix.reset();
        drawMatrix.postTranslate(-frameWidth / 2f, -frameHeight / 2f);
        drawMatrix.postRotate(rotation);
        if (mirror) {
            drawMatrix.postScale(-1f, 1f);
        }
        drawMatrix.postScale(scale, scale);
        drawMatrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        canvas.drawBitmap(bitmap, drawMatrix, paint);
    }

    /**
     * Converts an NV21 frame (Y plane, then interleaved V and U at half resolution) into the
     * bitmap. False for texture frames and frames whose data is too short for their size.
     */
    private boolean toBitmap(RCRTCVideoFrame frame) {
        byte[] data = frame.getData();
        int width = frame.getWidth();
        int height = frame.getHeight();
        int frameSize = width * height;
        if (data == null || width <= 0 || height <= 0
                || data.length < frameSize + 2 * ((width + 1) / 2) * ((height + 1) / 2)) {
            return false;
        }
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            pixels = new int[frameSize];
        }
        int chromaWidth = (width + 1) / 2;
        for (int row = 0; row < height; row++) {
            int chromaRow = frameSize + (row / 2) * chromaWidth * 2;
            for (int col = 0; col < width; col++) {
                int y = (data[row * width + col] & 0xff) - 16;
                int chroma = chromaRow + (col / 2) * 2;
                int v = (data[chroma] & 0xff) - 128;
                int u = (data[chroma + 1] & 0xff) - 128;
                if (y < 0) {
                    y = 0;
                }
                // BT.601 limited range, in fixed point (x1024).
                int y1192 = 1192 * y;
                int r = clamp((y1192 + 1634 * v) >> 10);
                int g = clamp((y1192 - 833 * v - 400 * u) >> 10);
                int b = clamp((y1192 + 2066 * u) >> 10);
                pixels[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return true;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
