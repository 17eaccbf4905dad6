/*
 * Checks the two content screens, each opened directly by intent once launch has reached login.
 * The text screen shows the bundled file named by the file extra under the title extra. The web
 * screen loads the url extra into its pull-to-refresh WebView under its title.
 */
package com.almero.humiditrak.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import com.almero.humiditrak.ScreenTestSupport;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.ralrovo.app.R;

import standin.launcher.Hosts;

public class TextAndWebTest extends ScreenTestSupport {

    /**
     * Returns the visible text of the TextView with the given id on any activity.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aBundledTextIsShownUnderItsTitle() {
        launch();
        next(LoginActivity.class);
        TextViewActivity licences = open(TextViewActivity.class, new Intent(app, TextViewActivity.class)
                .putExtra("file", "OpenSourceLicenses.txt").putExtra("title", "Licences"));

        assertEquals("Licences", text(licences, R.id.tv_toolbar_title));
        assertTrue(text(licences, R.id.textview).contains("Gson - Apache License 2.0"));
        // Reopening the same intent while offline must give identical text, so the licences come
        // from the bundled file and not from the network.
        offline();
        TextViewActivity offline = open(TextViewActivity.class, licences.getIntent());
        assertEquals(text(licences, R.id.textview), text(offline, R.id.textview));
    }

    @Test
    public void theWebScreenLoadsItsPage() {
        launch();
        next(LoginActivity.class);
        String url = Hosts.page();
        WebViewActivity web = open(WebViewActivity.class, new Intent(app, WebViewActivity.class)
                .putExtra("url", url).putExtra("title", "Help"));

        assertEquals("Help", text(web, R.id.tv_toolbar_title));
        PullToRefreshWebView page = web.findViewById(R.id.ctm_prl_webview);
        // The WebView wrapped by the pull-to-refresh view must have loaded exactly the url passed
        // in.
        assertEquals(url, shadowOf(page.getRefreshableView()).getLastLoadedUrl());
    }
}
