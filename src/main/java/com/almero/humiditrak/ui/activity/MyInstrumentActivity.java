/*
 * Main instrument screen: a drawer whose content area holds the instrument list fragment and whose
 * side pane holds the menu fragment. initData installs both fragments and starts MonitorService.
 * The drawer callbacks swap the menu background and slide the content. The flag menuBgTransparent
 * records whether the menu shows its image background and is mirrored in SpCache, so onCreate and
 * onResume can put the image back after the activity is recreated.
 */
package com.almero.humiditrak.ui.activity;

import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import butterknife.Bind;

import com.logging.core.AppLog;
import com.ralrovo.app.R;
import com.almero.humiditrak.service.MonitorService;
import com.almero.humiditrak.ui.base.BaseActivity;
import com.almero.humiditrak.ui.fragment.MyInstrumentBriefListFragment;
import com.almero.humiditrak.ui.fragment.MyInstrumentLeftMenuFragment;
import com.almero.humiditrak.utils.ServiceUtil;
import com.almero.humiditrak.utils.SpCache;

public class MyInstrumentActivity extends BaseActivity implements DrawerLayout.DrawerListener, MyInstrumentBriefListFragment.Navigator {
    @Bind(R.id.dl_main)
    protected DrawerLayout dl_main;
    @Bind(R.id.fl_main)
    FrameLayout fl_main;
    MyInstrumentBriefListFragment briefListFragment;
    MyInstrumentLeftMenuFragment leftMenuFragment;

    /**
     * True while sv_menu has the transparent background. The drawer callbacks flip it and write it
     * to SpCache under MENU_BG_TRANSPARENT.
     */
    private boolean menuBgTransparent = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored flag is read only when restoring saved state, so a fresh launch stays
        // transparent. A missing entry reads as false, which makes onResume restore the image
        // background.
        if (savedInstanceState != null) {
            menuBgTransparent = SpCache.getBoolean("MENU_BG_TRANSPARENT", false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!menuBgTransparent) {
            AppLog.debug("SysManDebugging - MyInstrument - Restoring Menu Background after OS Killed....");
            ScrollView menu = (ScrollView) findViewById(R.id.sv_menu);
            menu.setBackgroundResource(R.mipmap.bsrightswipebg750);
        }
    }

    @Override
    public void initViews() {
        setContentView(R.layout.activity_my_instrument);
    }

    @Override
    public void initData() {
        briefListFragment = new MyInstrumentBriefListFragment();
        FragmentManager fm = getFragmentManager();
        // Each initData call replaces both containers with new fragment instances, so the fields
        // always point at the fragments now shown.
        fm.beginTransaction().replace(R.id.fl_main, briefListFragment).commit();
        leftMenuFragment = new MyInstrumentLeftMenuFragment();
        fm.beginTransaction().replace(R.id.fl_menu, leftMenuFragment).commit();
        // The drawer colours the status bar only above KitKat.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            dl_main.setStatusBarBackgroundColor(statusBarColor);
        }
       ServiceUtil.startService(this, MonitorService.class);

    }

    @Override
    public void initListeners() {
        dl_main.setDrawerListener(this);
        // Relies on initData having created briefListFragment first, otherwise this dereferences
        // null.
        briefListFragment.setListener(this);
    }

    @Override
    public void loadData() {

    }

    @Override
    public void onLoadingCancelled() {

    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while the list fragment reports it is not idle, so the activity cannot
        // close mid-operation.
        if (briefListFragment.isIdle()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        ScrollView menu = (ScrollView) findViewById(R.id.sv_menu);
        // Restore the transparent background after being closed.
        menu.setBackgroundResource(R.color.transparent);
        menuBgTransparent = true;
        SpCache.putBoolean("MENU_BG_TRANSPARENT", menuBgTransparent);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // Show the menu background once the drawer moves and shift the content along with it
        if ((slideOffset != 0.0f) && menuBgTransparent) {
            ScrollView menu = (ScrollView) findViewById(R.id.sv_menu);
            menu.setBackgroundResource(R.mipmap.bsrightswipebg750);
            menuBgTransparent = false;
            SpCache.putBoolean("MENU_BG_TRANSPARENT", menuBgTransparent);
        }
        // The content moves by the drawer's width times the offset. For example, a 600px drawer at
        // offset 0.5 shifts the content 300px, keeping it beside the drawer edge.
        fl_main.setTranslationX(drawerView.getMeasuredWidth() * slideOffset);
    }

    @Override
    public void onDrawerOpened(View drawerView) {

    }

    @Override
    public void onBack() {
        // The list fragment's back navigation opens the start-side drawer rather than leaving the
        // screen.
        dl_main.openDrawer(Gravity.START);
    }
}
