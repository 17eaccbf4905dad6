/*
 * Shows a bundled plain-text asset under a toolbar title. initViews sets the layout, then initData
 * reads the title and asset file name from the intent extras. It opens that asset through the
 * application's AssetManager and puts its whole content into the text view. The back icon finishes
 * the activity.
 */
package com.almero.humiditrak.ui.activity;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.ralrovo.app.R;
import com.almero.humiditrak.ui.base.BaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class TextViewActivity extends BaseActivity {
    @Bind(R.id.rl_container)
    protected LinearLayout rl_container;

    @Bind(R.id.tv_toolbar_title)
    protected TextView tv_toolbar_title;

    @Bind(R.id.textview)
    protected TextView textView;

    @Override
    public void initViews() {
        setContentView(R.layout.activity_textview);
    }

    @Override
    public void initData() {
        setupStatusBar();
        applyStatusBarPadding(rl_container);

        // The asset is bundled, so the title and text are shown with or without a network.
        Bundle bundle = getIntent().getExtras();
        // A missing title extra gives an empty title rather than null.
        tv_toolbar_title.setText(bundle.getString("title", ""));

        String name = bundle.getString("file", "");
        AssetManager mngr = getApplicationContext().getAssets();
        InputStream file;

        // If the asset cannot be opened, the stack trace is printed and the text view is left
        // unchanged.
        try {
            file = mngr.open(name);
            String text = readStream(file);
            textView.setText(text);
        } catch (IOException e) {
            e.printStackTrace();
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

    // Reads the whole stream into one string
    private String readStream(InputStream is) {
        // The \A delimiter matches only at the start of input, so one next() returns everything;
        // an empty stream has no token and gives an empty string.
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
}
