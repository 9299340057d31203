/*
 * Delivers one loaded image to its caller, or null on failure.
 */
package app.device;

import android.graphics.Bitmap;

/** Result of a BitmapLoader: the image, or null when it could not be loaded. */
public interface BitmapCallback {
    void onBitmapLoaded(Bitmap bitmap);
}
