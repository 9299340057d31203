package app.device;

import android.util.Base64;

/** Base64 without line breaks, as an HTTP Basic Authorization header carries it. */
public class Base64Encoder {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
