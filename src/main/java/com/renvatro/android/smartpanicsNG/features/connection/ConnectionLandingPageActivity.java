/*
 * Builds its WebView in code, with JavaScript and DOM storage turned on. The plain WebViewClient
 * makes links open inside the view rather than in a browser. Back steps through the page history
 * first and leaves the screen only when there is no history left.
 */
package com.renvatro.android.smartpanicsNG.features.connection;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/** The web enrolment form: shows the page of extra "landingUrl" ("about:blank" without one). */
public class ConnectionLandingPageActivity extends AppCompatActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String url = getIntent().getStringExtra("landingUrl");
        webView.loadUrl(url == null || url.isEmpty() ? "about:blank" : url);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
