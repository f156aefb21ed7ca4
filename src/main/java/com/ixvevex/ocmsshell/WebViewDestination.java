package com.ixvevex.ocmsshell;

import android.webkit.WebView;

/** A WebView that URLs are loaded into. */
final class WebViewDestination {
    private final WebView webView;

    WebViewDestination(WebView webView) {
        this.webView = webView;
    }

    void load(String url) {
        webView.loadUrl(url);
    }
}
