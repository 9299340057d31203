/*
 * Checks a file before upload by reading only its image header.
 */
package app.device;

import android.graphics.BitmapFactory;

import java.io.File;

/** File checks before an upload. */
public final class FileUtils {
    private FileUtils() {
    }

    /** True when the file exists and decodes as an image with a size. */
    public static boolean isValidImage(File file) {
        if (file == null || !file.isFile() || file.length() == 0) return false;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels; unreadable
        // data sets them to -1, so the check below fails.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options.outWidth > 0 && options.outHeight > 0;
    }
}
