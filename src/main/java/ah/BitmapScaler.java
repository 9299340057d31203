/*
 * Resizes to exactly the given width and height, ignoring aspect ratio, with filtering for
 * smoother output.
 */
package ah;

import android.graphics.Bitmap;

/** Scales a bitmap (an avatar) to the given size in pixels. */
public final class BitmapScaler {
    private BitmapScaler() {
    }

    public static Bitmap scale(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
