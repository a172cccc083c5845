/*
 * Resolves a path to a file descriptor region and hands it to a subclass's init. Paths under the
 * Android asset prefix or the Flutter asset prefix are opened through the context's AssetManager,
 * and anything else is opened as a read-only local file.
 */
package cn.rongcloud.rtc.custom;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileDescriptor;

public abstract class MediaDecoder {
    private static final String ASSET_DESCRIPTOR = "file:///android_asset/";
    private static final String ASSET_FLUTTER = "flutter_assets/";

    /**
     * initialize the decoder
     *
     * @param path    local media file path or {@link #ASSET_DESCRIPTOR}
     * @param context is necessary when use {@link #ASSET_DESCRIPTOR} or {@link #ASSET_FLUTTER}
     * @return true means initialization is successful
     */
    public boolean init(String path, Context context) {
        // A null or empty path fails before any descriptor is opened.
        if (TextUtils.isEmpty(path)) return false;
        ParcelFileDescriptor pfd = null;
        AssetFileDescriptor afd = null;
        try {
            if (path.startsWith(ASSET_DESCRIPTOR)) {
                String assetPath = path.substring(ASSET_DESCRIPTOR.length());
                afd = context.getAssets().openFd(assetPath);
                return init(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
            } else if (path.startsWith(ASSET_FLUTTER)) {
                afd = context.getAssets().openFd(path);
                return init(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
            } else {
                // A plain file is passed whole, from offset 0 with File.length() bytes.
                File file = new File(path);
                pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                return init(pfd.getFileDescriptor(), 0, file.length());
            }
        } catch (Exception ignore) {

        } finally {
            // This runs after the subclass init has returned, so the descriptor is closed then; a
            // subclass must not rely on fd after its init call ends.
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (Exception ignore) {
                }
            }
            if (afd != null) {
                try {
                    afd.close();
                } catch (Exception ignore) {
                }
            }
        }
        // Reached only when an exception was caught, such as a missing file or a null context for
        // an asset path.
        return false;
    }

    public abstract boolean init(FileDescriptor fd, long offset, long len);

    public abstract void start();

    public abstract void stop();
}
