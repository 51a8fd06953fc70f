/*
 * Shows a single web page. On creation it sets a layout holding a WebView and loads into it the
 * URL from the starting intent's "url" extra.
 */
package com.prirotia.holyrics.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.prirotia.holyrics.R;

public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        ((WebView) findViewById(R.id.webView)).loadUrl(getIntent().getStringExtra("url"));
    }
}
