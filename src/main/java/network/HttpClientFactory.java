/*
 * Gives the app's single OkHttp client, built on the first call and reused afterwards, so that all
 * callers share one connection pool.
 */
package network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/** The one OkHttp client of the app (requests and image downloads share its connections). */
public class HttpClientFactory {

    private static OkHttpClient client;

    /**
     * synchronized makes concurrent first calls build only one client. Connecting may take up to
     * 15 s and each read up to 30 s before failing.
     */
    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }
}
