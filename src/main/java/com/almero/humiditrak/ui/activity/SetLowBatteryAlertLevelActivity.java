/*
 * Lets the user set a low battery alert level for the selected container from a wheel popup of
 * percentage labels 0 through 100. initData finds the container matching
 * AppSettings.currentContainerId, shows its stored "BTV" value and builds the options. Tapping the
 * row opens the popup, and Done passes the chosen label to saveBatteryLevel. Saving calls no write
 * controller: it stores the value in the container's metadata and updates the label synchronously
 * between showLoading and hideLoading.
 */
package com.almero.humiditrak.ui.activity;

import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import ralrovo.Container;
import ralrovo.SystemManager;

import butterknife.Bind;
import butterknife.OnClick;

import com.ralrovo.app.R;
import com.logging.core.AppLog;
import com.almero.humiditrak.app.AppSettings;
import com.almero.humiditrak.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import org.json.JSONObject;

public class SetLowBatteryAlertLevelActivity extends BaseActivity {
    @Bind(R.id.rl_container)
    protected LinearLayout rl_container;
    @Bind(R.id.tv_toolbar_title)
    protected TextView tv_toolbar_title;
    @Bind(R.id.tv_low_battery)
    protected TextView tv_low_battery;
    @Bind(R.id.tv_minimum_data)
    protected TextView tv_minimum_data;

    protected TextView cancelView;
    protected TextView doneView;
    protected WheelView wheelView;

    /**
     * Holds 101 labels, where index i holds i percent. It stays null until initData gets past its
     * early returns.
     */
    List<String> options;

    AbstractWheelTextAdapter adapter;

    private PopupWindow popupWindow;

    @Override
    public void initViews() {
        setContentView(R.layout.activity_set_low_battery_alert_level);
    }

    /**
     * Needs the bound views. It returns without building options when not connected or when no
     * container id is set, and showPopup then does nothing.
     */
    @Override
    public void initData() {
        setupStatusBar();
        applyStatusBarPadding(rl_container);
        setTitleFromLabel(tv_toolbar_title);

        if (!isConnected()) {
            return;
        }
        if (TextUtils.isEmpty(AppSettings.currentContainerId)) {
            showError(R.string.something_wrong);
            return;
        }

        // Empty default so an unmatched id still gives an object to read. Null metadata from a
        // matching container is caught at getInt.
        JSONObject container_metadata = new JSONObject();
        for (Container container : SystemManager.shared().getContainerManager().getContainers()) {
            if (AppSettings.currentContainerId.equals(container.getIdentifier())) {
                container_metadata = container.getMetadata();
                break;
            }
        }

        options = new ArrayList<String>();

        // Kept at 15 whenever reading "BTV" throws.
        int BTV = 15;
        try {
            BTV = container_metadata.getInt("BTV");
        } catch (Exception e) {
            e.printStackTrace();
        }

        tv_minimum_data.setText(getString(R.string.percent, BTV));

        // For example, options.get(15) is the label for 15, the same label the default produces,
        // so showPopup can find it.
        for (int v = 0; v <= 100; v++){
            options.add(getString(R.string.percent, v));
        }
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void onLoadingCancelled() {

    }

    @Override
    public void loadData() {

    }

    private void showPopup(View anchorView) {
        // This guard sits inside showPopup, so every caller is covered.
        if (options == null) {
            return;
        }
        if (popupWindow == null) {
            LayoutInflater layoutInflater
                    = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.layout_wheelview, null);
            popupWindow = new PopupWindow(
                    popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
            setupPopup(popupView);
        }
        // indexOf returns -1 when the displayed text is not one of the generated labels.
        int index = options.indexOf(tv_minimum_data.getText().toString());
        wheelView.setCurrentItem(index);
        popupWindow.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Requires popupWindow to be constructed already. Cancel only dismisses, Done goes through
     * confirmSelection, and the adapter reads options live.
     */
    private void setupPopup(View contentView) {
        popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        cancelView = (TextView)contentView.findViewById(R.id.tv_cancel);
        doneView = (TextView)contentView.findViewById(R.id.tv_done);
        wheelView = (WheelView)contentView.findViewById(R.id.ctm_wv_data);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });

        wheelView.setVisibleItems(7);
        adapter = new AbstractWheelTextAdapter(this){

            @Override
            public int getItemsCount() {
                return options.size();
            }

            @Override
            protected CharSequence getItemText(int index) {
                return options.get(index);
            }
        };
        wheelView.setViewAdapter(adapter);
    }

    private void confirmSelection() {
        // The wheel position indexes straight into options.
        String text = options.get(wheelView.getCurrentItem());
        popupWindow.dismiss();
        saveBatteryLevel(text);

    }

    @OnClick(R.id.iv_toolbar_back)
    protected void onBack(View v) {
        finishActivity();
    }

    @OnClick(R.id.rl_low_battery)
    protected void onLowBattery(View v) {
        showPopup(v);
    }

    /**
     * Finds the container again at save time. An unmatched id ends loading and shows the
     * write-failure message.
     */
    public void saveBatteryLevel(String value) {
        showLoading();

        Container container = null;
        for (Container c : SystemManager.shared().getContainerManager().getContainers()) {
            if (AppSettings.currentContainerId.equals(c.getIdentifier())) {
                container = c;
                break;
            }
        }
        if (null == container) {
            AppLog.error("save failed");
            hideLoading();
            showError(R.string.device_write_was_unsuccessful);
            return;
        }

        // drop the trailing percent sign before parsing
        final float thresholdValue = Float.parseFloat(value.substring(0, value.length() - 1));

        // Example: "40" plus the percent sign parses to 40.0f and is stored as 40. An object is
        // created when the container had no metadata.
        JSONObject metadata = container.getMetadata();
        if (metadata == null) {
            metadata = new JSONObject();
        }
        try {
            metadata.put("BTV", (int) thresholdValue);
            // The label changes only after put and setMetadata return without throwing. On an
            // exception the error message shows and the old label stays.
            container.setMetadata(metadata);
            tv_minimum_data.setText(value);
        } catch (Exception e) {
            AppLog.error(e.toString());
            showError(R.string.device_write_was_unsuccessful);
        }
        // Reached on both the success path and the exception path, so the loading state always
        // ends.
        hideLoading();

    }
}
