package testsupport;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** The camera's part in a QR scan: a picture of the given text as a QR code, as the camera app returns it. */
public final class QrPictures {

    private QrPictures() {
    }

    public static Bitmap of(String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            Bitmap picture = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < 240; x++) {
                for (int y = 0; y < 240; y++) {
                    picture.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return picture;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The camera app's reply: the picture under "data". */
    public static Intent reply(Bitmap picture) {
        return new Intent().putExtra("data", picture);
    }
}
