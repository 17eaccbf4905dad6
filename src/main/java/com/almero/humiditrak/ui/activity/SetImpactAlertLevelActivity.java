/*
 * Lets the user pick an impact alert threshold for the selected container from a bottom wheel
 * popup of labels for whole values 2 through 20. initData finds the container whose identifier
 * matches AppSettings.currentContainerId, shows its stored "GFV" value and builds the option list.
 * onMinimum opens the popup, and Done passes the chosen label to saveThreshold. saveThreshold
 * writes the value to the container's device and, only on success, stores it in the container
 * metadata and updates the label. The popup, wheel and adapter are created on first use and reused
 * after that.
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

import ralrovo.Callback;
import ralrovo.Container;
import ralrovo.SystemManager;

import butterknife.Bind;
import butterknife.OnClick;

import com.ralrovo.app.R;
import com.logging.core.AppLog;
import com.almero.humiditrak.app.AppSettings;
import com.almero.humiditrak.ui.base.BaseActivity;
import com.almero.humiditrak.utils.Common;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import org.json.JSONObject;

public class SetImpactAlertLevelActivity extends BaseActivity {
    @Bind(R.id.rl_container)
    protected LinearLayout rl_container;
    @Bind(R.id.tv_toolbar_title)
    protected TextView tv_toolbar_title;
    @Bind(R.id.tv_minimum)
    protected TextView tv_minimum;
    @Bind(R.id.tv_minimum_data)
    protected TextView tv_minimum_data;

    protected TextView cancelView;
    protected TextView doneView;
    protected WheelView wheelView;

    /**
     * One label per whole value from 2 to 20 in order, so index i holds value i + 2. It stays null
     * when initData returns early, and onMinimum relies on that to skip the popup.
     */
    List<String> options;

    AbstractWheelTextAdapter adapter;

    /**
     * Created by the first showPopup call and reused afterwards; cancelView, doneView, wheelView
     * and adapter are assigned only once it exists.
     */
    private PopupWindow popupWindow;

    @Override
    public void initViews() {
        setContentView(R.layout.activity_set_impact_alert_level);
    }

    /**
     * Reads the views bound by the ButterKnife binder, so binding must already have happened. It
     * returns before building options when not connected or when no container id is set.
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
        // Starts as an empty object so an unmatched id still leaves something to read. A matching
        // container's null metadata surfaces as an exception at getInt below.
        JSONObject metadata = new JSONObject();;
        for (Container container:SystemManager.shared().getContainerManager().getContainers()) {
            if (AppSettings.currentContainerId.equals(container.getIdentifier())) {
                metadata = container.getMetadata();
                break;
            }
        }

        options = new ArrayList<String>();

        // Any exception from getInt, whether from a missing key or null metadata, only prints and
        // leaves this default of 9.
        int GFV = 9;
        try {
            GFV = metadata.getInt("GFV");
        } catch (Exception e) {
            e.printStackTrace();
        }

        tv_minimum_data.setText(getString(R.string.gram, GFV));

        // Builds 19 labels; for example, options.get(3) is the label for 5.
        for (int v = 2; v <= 20; v++){
            options.add(getString(R.string.gram, v));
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
        if (popupWindow == null) {
            LayoutInflater layoutInflater
                    = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.layout_wheelview, null);
            popupWindow = new PopupWindow(
                    popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
            setupPopup(popupView);
        }
        // Preselects the wheel at the label currently displayed. indexOf returns -1 when that text
        // is not among the options, for example a stored value outside 2..20.
        int index = options.indexOf(tv_minimum_data.getText().toString());
        wheelView.setCurrentItem(index);
        popupWindow.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Configures a popupWindow that must already be constructed. Cancel only dismisses, and Done
     * goes through confirmSelection. The adapter reads options on every call rather than holding
     * its own copy.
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
        // The wheel index maps straight into options, so the saved text is always one of the
        // generated labels.
        String text = options.get(wheelView.getCurrentItem());
        String currentText = tv_minimum_data.getText().toString();
        // The popup closes before the save starts; the label changes later, and only if the device
        // write succeeds.
        popupWindow.dismiss();
        saveThreshold(text);

    }

    @OnClick(R.id.iv_toolbar_back)
    protected void onBack(View v) {
        finishActivity();
    }

    @OnClick(R.id.rl_minimum)
    protected void onMinimum(View v) {
        // Covers the early returns in initData, where options was never built.
        if (options == null) {
            return;
        }
        showPopup(v);
    }

    /**
     * Looks up the container again by AppSettings.currentContainerId at save time. If no container
     * matches, it ends the loading state and shows the write-failure message.
     */
    public void saveThreshold(final String value) {
        showLoading();

        Container container = null;
        for (Container c:SystemManager.shared().getContainerManager().getContainers()) {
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


        // drop the trailing unit character before parsing
        final float thresholdValue = Float.parseFloat(value.substring(0, value.length() - 1));
        // A final copy so the anonymous callback can reach the container.
        final Container savedContainer = container;
        // Example: a label of "12" plus one unit character parses to 12.0f. That value goes
        // through Common.roundToHundredths for the device write, and (int) turns it into 12 for
        // the metadata.
        container.getDevice().getWriteController().writeAccelerometerThreshold(Common.roundToHundredths(thresholdValue), new Callback() {
            @Override
            public void onSuccess() {
                AppLog.debug("save success");

                // Creates an object if the container had no metadata. A failing put is only
                // printed, and setMetadata still runs.
                JSONObject metadata = savedContainer.getMetadata();
                if (metadata == null) {
                    metadata = new JSONObject();
                }

                try {
                    metadata.put("GFV", (int)thresholdValue);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                savedContainer.setMetadata(metadata);

                // View updates go through runOnUiThread so they run on the UI thread whichever
                // thread delivers the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv_minimum_data.setText(value);
                        hideLoading();
                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable) {
                // On failure the label keeps its old text and the container metadata is left as it
                // was.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError(R.string.device_write_was_unsuccessful);
                        hideLoading();
                    }
                });
                AppLog.exception(throwable);
            }
        });
    }
}
