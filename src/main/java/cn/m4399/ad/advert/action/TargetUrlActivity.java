package cn.m4399.ad.advert.action;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web page of an ad (extra "cn.m4399.ad.KEY_TARGET_URL") inside the app.
 */
public class TargetUrlActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Links of the page open in this view too, not in the browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // The address comes only from this extra, so the key must match the one used to start this
        // activity.
        webView.loadUrl(getIntent().getStringExtra("cn.m4399.ad.KEY_TARGET_URL"));
    }
}
