/*
 * Robolectric tests for QrScannerActivity. On setup it starts an image-capture request for a
 * result, and the bitmap sent back as that result decides the outcome. scanWith answers the
 * request with the given picture and checks that the activity finished. Each test then reads the
 * result code and either the "code" extra or the toast shown when nothing could be read.
 */
package com.renvatro.android.smartpanicsNG.features.connection.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import testsupport.QrPictures;

/** The QR scanner decodes the camera's picture and returns its text under "code". */
@RunWith(RobolectricTestRunner.class)
public class QrScannerActivityTest {

    private QrScannerActivity scanWith(Bitmap picture) {
        QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class).setup().get();
        // Setup alone must have launched the capture request. The test takes that request and
        // replies to it itself instead of opening a camera.
        ShadowActivity.IntentForResult capture = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        shadowOf(scanner).receiveResult(capture.intent, Activity.RESULT_OK, QrPictures.reply(picture));
        // The scanner finishes immediately after receiving the picture, whether or not it found a
        // code.
        assertTrue(scanner.isFinishing());
        return scanner;
    }

    @Test
    public void aPictureOfAQrCodeReturnsItsText() {
        QrScannerActivity scanner = scanWith(QrPictures.of("http;127.0.0.1;8080;Ana Pérez;1155550000;100;5"));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("http;127.0.0.1;8080;Ana Pérez;1155550000;100;5", shadowOf(scanner).getResultIntent().getStringExtra("code"));
    }

    @Test
    public void aPictureWithoutCodeIsCancelledWithAMessage() {
        // A freshly created bitmap contains no code, so the scanner must cancel and show
        // qr_not_read.
        Bitmap blank = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        QrScannerActivity scanner = scanWith(blank);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertEquals(RenvaTroApplication.getInstance().getString(R.string.qr_not_read), ShadowToast.getTextOfLatestToast());
    }
}
