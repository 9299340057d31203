/*
 * Wraps a WebView with the settings, permission rules, link routing and SSL prompt the app's web
 * screens use. Callers open pages through loadUrlWithTitle, which also records the URL whose host
 * alone may receive geolocation and media permissions. Link clicks go to MyAppWebViewClient: links
 * containing forms.gle are reloaded in place, and every other link is offered to the URL actions.
 * File uploads span two calls: onShowFileChooser stores the WebView callback and starts an
 * activity, and the hosting activity must forward its result to handleActivityResult.
 */
package com.renvatro.android.smartpanicsNG.features.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renvatro.android.Security24.R;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebViewBase {

    private final WebView webView;
    private final Activity activity;
    private final RelativeLayout container;
    private final TextView titleView;


    /**
     * Pending upload callback; non-null only while a chooser started here awaits its result, and
     * cleared once answered or abandoned.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * The page the app itself last opened (or the form a page links to): only its host is given
     * the location, camera and microphone.
     */
    private Uri openedUrl;

    public WebViewBase(final WebView webView, final Activity activity, RelativeLayout container, TextView titleView) {

        this.webView = webView;
        this.activity = activity;
        this.container = container;
        this.titleView = titleView;

        // JavaScript, DOM storage, databases and geolocation are enabled for loaded pages, and
        // content and file access let them reach content: and file: URIs.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new MyAppWebViewClient());
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Geolocation is allowed only when the origin's host matches the opened page's
                // host; retain is false, so the WebView asks again next time instead of
                // remembering the answer.
                callback.invoke(origin, isOpenedHost(Uri.parse(origin)), false);
            }

            // Grant the resources the page requests only to the host of the page the app opened
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                if (isOpenedHost(request.getOrigin())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Double check that we don't have any existing callbacks
                if (WebViewBase.this.filePathCallback != null) {
                    // Answering the old callback with null ends its pending request before the new
                    // one replaces it.
                    WebViewBase.this.filePathCallback.onReceiveValue(null);
                    WebViewBase.this.filePathCallback = null;
                }
                WebViewBase.this.filePathCallback = filePathCallback;

                Intent intent = fileChooserParams.createIntent();
                try {
                    // This request code must match the one checked in handleActivityResult, or the
                    // chosen files never reach the page.
                    activity.startActivityForResult(intent, 8889745);
                } catch (ActivityNotFoundException e) {
                    // No activity can pick files, so the callback is dropped and false tells the
                    // WebView it will not be answered.
                    WebViewBase.this.filePathCallback = null;
                    return false;
                }
                return true;
            }

        });

    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * The URL is recorded before loading so permission checks for the new page already see its
     * host; the title changes only when a title view was supplied.
     */
    public void loadUrlWithTitle(String url, String title) {
        openedUrl = Uri.parse(url);
        webView.loadUrl(url);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Call from the activity's onActivityResult. parseResult yields the chosen URIs, or null when
     * the picker was cancelled, and the callback is cleared either way so the next chooser starts
     * fresh.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 8889745) {
            if (filePathCallback != null) {
                Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                filePathCallback.onReceiveValue(results);
            }
            filePathCallback = null;
        }
    }

    public final class MyAppWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            boolean shouldOverride;

            // A forms.gle link is reloaded through loadUrlWithTitle with an empty title, which
            // makes its host the opened one; returning true cancels the original navigation.
            if (request.getUrl().toString().contains("forms.gle"))
                {
                    loadUrlWithTitle(getUrlFormGoogle(request.getUrl().toString()),"");
                    shouldOverride = true;
            } else {
                // Other links go to the action UrlActions picks for them; true from its share
                // keeps the WebView from loading the link, false lets it load.
                shouldOverride = shareUrl(request.getUrl().toString());
            }
            return shouldOverride;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean shouldOverride;
            if (url.contains("forms.gle")) {
                loadUrlWithTitle(getUrlFormGoogle(url),"");
                shouldOverride = true;
            } else {
                shouldOverride = shareUrl(url);
            }
            return shouldOverride;
        }

        private String getUrlFormGoogle(String url) {
            // The lazy match keeps the text from http or https up to the first viewform, dropping
            // any query after it; a link without such a part is returned unchanged.
            Matcher match = Pattern.compile("https?://.*?viewform").matcher(url);
            if (!match.find()) {
                return url;
            }
            return match.group();
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            // about:blank commits are ignored, so the WebView is shown and the container hidden
            // only once a real page is visible.
            if (!Objects.equals(url, "about:blank")) {
                getWebView().setVisibility(View.VISIBLE);
                if (container != null) {
                    container.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getWebView().getContext());
            String message = getWebView().getContext().getString(R.string.ssl_error);

            // Each known primary error picks its own message; any other code keeps the generic
            // ssl_error text, and ssl_question is appended in every case.
            switch (error.getPrimaryError()) {
                case SslError.SSL_NOTYETVALID:
                    message = getWebView().getContext().getString(R.string.ssl_not_yet_valid);
                    break;
                case SslError.SSL_EXPIRED:
                    message = getWebView().getContext().getString(R.string.ssl_expired);
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = getWebView().getContext().getString(R.string.ssl_id_mismatch);
                    break;
                case SslError.SSL_UNTRUSTED:
                    message = getWebView().getContext().getString(R.string.ssl_untrusted);
                    break;
            }
            message += getWebView().getContext().getString(R.string.ssl_question);

            builder.setTitle(getWebView().getContext().getString(R.string.ssl_error));
            builder.setMessage(message);
            // The load waits for the user: the continue_txt button calls proceed and the cancel
            // button calls cancel.
            builder.setPositiveButton(getWebView().getContext().getString(R.string.continue_txt), (dialog, which) -> handler.proceed());
            builder.setNegativeButton(getWebView().getContext().getString(R.string.cancel), (dialog, which) -> handler.cancel());

            final Dialog dialog = builder.create();
            dialog.show();
        }

    }

    /**
     * Only hosts are compared, ignoring case, so scheme and port do not matter; the result is
     * false when nothing has been opened yet or the opened URL has no host.
     */
    private boolean isOpenedHost(Uri origin) {
        return openedUrl != null && openedUrl.getHost() != null && openedUrl.getHost().equalsIgnoreCase(origin.getHost());
    }

    private boolean shareUrl(String url) {
   return  UrlActions.INSTANCE.forUrl(url).prepare(url)
               .share(webView.getContext());
    }

}
