/*
 * Edits the humidity alert settings of the container whose identifier is
 * AppSettings.currentContainerId and writes each change into that container's JSON metadata.
 * initData reads LHMD, HHMD, HAVERAGINGWINDOW and HREMINDERTIME, falls back to defaults, and fills
 * the labels and option lists. Tapping a row stores a PopType and opens a wheel popup at the
 * bottom whose adapter and starting item follow that type. Done runs confirmSelection, which
 * validates, updates labels and fields, then calls saveValue. The visible label text also serves
 * as state, because later steps parse it or match it against the option lists and
 * intervalSecondsMap.
 */
package com.almero.humiditrak.ui.activity;

import android.app.ActionBar;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import ralrovo.Container;
import ralrovo.SystemManager;

import butterknife.Bind;
import butterknife.OnClick;

import com.ralrovo.app.R;
import com.almero.humiditrak.app.AppSettings;
import com.almero.humiditrak.ui.base.BaseActivity;
import com.almero.humiditrak.utils.Common;
import com.kyleduo.switchbutton.SwitchButton;
import com.logging.core.AppLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import org.json.JSONObject;

/**
 * The activity is its own OnCheckedChangeListener, so the averaging switch reports to
 * onCheckedChanged once initListeners registers it.
 */
public class SetHumidityAlertActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    @Bind(R.id.rl_container) protected LinearLayout rl_container;
    @Bind(R.id.tv_toolbar_title) protected TextView tv_toolbar_title;

    @Bind(R.id.tv_minimum_data) protected TextView tv_minimum_data;
    @Bind(R.id.tv_maximum_data) protected TextView tv_maximum_data;
    @Bind(R.id.ctm_sb_calculate_avg) protected SwitchButton ctm_sb_calculate_avg;
    @Bind(R.id.tv_calculate_humi_tip) protected TextView tv_calculate_humi_tip;
    @Bind(R.id.tv_average_interval_label) protected TextView tv_average_interval_label;
    @Bind(R.id.tv_average_interval_value) protected TextView tv_average_interval_value;
    @Bind(R.id.tv_notification_limit_label) protected TextView tv_notification_limit_label;
    @Bind(R.id.tv_notification_limit_value) protected TextView tv_notification_limit_value;
    @Bind(R.id.tv_notification_limit_tip) protected TextView tv_notificaton_limit_tip;

    /**
     * These popup widgets are reassigned from a freshly inflated layout on every showPopup call,
     * so they only ever refer to the popup that is currently open.
     */
    protected TextView cancelButton;
    protected TextView doneButton;
    protected WheelView wheelView;
    private PopupWindow popupWindow;

    /**
     * These hold the wheel item labels. humidityOptions stays null until initData gets past its
     * connection and container checks, and showPopup uses that null as its guard.
     */
    List<String> humidityOptions;
    List<String> limitOptions;
    List<String> intervalOptions;
    AbstractWheelTextAdapter wheelAdapter;
    /**
     * Records which bound the humidity wheel edits. The two humidity row handlers set it, and
     * confirmSelection and saveValue read it.
     */
    private boolean editingMinimum = true;
    /**
     * Must be set before each showPopup call, because setupPopup, showPopup and confirmSelection
     * all switch on it.
     */
    private PopType popType;
    /**
     * Maps each interval label to its length in seconds, stored as a decimal string and parsed
     * back with Integer.parseInt. The capacity of 8 matches the eight entries buildIntervalSeconds
     * adds.
     */
    ArrayMap<String, String> intervalSecondsMap = new ArrayMap<>(8);
    private String selectedValue = "";
    /**
     * Averaging window in seconds. A value of 0 means averaging is off and the switch is
     * unchecked.
     */
    int averagingWindow;
    /**
     * Reminder time in seconds. A value of 0 stands for the immediate label.
     */
    int reminderTime;

    enum PopType {
        POP_TYPE_HUMI,
        POP_TYPE_NOTIFICATION_INTERVAL,
        POP_TYPE_NOTIFICATION_LIMIT,
    }

    @Override
    public void initViews() {
        setContentView(R.layout.activity_set_humidity_alert);
    }

    @Override
    public void initData() {
        // When not connected, this returns before any field is set, so the option lists stay null.
        if (!isConnected()) return;

        // Without a current container id nothing can be read or saved, so setup stops after
        // showing the error.
        if (TextUtils.isEmpty(AppSettings.currentContainerId)) {
            showError(R.string.something_wrong);
            return;
        }
        setupStatusBar();
        applyStatusBarPadding(rl_container);
        setTitleFromLabel(tv_toolbar_title);

        // initialize
        humidityOptions = new ArrayList<>();
        limitOptions = new ArrayList<>();
        intervalOptions = new ArrayList<>();
        buildIntervalSeconds();
        buildIntervalOptions();

        // Starts empty so that, if no container matches, the getDouble and getInt calls below
        // throw and the defaults apply.
        JSONObject metadata = new JSONObject();
        for (Container container : SystemManager.shared().getContainerManager().getContainers()) {
            if (AppSettings.currentContainerId.equals(container.getIdentifier())) {
                metadata = container.getMetadata();
                break;
            }
        }
        float min, max;
        // If either bound is missing or not numeric, both fall back to their defaults together:
        // 0.4 and 0.6 as fractions, shown through Common.toPercent.
        try {
            min = (float) metadata.getDouble("LHMD");
            max = (float) metadata.getDouble("HHMD");
        } catch (Exception e) {
            e.printStackTrace();
            min = 0.4f;
            max = 0.6f;
        }
        tv_minimum_data.setText(getString(R.string.percent, Common.toPercent(min)));
        tv_maximum_data.setText(getString(R.string.percent, Common.toPercent(max)));
        // The wheel offers one label per integer from toPercent(0.0f) to toPercent(1.0f)
        // inclusive. These use the same percent format as the bound labels, so indexOf in
        // showPopup can find the current value.
        int minMax = Common.toPercent(0.0f);
        int maxMax = Common.toPercent(1.0f);

        for (int i = minMax; i <= maxMax; i++) {
            humidityOptions.add(getString(R.string.percent, i));
        }

        // If either key fails, both values reset to 3600 seconds, the one-hour entry in
        // buildIntervalSeconds.
        try {
            averagingWindow = metadata.getInt("HAVERAGINGWINDOW");
            reminderTime = metadata.getInt("HREMINDERTIME");

        } catch (Exception e) {
            e.printStackTrace();
            averagingWindow = 3600;
            reminderTime = 3600;
        }

        ctm_sb_calculate_avg.setThumbColor(ContextCompat.getColorStateList(this, R.color.switch_button_thumb));
        ctm_sb_calculate_avg.setBackColor(ContextCompat.getColorStateList(this, R.color.switch_button_back));
        tv_average_interval_value.setTextColor(ContextCompat.getColorStateList(this, R.color.text_colors_selector));
        tv_average_interval_label.setTextColor(ContextCompat.getColorStateList(this, R.color.text_colors_selector));
        // A window of 0 leaves the switch off and disables the interval label, and
        // onAverageOverLastClicked then ignores taps on that row.
        ctm_sb_calculate_avg.setCheckedImmediately(averagingWindow != 0);
        tv_average_interval_label.setEnabled(ctm_sb_calculate_avg.isChecked());
        tv_average_interval_value.setEnabled(ctm_sb_calculate_avg.isChecked());
        // With averaging off, the label still shows formatDuration(3600), so switching averaging
        // on later has an interval to look up. Those lookups match map keys and wheel labels only
        // when formatDuration produces the same strings as the notification labels.
        tv_average_interval_value.setText(Common.formatDuration(averagingWindow == 0? 3600: averagingWindow));

        // Must run after the interval label is set, because rebuildLimitOptions reads that text.
        rebuildLimitOptions();
        tv_notification_limit_value.setText(Common.formatDuration(reminderTime));
        refreshTips();

    }

    @Override
    public void initListeners() {
        ctm_sb_calculate_avg.setOnCheckedChangeListener(this);
    }

    @Override
    public void loadData() {

    }

    @Override
    public void afterInit() {

    }

    @OnClick (R.id.iv_toolbar_back)
    protected void onBack(View view) {
        finishActivity();
    }

    @OnClick (R.id.rl_minimum)
    protected void onMinHumidity(View view) {
        // Both the bound and the pop type are set before showPopup, which reads them to build the
        // wheel and pick its starting item.
        editingMinimum = true;
        popType = SetHumidityAlertActivity.PopType.POP_TYPE_HUMI;
        showPopup(view);
    }

    @OnClick (R.id.rl_maximum)
    protected void onMaxHumidity(View view) {
        editingMinimum = false;
        popType = SetHumidityAlertActivity.PopType.POP_TYPE_HUMI;
        showPopup(view);
    }

    @OnClick(R.id.rl_average_over_last)
    protected void onAverageOverLastClicked(View view) {
        // The interval row responds only while averaging is on, which is tracked through the
        // enabled state of the value label.
        if (!tv_average_interval_value.isEnabled()) return;
        popType = PopType.POP_TYPE_NOTIFICATION_INTERVAL;
        showPopup(view);
    }

    @OnClick(R.id.rl_notification_limit)
    protected void onNotificationLimitClicked(View view) {
        if (!tv_notification_limit_value.isEnabled()) return;
        popType = PopType.POP_TYPE_NOTIFICATION_LIMIT;
        showPopup(view);
    }

    /**
     * Builds the popup from scratch on each call. Any open popup is dismissed, a new layout is
     * inflated and wired by setupPopup, and the wheel then starts on the item whose text equals
     * the current label.
     */
    private void showPopup(View clickedView) {
        // humidityOptions is null when initData returned early, so in that case taps do nothing.
        if (humidityOptions == null) return;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.layout_wheelview, null);
        // The final true makes the window focusable, so it receives touches and the back key.
        popupWindow = new PopupWindow(layout, ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT, true);
        // setupPopup configures popupWindow itself, so the window must be assigned before this
        // call.
        setupPopup(layout);

        int defaultIndex;
        switch (popType) {
            case POP_TYPE_HUMI:
                if (editingMinimum) {
                    defaultIndex = humidityOptions.indexOf(tv_minimum_data.getText().toString());
                } else {
                    defaultIndex = humidityOptions.indexOf(tv_maximum_data.getText().toString());
                }
                wheelView.setCurrentItem(defaultIndex);
                break;
            case POP_TYPE_NOTIFICATION_INTERVAL:
                defaultIndex = intervalOptions.indexOf(tv_average_interval_value.getText().toString());
                wheelView.setCurrentItem(defaultIndex);
                break;
            case POP_TYPE_NOTIFICATION_LIMIT:
                defaultIndex = limitOptions.indexOf(tv_notification_limit_value.getText().toString());
                wheelView.setCurrentItem(defaultIndex);
                break;
        }
        // The tapped row only supplies the window to attach to. The gravity places the wheel at
        // the bottom centre of the screen.
        popupWindow.showAtLocation(clickedView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Sets how the window behaves, binds Cancel and Done, and gives the wheel an adapter chosen by
     * popType. Each adapter calls size and get on its list field whenever the wheel asks.
     */
    private void setupPopup(View layout) {

        popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable is set so that touches outside the window can dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        cancelButton = (TextView) layout.findViewById(R.id.tv_cancel);
        doneButton = (TextView) layout.findViewById(R.id.tv_done);
        wheelView = (WheelView) layout.findViewById(R.id.ctm_wv_data);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmSelection();
            }
        });
        // Seven wheel rows are visible at once.
        wheelView.setVisibleItems(7);
        switch (popType) {
            case POP_TYPE_HUMI:
                wheelAdapter = new AbstractWheelTextAdapter(this) {
                    @Override
                    public int getItemsCount() {
                        return humidityOptions.size();
                    }

                    @Override
                    protected CharSequence getItemText(int i) {
                        return humidityOptions.get(i);
                    }
                };
                break;
            case POP_TYPE_NOTIFICATION_INTERVAL:
                wheelAdapter = new AbstractWheelTextAdapter(this) {
                    @Override
                    public int getItemsCount() {
                        return intervalOptions.size();
                    }

                    @Override
                    protected CharSequence getItemText(int i) {
                        return intervalOptions.get(i);
                    }
                };
                break;
            case POP_TYPE_NOTIFICATION_LIMIT:
                wheelAdapter = new AbstractWheelTextAdapter(this) {
                    @Override
                    public int getItemsCount() {
                        return limitOptions.size();
                    }

                    @Override
                    protected CharSequence getItemText(int i) {
                        return limitOptions.get(i);
                    }
                };
                break;
        }
        wheelView.setViewAdapter(wheelAdapter);
    }

    /**
     * Applies the wheel's current item for the open popType. The humidity branch may return early
     * and leave the popup open. The other two branches always dismiss and save, and every path
     * that does not return ends in refreshTips.
     */
    private void confirmSelection() {
        int newValue;
        switch (popType) {
            case POP_TYPE_HUMI:
                String humiStr = humidityOptions.get(wheelView.getCurrentItem());
                // The last character of the label is dropped before parsing, so each percent label
                // must end in exactly one suffix character after the number.
                newValue = Integer.parseInt(humiStr.substring(0, humiStr.length() - 1));

                // Min cannot be greater than max (Max cannot be less than Min)
                if (editingMinimum) {
                    String maxStr = tv_maximum_data.getText().toString();
                    int oppositeValue = Integer.parseInt(maxStr.substring(0, maxStr.length() - 1));
                    // Equal values are rejected as well. For example, with the maximum at 60,
                    // choosing 60 for the minimum fails and the popup stays open.
                    if (newValue >= oppositeValue) {
                        showError(R.string.the_minimum_cannot_be_greater);
                        return;
                    }
                } else {
                    String minStr = tv_minimum_data.getText().toString();
                    int oppositeValue = Integer.parseInt(minStr.substring(0, minStr.length() - 1));
                    if (newValue <= oppositeValue) {
                        showError(R.string.maximum_value_cannot_be_less);
                        return;
                    }
                }
                popupWindow.dismiss();
                // saveValue also rewrites the label of the edited bound, so the label changes only
                // after the check above passes.
                saveValue(newValue);
                break;
            case POP_TYPE_NOTIFICATION_INTERVAL:
                selectedValue = intervalOptions.get(wheelView.getCurrentItem());
                tv_average_interval_value.setText(selectedValue);
                // The picked label is always a key of intervalSecondsMap, because intervalOptions
                // and the map use the same strings. For example, the three-hours label gives
                // 10800.
                averagingWindow = Integer.parseInt(intervalSecondsMap.get(selectedValue));
                // Both fields are recomputed because saveValue writes them as a pair. The
                // immediate label maps to 0 directly instead of going through the map.
                reminderTime = tv_notification_limit_value.getText().toString().equals(getString(R.string.notification_immediate))? 0:
                        Integer.parseInt(intervalSecondsMap.get(tv_notification_limit_value.getText().toString()));
                String tipInterval = selectedValue;
                if (selectedValue.equals(getString(R.string.notification_one_week))) tipInterval = "week";
                tv_calculate_humi_tip.setText(String.format(Locale.getDefault(), getString(R.string.calculate_humi_on_tip), tipInterval));
                // The limit list depends on the interval, so it is rebuilt after the interval
                // label changes.
                rebuildLimitOptions();

                popupWindow.dismiss();
                // Passing MAX_VALUE tells saveValue to store the window and reminder pair instead
                // of a humidity bound.
                saveValue(Integer.MAX_VALUE);
                break;
            case POP_TYPE_NOTIFICATION_LIMIT:
                selectedValue = limitOptions.get(wheelView.getCurrentItem());
                tv_notification_limit_value.setText(selectedValue);
                reminderTime = selectedValue.equals(getString(R.string.notification_immediate))? 0: Integer.parseInt(intervalSecondsMap.get(selectedValue));
                // With the switch off, the window saved is 0 whatever the interval label shows.
                averagingWindow = ctm_sb_calculate_avg.isChecked()? Integer.parseInt(intervalSecondsMap.get(tv_average_interval_value.getText().toString())): 0;
                String tipValue = selectedValue;
                if (selectedValue.equals(getString(R.string.notification_one_week))) tipValue = "week";
                String notificationLimitTip = selectedValue.equals(getString(R.string.notification_immediate))?
                        getString(R.string.temp_notification_limit_immediate_tip) : String.format(Locale.getDefault(), getString(R.string.notification_limit_set_tip), tipValue);
                tv_notificaton_limit_tip.setText(notificationLimitTip);
                popupWindow.dismiss();
                saveValue(Integer.MAX_VALUE);
                break;
        }

        // Sets both tip labels from averagingWindow and reminderTime, so the final tip text
        // follows the stored numbers.
        refreshTips();
    }



    /**
     * Writes to the current container's metadata, using Integer.MAX_VALUE as a marker. Any other
     * value is a new humidity bound for the side that editingMinimum names, saved together with
     * the other side parsed from its label. MAX_VALUE stores averagingWindow and reminderTime
     * instead.
     */
    public void saveValue(int newValue) {
        showLoading();
        Container currentContainer = null;
        for (Container container: SystemManager.shared().getContainerManager().getContainers()) {
            if (AppSettings.currentContainerId.equals(container.getIdentifier())) {
                currentContainer = container;
                break;
            }
        }
        // If no container matches, loading is hidden, an error is shown, and nothing is stored.
        if (currentContainer == null) {
            AppLog.log("save failed");
            hideLoading();
            showError(R.string.save_settings_unsuccessful);
            return;
        }
        JSONObject metadata = currentContainer.getMetadata();
        // Null metadata is replaced by an empty object so that put has something to write into.
        if (metadata == null) metadata = new JSONObject();
        if (newValue != Integer.MAX_VALUE) {   // put max humi and min humi
            float min, max;
            // Both bounds are written every time, with the unchanged one read back from its label.
            // For example, editing the minimum to 35 while the maximum label reads 60 stores
            // fromPercent(60) as HHMD and fromPercent(35) as LHMD.
            if (editingMinimum) {
                min = newValue;
                String maxStr = tv_maximum_data.getText().toString();
                max = Float.parseFloat(maxStr.substring(0, maxStr.length() - 1));
            } else {
                max = newValue;
                String minStr = tv_minimum_data.getText().toString();
                min = Float.parseFloat(minStr.substring(0, minStr.length() - 1));
            }

            try {
                metadata.put("HHMD", Common.fromPercent(max));
                metadata.put("LHMD", Common.fromPercent(min));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The label changes after the metadata update, so any later parse of it sees the new
            // bound.
            if (editingMinimum) {
                tv_minimum_data.setText(getString(R.string.percent, newValue));
            } else {
                tv_maximum_data.setText(getString(R.string.percent, newValue));
            }
        } else {    // put notification limit and averaging window
            try {
                metadata.put("HAVERAGINGWINDOW", averagingWindow);
                metadata.put("HREMINDERTIME", reminderTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Hands the updated object back to the container, in both the humidity and the interval
        // cases.
        currentContainer.setMetadata(metadata);

        hideLoading();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        try {
            // The limit list is rebuilt first because it depends on the switch state.
            rebuildLimitOptions();
            if (checked) {
                tv_average_interval_label.setEnabled(true);
                tv_average_interval_value.setEnabled(true);
                tv_calculate_humi_tip.setText(R.string.calculate_humi_on_tip);
                averagingWindow = Integer.parseInt(intervalSecondsMap.get(tv_average_interval_value.getText().toString()));
            } else {
                tv_average_interval_label.setEnabled(false);
                tv_average_interval_value.setEnabled(false);
                tv_calculate_humi_tip.setText(R.string.calculate_humi_off_tip);
                averagingWindow = 0;
            }
            saveValue(Integer.MAX_VALUE);   // MAX_VALUE saves the interval settings
            refreshTips();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Lists limit labels from immediate upward. While averaging is on, the list stops after the
     * label equal to the averaging interval. For example, with the switch on and the six-hours
     * interval, the list is immediate, one hour, three hours and six hours; with the switch off it
     * holds all nine. An empty interval label leaves the list empty.
     */
    private void rebuildLimitOptions() {
        limitOptions.clear();
        String interval = tv_average_interval_value.getText().toString();
        if (interval.isEmpty() || interval.equals("")) return;

        limitOptions.add(getString(R.string.notification_immediate));
        if (!(ctm_sb_calculate_avg.isChecked() && interval.equals(getString(R.string.notification_immediate)))) {
            limitOptions.add(getString(R.string.notification_one_hour));
            if (!(ctm_sb_calculate_avg.isChecked() && interval.equals(getString(R.string.notification_one_hour)))) {
                limitOptions.add(getString(R.string.notification_three_hours));
                if (!(ctm_sb_calculate_avg.isChecked() && interval.equals(getString(R.string.notification_three_hours)))) {
                    limitOptions.add(getString(R.string.notification_six_hours));
                    if (!(ctm_sb_calculate_avg.isChecked() && interval.equals(getString(R.string.notification_six_hours)))) {
                        limitOptions.add(getString(R.string.notification_twelve_hours));
                        if (!(ctm_sb_calculate_avg.isChecked() && interval.equals(getString(R.string.notification_twelve_hours)))) {
                            limitOptions.add(getString(R.string.notification_one_day));
                            if (!(ctm_sb_calculate_avg.isChecked() && interval.equals(getString(R.string.notification_one_day)))) {
                                limitOptions.add(getString(R.string.notification_two_days));
                                if (!(ctm_sb_calculate_avg.isChecked() && interval.equals(getString(R.string.notification_two_days)))) {
                                    limitOptions.add(getString(R.string.notification_three_days));
                                    if (!(ctm_sb_calculate_avg.isChecked() && interval.equals(getString(R.string.notification_three_days)))) {
                                        limitOptions.add(getString(R.string.notification_one_week));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Eight averaging choices, from one hour to one week. These strings must match the keys of
     * intervalSecondsMap.
     */
    private void buildIntervalOptions() {
        intervalOptions.clear();
        intervalOptions.add(getString(R.string.notification_one_hour));
        intervalOptions.add(getString(R.string.notification_three_hours));
        intervalOptions.add(getString(R.string.notification_six_hours));
        intervalOptions.add(getString(R.string.notification_twelve_hours));
        intervalOptions.add(getString(R.string.notification_one_day));
        intervalOptions.add(getString(R.string.notification_two_days));
        intervalOptions.add(getString(R.string.notification_three_days));
        intervalOptions.add(getString(R.string.notification_one_week));
    }

    /**
     * Seconds per label: 3600, 10800, 21600, 43200, 86400, 172800, 259200 and 604800 (7 × 86400).
     */
    private void buildIntervalSeconds() {
        intervalSecondsMap.clear();
        intervalSecondsMap.put(getString(R.string.notification_one_hour),     Integer.toString(1 * 60 * 60));
        intervalSecondsMap.put(getString(R.string.notification_three_hours), Integer.toString(3 * 60 * 60));
        intervalSecondsMap.put(getString(R.string.notification_six_hours),     Integer.toString(6 * 60 * 60));
        intervalSecondsMap.put(getString(R.string.notification_twelve_hours), Integer.toString(12 * 60 * 60));
        intervalSecondsMap.put(getString(R.string.notification_one_day),       Integer.toString(24 * 60 * 60));
        intervalSecondsMap.put(getString(R.string.notification_two_days),     Integer.toString(48 * 60 * 60));
        intervalSecondsMap.put(getString(R.string.notification_three_days),  Integer.toString(72 * 60 * 60));
        intervalSecondsMap.put(getString(R.string.notification_one_week),      Integer.toString(7 * 24 * 60 * 60));
    }

    /**
     * Tip text comes from the stored numbers, not from the labels. When the switch is on, the tip
     * shows the window through formatDuration. A reminderTime of 0 selects the immediate tip.
     */
    private void refreshTips() {
        tv_calculate_humi_tip.setText(ctm_sb_calculate_avg.isChecked()? String.format(Locale.getDefault(), getString(R.string.calculate_humi_on_tip), Common.formatDuration(averagingWindow)):
                getString(R.string.calculate_humi_off_tip));
        tv_notificaton_limit_tip.setText(reminderTime == 0? getString(R.string.humi_notification_limit_immediate_tip) :
        String.format(Locale.getDefault(), getString(R.string.notification_limit_set_tip), Common.formatDuration(reminderTime)));
    }
}
