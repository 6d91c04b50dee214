package com.renneza.module.updater.utils;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

/**
 * Update dialog: the builder's title, message and buttons above the release notes (a WebView,
 * shown once loadUrl is called) and any added views.
 */
public class UpdaterDialog extends AlertDialog.Builder {
    private final LinearLayout mViews;
    private final WebView webView;

    public UpdaterDialog(Context context) {
        super(context);
        mViews = new LinearLayout(context);
        mViews.setOrientation(LinearLayout.VERTICAL);
        webView = new WebView(context);
        webView.setVisibility(View.GONE);
        mViews.addView(webView);
        setView(mViews);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
        webView.setVisibility(View.VISIBLE);
    }

    public UpdaterDialog addView(View view) {
        mViews.addView(view);
        return this;
    }
}
