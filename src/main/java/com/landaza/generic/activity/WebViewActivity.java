/*
 * Shows a full-screen WebView with JavaScript on, taking its title and URL from the intent extras.
 * The default WebViewClient makes followed links load inside this view rather than in a separate
 * browser.
 */
package com.landaza.generic.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a page of the site, signed in through the token in its URL.
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        setTitle(getIntent().getStringExtra("OpenWebViewTitleIntent"));
        webView.loadUrl(getIntent().getStringExtra("OpenWebViewUrlWithTokenIntent"));
    }
}
