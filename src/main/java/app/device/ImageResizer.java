/*
 * Decodes in two passes: first the bounds, then pixels at the largest power-of-two sample that
 * still covers the limits. It then scales exactly and rewrites the file only if the image shrank.
 */
package app.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shrinks the photo file at path, in place, to fit within the given size (never enlarges); the
 * file is rewritten as JPEG only when it had to shrink. Returns the bitmap, or null when the file
 * is no image.
 */
public class ImageResizer {
    private final String path;

    public ImageResizer(String path) {
        this.path = path;
    }

    public Bitmap resize(int maxWidth, int maxHeight) {
        if (path == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        int sample = 1;
        // Doubles the sample while the halved size still covers both limits: 4000x3000 against
        // 1024x768 stops at sample 2 (2000x1500), because sample 4 would give 1000x750.
        while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) return null;
        // The cap at 1 keeps small images from being enlarged; in the example, min(1024/2000,
        // 768/1500) = 0.512, which gives 1024x768.
        float scale = Math.min(1f, Math.min(maxWidth / (float) bitmap.getWidth(), maxHeight / (float) bitmap.getHeight()));
        if (scale < 1f) {
            // Math.max(1, ...) keeps a very thin image from rounding a side down to zero pixels.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            if (scaled != bitmap) bitmap.recycle();
            bitmap = scaled;
        }
        // Either reduction means the bitmap no longer matches the file, so the file is overwritten
        // as JPEG at quality 90.
        if (sample > 1 || scale < 1f) {
            try (FileOutputStream out = new FileOutputStream(path)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                // A failed write returns null even though a bitmap was decoded.
                return null;
            }
        }
        return bitmap;
    }
}
