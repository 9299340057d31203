/*
 * Fills a full circle in the ring colour, then paints a smaller inner circle over it. The inner
 * circle holds either the photo, drawn through a scaled shader, or a solid colour with centred
 * initials.
 */
package markers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;

import androidx.core.content.ContextCompat;

import com.renvatro.android.Security24.R;

import java.util.Locale;

/**
 * Map marker icon: the photo cropped round inside a white ring, or, without a photo, a coloured
 * disc with the initials of the name.
 */
public final class MarkerBitmapFactory {
    private static final int SIZE_DP = 35;
    private static final int RING_DP = 2;

    private MarkerBitmapFactory() {
    }

    public static Bitmap createMarkerBitmap(Context context, Bitmap photo, String name) {
        return createMarkerBitmap(context, photo, name, 0L);
    }

    /** color: ARGB of the disc behind the initials, 0 for the default. */
    public static Bitmap createMarkerBitmap(Context context, Bitmap photo, String name, long color) {
        float density = context.getResources().getDisplayMetrics().density;
        // At least one pixel wide; density 3 gives 6 px.
        int ring = Math.max(1, Math.round(RING_DP * density));
        // With a photo, the icon's side is the photo's longer side plus the ring on both edges.
        // Without one it is 35 dp, which is 105 px at density 3.
        int size = photo != null ? Math.max(photo.getWidth(), photo.getHeight()) + 2 * ring
                : Math.round(SIZE_DP * density);
        float radius = size / 2f;
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(context, R.color.marker_ring));
        canvas.drawCircle(radius, radius, radius, paint);
        if (photo != null) {
            BitmapShader shader = new BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Scales the shorter side to the inner diameter and centres the image, so the longer
            // side is cropped evenly. A 100×80 photo at density 3 gives size 112 and scale 100/80
            // = 1.25, so a 125×100 image is shifted by -6.5 and 6.
            float scale = (size - 2f * ring) / Math.min(photo.getWidth(), photo.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate(radius - photo.getWidth() * scale / 2, radius - photo.getHeight() * scale / 2);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            canvas.drawCircle(radius, radius, radius - ring, paint);
        } else {
            // The long is cast to int, keeping its low 32 bits as ARGB. Because 0 selects the
            // default colour, fully transparent black cannot be chosen.
            paint.setColor(color != 0 ? (int) color : ContextCompat.getColor(context, R.color.marker_background));
            canvas.drawCircle(radius, radius, radius - ring, paint);
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(ContextCompat.getColor(context, R.color.marker_text));
            text.setTypeface(Typeface.DEFAULT_BOLD);
            text.setTextAlign(Paint.Align.CENTER);
            text.setTextSize(size * 0.4f);
            // Subtracting half of ascent plus descent from the centre puts the middle of the
            // glyphs on it.
            canvas.drawText(initials(name), radius, radius - (text.ascent() + text.descent()) / 2, text);
        }
        return out;
    }

    /** "juan carlos pérez" gives "JP", "Ana" gives "A", null or blank gives "". */
    static String initials(String name) {
        if (name == null || name.trim().isEmpty()) return "";
        String[] words = name.trim().split("\\s+");
        // Each initial is one UTF-16 char, and upper-casing follows the device's default locale.
        String initials = words[0].substring(0, 1);
        if (words.length > 1) initials += words[words.length - 1].substring(0, 1);
        return initials.toUpperCase(Locale.getDefault());
    }
}
