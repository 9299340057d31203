/*
 * Downloads each requested file on a background thread into a ".part" sibling and then renames it
 * into place. A failure skips that file and moves on to the next. onPostExecute notifies the
 * screen on the main thread if at least one file landed.
 */
package app.device;

import android.os.AsyncTask;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.DownloadParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import network.HttpClientFactory;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a file (a URL without a scheme is taken as http) into its local path, sending the
 * session token when authorize is set; callbacks.onDataChanged() runs on the main thread when a
 * file was saved.
 */
public class ImageDownloadTask extends AsyncTask<DownloadParams, Void, Boolean> {

    private final Callbacks callbacks;
    private final boolean authorize;

    public ImageDownloadTask(Callbacks callbacks, boolean authorize) {
        this.callbacks = callbacks;
        this.authorize = authorize;
    }

    @Override
    protected Boolean doInBackground(DownloadParams... params) {
        boolean saved = false;
        for (DownloadParams download : params) {
            String url = download.getUrl().contains("://") ? download.getUrl() : "http://" + download.getUrl();
            Request.Builder request = new Request.Builder().url(url);
            String token = RenvaTroApplication.getSession().getToken();
            if (authorize && token != null) {
                request.header("Authorization", token);
            }
            File target = new File(download.getLocalPath());
            // Writing to a temporary sibling keeps a half-written file from appearing at the
            // target path.
            File part = new File(target.getPath() + ".part");
            try (Response response = HttpClientFactory.getClient().newCall(request.build()).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    // A failed status or a missing body skips this file and leaves any earlier
                    // copy at the target untouched.
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(part)) {
                    out.write(response.body().bytes());
                }
                // The rename comes before the OR, so it always runs; once any file is renamed
                // saved stays true, e.g. fail, ok, fail gives true.
                saved = part.renameTo(target) || saved;
            } catch (Exception e) {
                // Any exception during the request or the write drops the partial file, and the
                // loop continues with the next download.
                part.delete();
            }
        }
        return saved;
    }

    @Override
    protected void onPostExecute(Boolean saved) {
        if (saved && callbacks != null) {
            callbacks.onDataChanged();
        }
    }
}
