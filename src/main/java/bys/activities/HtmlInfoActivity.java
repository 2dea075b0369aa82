/*
 * Shows a web page in a WebView built in code, with JavaScript on, using the URL and title passed
 * in the intent.
 */
package bys.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the page at the web_url extra, titled with the web_title extra.
 */
public class HtmlInfoActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links the page follows load inside this WebView instead of
        // going to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        setTitle(getIntent().getStringExtra("web_title"));
        webView.loadUrl(getIntent().getStringExtra("web_url"));
    }
}
