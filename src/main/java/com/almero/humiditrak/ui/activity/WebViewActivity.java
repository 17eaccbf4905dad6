/*
 * Shows a web page inside a pull-to-refresh container under a toolbar title. initData does its
 * work only when isConnected() is true. It sets the title from the intent extras, configures the
 * inner WebView for wide viewport, overview zoom, JavaScript and zoom controls, installs
 * PageWebViewClient and loads the url extra. The client keeps link navigation inside this WebView
 * and ties the container's refresh indicator to page start and finish.
 */
package com.almero.humiditrak.ui.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.ralrovo.app.R;
import com.almero.humiditrak.ui.base.BaseActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

public class WebViewActivity extends BaseActivity {
    @Bind(R.id.rl_container)
    protected LinearLayout rl_container;

    @Bind(R.id.tv_toolbar_title)
    protected TextView tv_toolbar_title;

    @Bind(R.id.ctm_prl_webview)
    protected PullToRefreshWebView ctm_prl_webview;
    /**
     * Taken from ctm_prl_webview rather than bound; null when initData found no connection.
     */
    WebView webView;

    @Override
    public void initViews() {
        setContentView(R.layout.activity_webview);
    }

    @Override
    public void initData() {
        setupStatusBar();
        applyStatusBarPadding(rl_container);

        if (isConnected()) {
            Bundle bundle = getIntent().getExtras();
            tv_toolbar_title.setText(bundle.getString("title", ""));

            // Only pulling down from the top starts a refresh.
            ctm_prl_webview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            webView = ctm_prl_webview.getRefreshableView();
            WebSettings settings = webView.getSettings();
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setJavaScriptEnabled(true);
            settings.setBuiltInZoomControls(true);
            settings.setSupportZoom(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new PageWebViewClient());
            webView.requestFocusFromTouch();

            // A missing url extra passes an empty string to loadUrl.
            webView.loadUrl(bundle.getString("url", ""));
        }
    }

    @Override
    public void loadData() {

    }

    @Override
    public void initListeners() {

    }

    @OnClick(R.id.iv_toolbar_back)
    protected void onBack(View v) {
        finishActivity();
    }

    @Override
    public void onLoadingCancelled() {

    }

    private class PageWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Shows the refresh indicator for each page load, including ones started by links.
            ctm_prl_webview.setRefreshing();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Hides the indicator again once the page has finished.
            ctm_prl_webview.onRefreshComplete();
        }
    }
}
