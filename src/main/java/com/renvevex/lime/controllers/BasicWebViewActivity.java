/*
 * Loads the URL passed in EXTRA_URL into a WebView with JavaScript enabled, under a toolbar titled
 * with that URL. Navigations whose scheme and host match the oauth_redirect_scheme and
 * oauth_sign_in strings are stopped and sent out as an ACTION_VIEW intent, while all other links
 * load in place. Without the extra, the activity finishes at once.
 */
package com.renvevex.lime.controllers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.renvevex.lime.R;

public class BasicWebViewActivity extends AppCompatActivity {
    /**
     * Intent extra key for the URL to load; if it is absent, onCreate finishes immediately.
     */
    public static final String EXTRA_URL = "extra.url";

    WebView mWebView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_web_view);

        mWebView = findViewById(R.id.web_view);

        if (getIntent().getStringExtra(EXTRA_URL) != null) {
            String url = getIntent().getStringExtra(EXTRA_URL);

            // The client is set before loadUrl, so redirects during the first load are checked
            // too.
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if (shouldHandleUrl(request)) {
                        Uri uri = request.getUrl();
                        handleUrl(uri);
                        return true; // Return true to indicate you handled the url
                    } else {
                        // Let the WebView handle the url
                        return super.shouldOverrideUrlLoading(view, request);
                    }
                }
            });

            WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            setTitle(url);
            setupBasicActionBar();

            mWebView.loadUrl(url);
        } else {
            finish();
        }
    }

    private boolean shouldHandleUrl(WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Both scheme and host must match; TextUtils.equals treats a null scheme or host as
        // unequal to the non-null resource string.
        return TextUtils.equals(uri.getScheme(), getString(R.string.oauth_redirect_scheme)) &&
            TextUtils.equals(uri.getHost(), getString(R.string.oauth_sign_in));
    }

    private void handleUrl(Uri uri) {
        // stopLoading halts the current page load before the URI is handed to whichever activity
        // resolves the view intent.
        mWebView.stopLoading();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivity(intent);
    }

    private void setupBasicActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // On an action-bar toolbar, tapping this navigation icon arrives as android.R.id.home,
        // which onOptionsItemSelected answers by finishing.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
