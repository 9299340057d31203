/*
 * Shows a web page inside a fragment through WebViewBase. The URL is kept in the fragment
 * arguments so it survives recreation, and onCreate reads it back from there. onViewCreated sets
 * up the WebView and appends query parameters from UrlParams to the URL. openUrl then loads the
 * result only if isValidUrl accepts it, and otherwise shows a login error toast.
 */
package app.webview;

import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.features.webview.WebViewBase;

import logging.AppLogger;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

import app.device.UrlParams;

public class WebViewFragment extends Fragment {

    private static final String TAG = "a";

    /**
     * Set by the constructor or, in onCreate, from the "urlWebView" argument; it must hold its
     * final value before onViewCreated uses it.
     */
    private String url;

    private RelativeLayout loadingView;
    private RelativeLayout alertsView;

    private WebViewBase webViewBase;
    private Boolean isLoaded = false;

    public WebViewFragment(String url) {
        this.url = url;
        // Storing the URL as an argument lets the system hand it back when it recreates the
        // fragment through the no-argument constructor.
        Bundle arguments = new Bundle();
        arguments.putString("urlWebView", url);
        setArguments(arguments);
    }

    /**
     * The no-argument constructor (also the one the system uses to recreate the fragment) takes
     * the URL from the arguments in onCreate, else an empty URL, which fails validation in openUrl
     * and shows a toast.
     */
    public WebViewFragment() {
        this.url = "";
    }

    /**
     * Returns true only if the string passes all three checks: java.net.URL parses it,
     * URLUtil.isValidUrl accepts it, and it fully matches Patterns.WEB_URL; a
     * MalformedURLException gives false.
     */
    private boolean isValidUrl(String url) {
        boolean result = false;
        try {
            new URL(url);
            if(URLUtil.isValidUrl(url)
                    && Patterns.WEB_URL.matcher(url).matches()) {
                result = true;
            }
        } catch (MalformedURLException e) {
            result = false;
        }

        return result;
    }

    private void openUrl(String url) {
        if(isValidUrl(url)) {
            new AppLogger().log("OPEN URL: " + url);

            // The page is loaded with an empty title.
            webViewBase.loadUrlWithTitle(url, "");

        } else {
            Toast.makeText(getContext(), R.string.login_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        alertsView = view.findViewById(R.id.fra_alerts_view_web);

        WebView webView = view.findViewById(R.id.fra_alerts_webview);

        loadingView = view.findViewById(R.id.view_loading);
        // Visible from the start; the same view is handed to WebViewBase below.
        loadingView.setVisibility(View.VISIBLE);

        // The call goes through reflection, so a platform without setMixedContentMode only logs
        // the exception and the page still loads.
        try {
            Method setMixedContentMode = WebSettings.class.getMethod("setMixedContentMode", int.class);
            if (setMixedContentMode == null) {
                Log.e("WebSettings", "Error getting setMixedContentMode method");
            } else {
                setMixedContentMode.invoke(webView.getSettings(), WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                Log.i("WebSettings", "Successfully set MIXED_CONTENT_COMPATIBILITY_MODE");
            }
        } catch (Exception ex) {
            Log.e("WebSettings", "Error calling setMixedContentMode: " + ex.getMessage(), ex);
        }

        this.webViewBase = new WebViewBase(
                webView,
                requireActivity(),
                loadingView,
                null);

        // Add params
        boolean startsQuery = !this.url.contains("?");
        // startsQuery is true when the URL has no "?" yet, so a URL ending in "/page" passes true
        // and one ending in "/page?a=1" passes false; the returned string is appended as is.
        String params = UrlParams.buildQuery(startsQuery);

        this.openUrl(this.url + params);
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // The argument replaces the field only when present, so a fragment built with the
        // no-argument constructor and no arguments keeps the empty URL.
        if (getArguments() != null && getArguments().getString("urlWebView") != null) {
            this.url = getArguments().getString("urlWebView");
        }
        Log.d(TAG, "@_ onCreate WebView Fragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager adds the view itself.
        return inflater.inflate(R.layout.webview_fragment, container, false);
    }
}
