package app.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads and decodes an image on a background thread; the callback runs on the main thread. */
public class BitmapLoader {
    private final BitmapCallback callback;

    public BitmapLoader(BitmapCallback callback) {
        this.callback = callback;
    }

    public void execute(String url) {
        Handler main = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(() -> {
            Bitmap bitmap = load(url);
            main.post(() -> callback.onBitmapLoaded(bitmap));
        }, "BitmapLoader");
        thread.setDaemon(true);
        thread.start();
    }

    private static Bitmap load(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
