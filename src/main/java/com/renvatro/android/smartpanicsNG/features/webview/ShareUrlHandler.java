package com.renvatro.android.smartpanicsNG.features.webview;

import android.content.Context;
import android.content.Intent;

import com.renvatro.android.Security24.R;

public final class ShareUrlHandler implements UrlAction{
   private String shareText = "";

    @Override
    public boolean share(Context context) {
        boolean success = false;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, this.shareText);
        shareIntent.setType("text/plain");

        // Any exception from starting the chooser is swallowed, so false only means the chooser
        // could not be started.
        try {
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.app_name)));
            success = true;
        } catch (Exception ex) {
        }
        return success;
    }

    @Override
    public UrlAction prepare(String url) {
        this.shareText =  kotlin.text.StringsKt.removePrefix(url,"share://");
        return this;
    }
}
