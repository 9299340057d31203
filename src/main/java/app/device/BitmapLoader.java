/*
 * Fetches an image with a GET through ServerTask and turns both outcomes into one BitmapCallback
 * call.
 */
package app.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import executors.ExecutorProvider;
import okhttp3.Response;
import schedulers.IoScheduler;
import tasks.ServerTask;
import ui.ApiCallback;

/** Downloads and decodes an image on a background thread; the callback runs on the main thread. */
public class BitmapLoader extends ServerTask<Bitmap> {
    private final BitmapCallback callback;

    public BitmapLoader(BitmapCallback callback) {
        super(IoScheduler.get(), ExecutorProvider.get());
        this.callback = callback;
    }

    public void execute(String url) {
        call("GET", url, null, null, new ApiCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                callback.onBitmapLoaded(bitmap);
            }

            @Override
            public void onError(Throwable error) {
                // Errors are not passed on; the callback gets null, the same value as a failed
                // decode.
                callback.onBitmapLoaded(null);
            }
        });
    }

    @Override
    protected String token() {
        return null;
    }

    @Override
    protected Bitmap read(Response response) {
        // Statuses other than 200 give null without reading the body; decodeStream also returns
        // null when the bytes are not an image.
        return response.code() == 200 ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
    }
}
