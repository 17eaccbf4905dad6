// Stand-in for Android-PullToRefresh's PullToRefreshWebView: a pull from the top of the page
// reloads it.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class PullToRefreshWebView extends PullToRefreshBase<WebView> {

    public PullToRefreshWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected WebView createRefreshableView(Context context) {
        return new WebView(context);
    }

    @Override
    protected boolean isReadyForPullStart() {
        return getRefreshableView().getScrollY() == 0;
    }

    @Override
    protected void onPulledToRefresh() {
        // No onRefreshComplete follows the reload here; the library ends refreshing when page
        // progress reaches 100.
        getRefreshableView().reload();
    }
}
