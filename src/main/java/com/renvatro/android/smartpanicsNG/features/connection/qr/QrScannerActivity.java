/*
 * Launches the system camera on the first creation only, so a recreation while the camera is open
 * waits for its result instead of starting a second capture. The small bitmap returned in the
 * "data" extra is decoded with ZXing, and finishWith turns the outcome into the activity result. A
 * missing camera app goes straight to the failure branch.
 */
package com.renvatro.android.smartpanicsNG.features.connection.qr;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.renvatro.android.Security24.R;

/**
 * Reads a QR code: the camera takes a picture, the code in it is decoded, and the text returns to
 * the caller as RESULT_OK with extra "code". No code found: a message and RESULT_CANCELED.
 */
public class QrScannerActivity extends AppCompatActivity {

    static final int CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            try {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAPTURE);
            } catch (ActivityNotFoundException e) {
                finishWith(null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAPTURE) {
            // A cancelled capture, a null intent or missing extras all give a null picture, which
            // is reported as not read.
            Bitmap picture = resultCode == RESULT_OK && data != null && data.getExtras() != null
                    ? (Bitmap) data.getExtras().get("data") : null;
            finishWith(picture == null ? null : decode(picture));
        }
    }

    /** The text of the QR code in the picture, or null when none can be read. */
    public static String decode(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        // getPixels fills the array row by row with a stride of width, giving the ARGB layout that
        // RGBLuminanceSource reads.
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
        } catch (Exception e) {
            return null;
        }
    }

    private void finishWith(String code) {
        if (code == null) {
            Toast.makeText(this, R.string.qr_not_read, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("code", code));
        }
        finish();
    }
}
