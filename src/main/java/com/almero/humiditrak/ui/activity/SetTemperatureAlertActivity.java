/*
 * Lets the user choose low and high temperature alert limits, whether readings are averaged over a
 * window, and the least time between repeated alerts, for one container held by SystemManager's
 * container manager. initData reads HTEMP, LTEMP, TAVERAGINGWINDOW and TREMINDERTIME from that
 * container's metadata, converts to Fahrenheit for display when needed, and fills the option
 * lists. Row clicks set popupType, then showPopup builds a wheel picker over the matching list.
 * Done calls applyPopupSelection, which checks the choice and calls saveValue to write the
 * metadata back. Between these steps, reminderSeconds, averageWindowSeconds, minimumSelected and
 * the displayed label texts carry the state.
 */
package com.almero.humiditrak.ui.activity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import ralrovo.Container;
import ralrovo.SystemManager;

import butterknife.Bind;
import butterknife.OnClick;

import com.logging.core.AppLog;
import com.ralrovo.app.R;
import com.almero.humiditrak.app.AppSettings;
import com.almero.humiditrak.ui.base.BaseActivity;
import com.almero.humiditrak.utils.Common;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import org.json.JSONObject;

/**
 * Screen for the temperature alert range, the optional averaging window and the minimum gap
 * between repeated notifications, all stored in the metadata of the container whose identifier
 * equals AppSettings.currentContainerId.
 */
public class SetTemperatureAlertActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Decides which option list setupPopup gives the wheel, which row's text showPopup preselects,
     * and which branch applyPopupSelection runs on Done.
     */
    enum PopupType {
        POP_TYPE_TEMP,
        POP_TYPE_NOTIFICATION_INTERVAL,
        POP_TYPE_NOTIFICATION_LIMIT
    }

    /**
     * Only one picker is open at a time: showPopup dismisses and drops any earlier window before
     * it builds a new one.
     */
    private PopupWindow popupWindow;
    private PopupType popupType;
    /**
     * Says which bound a temperature pick replaces. Both applyPopupSelection and saveValue read
     * it, so it must be set before showPopup and stay unchanged until Done.
     */
    private boolean minimumSelected = true;

    @Bind(R.id.rl_container)                protected LinearLayout rl_container;
    @Bind(R.id.tv_toolbar_title)            protected TextView            tv_toolbar_title;
    @Bind(R.id.tv_minimum_data)        protected TextView            tv_minimum_data;
    @Bind(R.id.tv_maximum_data)        protected TextView            tv_maximum_data;
    @Bind(R.id.ctm_sb_calculate_avg)        protected SwitchButton        ctm_sb_calculate_avg;
    @Bind(R.id.tv_average_interval_value)   protected TextView            tv_average_interval_value;
    @Bind(R.id.tv_notification_limit_value) protected TextView            tv_notification_limit_value;
    @Bind(R.id.tv_calculate_temp_tip)       protected TextView            tv_calculate_temp_tip;
    @Bind(R.id.tv_notification_limit_tip) protected TextView tv_notificaton_limit_tip;
    @Bind(R.id.tv_average_interval_label) protected TextView tv_average_interval_label;
    @Bind(R.id.tv_notification_limit_label) protected TextView tv_notification_limit_label;

    protected TextView cancelView;
    protected TextView doneView;
    protected WheelView wheelView;

    /**
     * Labels such as -40℃: a number followed by one unit character. Picks are turned back into
     * numbers by cutting off that last character.
     */
    List<String> temperatureOptions;
    List<String> intervalOptions;
    List<String> limitOptions;

    /**
     * Least gap between repeated notifications, in seconds. 0 stands for the immediate option,
     * which has no entry in secondsByLabel.
     */
    int reminderSeconds;
    /**
     * saveValue writes this field as it stands, so it must be brought up to date before each save
     * of the interval settings.
     */
    int averageWindowSeconds;
    /**
     * Maps each localized duration label to its length in seconds as a string, for example the
     * one-hour label to "3600". Lookups use the exact displayed text, so a label missing from the
     * map gives null and Integer.parseInt then throws.
     */
    ArrayMap<String, String> secondsByLabel = new ArrayMap<>(8);

    /**
     * Replaced for every popup, so the wheel reads the list that popupType selects.
     */
    AbstractWheelTextAdapter wheelAdapter;

    @Override
    public void onLoadingCancelled() {

    }

    @Override
    public void initViews() {
        setContentView(R.layout.activity_set_temperature_alert);
    }

    @Override
    public void initData() {
        // Returning early here leaves the option lists null, so the pickers do not open.
        if (!isConnected()) {
            return;
        }
        // An empty identifier cannot match any container, so an error is shown instead of loading
        // defaults.
        if (TextUtils.isEmpty(AppSettings.currentContainerId)) {
            showError(R.string.something_wrong);
            return;
        }
        setupStatusBar();
        applyStatusBarPadding(rl_container);
        setTitleFromLabel(tv_toolbar_title);
        temperatureOptions = new ArrayList<>();
        limitOptions = new ArrayList<>();
        intervalOptions = new ArrayList<>();

        // The map and the interval list depend only on string resources, so they are built once
        // here and reused by every later pick.
        fillSecondsMap();
        fillIntervalOptions();
        // Starts as an empty object so that, if no container matches, the reads below throw and
        // fall back to the defaults.
        JSONObject metadata = new JSONObject();
        for (Container item: SystemManager.shared().getContainerManager().getContainers()) {
            if (AppSettings.currentContainerId.equals(item.getIdentifier())) {
                metadata = item.getMetadata();
                break;
            }
        }

        float min, max;
        // Limits are kept in Celsius. A missing key or missing metadata sends both limits to the
        // defaults 4.44 and 29.69 together.
        try {
            min = (float) metadata.getDouble("LTEMP");
            max = (float) metadata.getDouble("HTEMP");
        } catch (Exception ex) {
            ex.printStackTrace();
            min = 4.44f;
            max = 29.69f;
        }
        long temperatureMinimum;
        long temperatureMaximum;
        String minimumString;
        String maximumString;
        long maximumOption;
        // Displayed limits are whole degrees; in Celsius a stored 29.69 shows as 30℃, in the same
        // form as the temperatureOptions entries built below.
        if (AppSettings.useCelsius) {
            temperatureMinimum = Math.round(min);
            temperatureMaximum  = Math.round(max);
            minimumString = "℃";
            maximumString = "℃";
            maximumOption = 60;
        } else {
            temperatureMinimum = Math.round(Common.celsiusToFahrenheit(min));
            temperatureMaximum = Math.round(Common.celsiusToFahrenheit(max));
            minimumString = "℉";
            maximumString = "℉";
            // Top of the wheel range: -40 to 60 gives 101 Celsius options, and -40 to 140 gives
            // 181 Fahrenheit ones.
            maximumOption = 140;
        }
        minimumString = temperatureMinimum + minimumString;
        tv_minimum_data.setText(minimumString);
        maximumString = temperatureMaximum + maximumString;
        tv_maximum_data.setText(maximumString);
        for (long i = -40; i <= maximumOption; i++) {
            if (AppSettings.useCelsius) {
                temperatureOptions.add(i + "℃");
            } else {
                temperatureOptions.add(i + "℉");
            }
        }

        try {
            // A window of 0 means averaging is off. Both values are in seconds and, if either read
            // fails, default together to what NotificationHelper uses: averaging off, one hour.
            averageWindowSeconds = metadata.getInt("TAVERAGINGWINDOW");
            reminderSeconds = metadata.getInt("TREMINDERTIME");
        } catch (Exception ex) {
            ex.printStackTrace();
            averageWindowSeconds = 0;
            reminderSeconds = 3600;
        }

        ctm_sb_calculate_avg.setThumbColor(ContextCompat.getColorStateList(this, R.color.switch_button_thumb));
        ctm_sb_calculate_avg.setBackColor(ContextCompat.getColorStateList(this, R.color.switch_button_back));
        tv_average_interval_value.setTextColor(ContextCompat.getColorStateList(this, R.color.text_colors_selector));
        tv_average_interval_label.setTextColor(ContextCompat.getColorStateList(this, R.color.text_colors_selector));
        // The switch is on exactly when a non-zero window was stored, and the interval row's texts
        // are enabled to match.
        ctm_sb_calculate_avg.setCheckedImmediately(averageWindowSeconds != 0);
        tv_average_interval_label.setEnabled(ctm_sb_calculate_avg.isChecked());
        tv_average_interval_value.setEnabled(ctm_sb_calculate_avg.isChecked());
        // With averaging off, the row still shows one hour, so that onCheckedChanged has a label
        // to read seconds from when the switch is turned on.
        tv_average_interval_value.setText(Common.formatDuration(averageWindowSeconds == 0 ? 3600 : averageWindowSeconds));
        // Runs after the switch state and the interval text are set, because updateLimitOptions
        // reads both.
        updateLimitOptions();
        tv_notification_limit_value.setText(Common.formatDuration(reminderSeconds));
        // The tips are built from the loaded seconds rather than from the labels.
        refreshTipTexts();
    }

    @Override
    public void initListeners() {
        // Toggles are saved at once by onCheckedChanged, with no Done step.
        ctm_sb_calculate_avg.setOnCheckedChangeListener(this);
    }

    @Override
    public void loadData() {

    }

    @OnClick(R.id.iv_toolbar_back)
    protected void onBack(View view) {
        finishActivity();
    }

    @OnClick(R.id.rl_minimum)
    protected void onMinimum(View view) {
        // Set before showPopup, which uses it to preselect the current minimum's label.
        minimumSelected = true;
        popupType = PopupType.POP_TYPE_TEMP;
        showPopup(view);
    }

    @OnClick(R.id.rl_maximum)
    protected void onMaximum(View view) {
        minimumSelected = false;
        popupType = PopupType.POP_TYPE_TEMP;
        showPopup(view);
    }

    @OnClick(R.id.rl_average_over_last)
    protected void onAverageOverLastClicked(View view) {
        // The row's listener fires even when averaging is off, so the enabled state of its value
        // text decides whether the picker opens.
        if (tv_average_interval_value.isEnabled()) {
            popupType = PopupType.POP_TYPE_NOTIFICATION_INTERVAL;
            showPopup(view);
        }
    }

    @OnClick(R.id.rl_notification_limit)
    protected void onNotificationLimitClicked(View view) {
        if (tv_notification_limit_value.isEnabled()) {
            popupType = PopupType.POP_TYPE_NOTIFICATION_LIMIT;
            showPopup(view);
        }
    }

    /**
     * Show popup window
     */
    private void showPopup(View view) {
        if (temperatureOptions == null) return;
        if (popupWindow != null) {
            // Dismissed before the field is replaced, so an earlier picker cannot stay on screen
            // without a reference.
            popupWindow.dismiss();
            popupWindow = null;
        }

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mPopupWindow = layoutInflater.inflate(R.layout.layout_wheelview, null);
        // The final true makes the window focusable, so it takes touches and the back key.
        popupWindow = new PopupWindow(mPopupWindow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Must run before the switch below, since it assigns wheelView and its adapter, which
        // setCurrentItem works on.
        setupPopup(mPopupWindow);

        switch (popupType) {
            case POP_TYPE_TEMP:
                int selectedIndex;
                if (minimumSelected) {
                    // Preselection matches the row's displayed text exactly against the options,
                    // so each label must be in the same form as the list entries.
                    selectedIndex = temperatureOptions.indexOf(tv_minimum_data.getText().toString());
                } else {
                    selectedIndex = temperatureOptions.indexOf(tv_maximum_data.getText().toString());
                }
                wheelView.setCurrentItem(selectedIndex);
                break;
            case POP_TYPE_NOTIFICATION_INTERVAL:
                selectedIndex = intervalOptions.indexOf(tv_average_interval_value.getText().toString());
                wheelView.setCurrentItem(selectedIndex);
                break;
            case POP_TYPE_NOTIFICATION_LIMIT:
                selectedIndex = limitOptions.indexOf(tv_notification_limit_value.getText().toString());
                wheelView.setCurrentItem(selectedIndex);
                break;

        }

        // The clicked view only supplies the window token; the gravity places the full-width
        // picker along the bottom edge.
        popupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Set up the popup window and its wheel adapter
     */
    private void setupPopup(View view) {
        // The input-method animation slides the picker in from below, as the soft keyboard does.
        popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A non-null background, together with outside touches being enabled, lets a tap outside
        // the picker dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        cancelView = (TextView) view.findViewById(R.id.tv_cancel);
        doneView = (TextView) view.findViewById(R.id.tv_done);
        wheelView = (WheelView) view.findViewById(R.id.ctm_wv_data);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        // Done does not always close the picker: applyPopupSelection leaves it open when a
        // temperature bound is rejected.
        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyPopupSelection();
            }
        });
        wheelView.setVisibleItems(7);
        switch (popupType) {
            case POP_TYPE_TEMP:
                // Each adapter reads its list through the field rather than from a copy.
                wheelAdapter = new AbstractWheelTextAdapter(this) {
                    @Override
                    protected CharSequence getItemText(int position) {
                        return temperatureOptions.get(position);
                    }

                    @Override
                    public int getItemsCount() {
                        return temperatureOptions.size();
                    }
                };
                break;
            case POP_TYPE_NOTIFICATION_INTERVAL:
                wheelAdapter = new AbstractWheelTextAdapter(this) {
                    @Override
                    protected CharSequence getItemText(int position) {
                        return intervalOptions.get(position);
                    }

                    @Override
                    public int getItemsCount() {
                        return intervalOptions.size();
                    }
                };
                break;
            case POP_TYPE_NOTIFICATION_LIMIT:
                wheelAdapter = new AbstractWheelTextAdapter(this) {
                    @Override
                    protected CharSequence getItemText(int position) {
                        return limitOptions.get(position);
                    }

                    @Override
                    public int getItemsCount() {
                        return limitOptions.size();
                    }
                };
                break;
        }
        wheelView.setViewAdapter(wheelAdapter);
    }

    /**
     * Apply the value chosen in the current popup
     */
    private void applyPopupSelection() {
        switch (popupType) {
            case POP_TYPE_TEMP: {
                // Strips the unit character, so -5℃ becomes -5. The other bound's label is parsed
                // the same way.
                String selectedString = temperatureOptions.get(wheelView.getCurrentItem());
                int tempValue = Integer.parseInt(selectedString.substring(0, selectedString.length() - 1));

                if (minimumSelected) {
                    int maximumNumber;
                    selectedString = tv_maximum_data.getText().toString();
                    maximumNumber = Integer.parseInt(selectedString.substring(0, selectedString.length() - 1));
                    // With a maximum of 30℃, any minimum of 30 or more is rejected, and the picker
                    // stays open so another value can be chosen.
                    if (tempValue >= maximumNumber) {
                        showError(R.string.the_minimum_cannot_be_greater);
                        return;
                    }
                } else {
                    int minimumNumber;
                    selectedString = tv_minimum_data.getText().toString();
                    minimumNumber = Integer.parseInt(selectedString.substring(0, selectedString.length() - 1));
                    // Equal bounds are rejected in both directions, so a saved pair differs by at
                    // least one degree.
                    if (tempValue <= minimumNumber) {
                        showError(R.string.maximum_value_cannot_be_less);
                        return;
                    }
                }
                // Dismissed before saveValue, which also rewrites the chosen row's label.
                popupWindow.dismiss();
                saveValue(tempValue);
                break;
            }
            case POP_TYPE_NOTIFICATION_INTERVAL: {
                // The chosen label is shown first, then turned into seconds. The current limit
                // label is read back too, because saveValue writes both values together.
                String selectedOption = intervalOptions.get(wheelView.getCurrentItem());
                tv_average_interval_value.setText(selectedOption);
                averageWindowSeconds = Integer.parseInt(secondsByLabel.get(selectedOption));
                reminderSeconds = tv_notification_limit_value.getText().toString().equals(getString(R.string.notification_immediate)) ? 0 : Integer.parseInt(secondsByLabel.get(tv_notification_limit_value.getText().toString()));
                String intervalText = selectedOption;
                if (selectedOption.equals(getString(R.string.notification_one_week))) {
                    intervalText = "week";
                }
                tv_calculate_temp_tip.setText(String.format(Locale.getDefault(), getString(R.string.calculate_humi_on_tip), intervalText));
                // Rebuilt because, while averaging is on, the longest allowed limit follows the
                // averaging window.
                updateLimitOptions();
                popupWindow.dismiss();
                // Integer.MAX_VALUE tells saveValue to write the two interval values instead of
                // the temperature limits.
                saveValue(Integer.MAX_VALUE);
                break;
            }
            case POP_TYPE_NOTIFICATION_LIMIT: {
                String selection = limitOptions.get(wheelView.getCurrentItem());
                tv_notification_limit_value.setText(selection);
                // Immediate maps to 0 seconds. The window is read again from its label only while
                // the switch is on, and is 0 otherwise.
                reminderSeconds = selection.equals(getString(R.string.notification_immediate)) ? 0 : Integer.parseInt(secondsByLabel.get(selection));
                averageWindowSeconds = ctm_sb_calculate_avg.isChecked() ? Integer.parseInt(secondsByLabel.get(tv_average_interval_value.getText().toString())) : 0;
                String limitText = selection;
                if (selection.equals(getString(R.string.notification_one_week))) {
                    limitText = "week";
                }
                String tip;
                if (limitText.equals(getString(R.string.notification_immediate))) {
                    tip = getString(R.string.temp_notification_limit_immediate_tip);
                } else {
                    tip = String.format(Locale.getDefault(), getString(R.string.notification_limit_set_tip), limitText);
                }
                tv_notificaton_limit_tip.setText(tip);
                popupWindow.dismiss();
                saveValue(Integer.MAX_VALUE);
                break;
            }
        }
        // Reached only when a choice was applied, because rejected bounds return above; it
        // rebuilds both tips from the seconds fields.
        refreshTipTexts();
    }

    /**
     * Save the temperature limits, or the interval settings when tempValue is Integer.MAX_VALUE,
     * to the container metadata
     */
    public void saveValue(int tempValue) {
        // The container is looked up again by identifier instead of being kept from initData, so
        // the save acts on what the manager holds now.
        showLoading();
        Container item = null;
        for (Container obj: SystemManager.shared().getContainerManager().getContainers()) {
            if (AppSettings.currentContainerId.equals(obj.getIdentifier())) {
                item = obj;
                break;
            }
        }
        if (item == null) {
            AppLog.log("save failed");
            hideLoading();
            showError(R.string.save_settings_unsuccessful);
        } else {
            JSONObject metadata = item.getMetadata();
            // A container with no metadata gets a new object, so the keys written below become all
            // of its metadata.
            if (metadata == null) {
                metadata = new JSONObject();
            }
            // The sentinel can be told apart because no temperature option comes near
            // Integer.MAX_VALUE; the bound that was not picked is read back from its displayed
            // label.
            if (tempValue != Integer.MAX_VALUE) {
                String selectedString;
                float maximum;
                float minimum;

                if (minimumSelected) {
                    selectedString = tv_maximum_data.getText().toString();
                    maximum = Float.parseFloat(selectedString.substring(0, selectedString.length() - 1));
                    minimum = tempValue;

                } else {
                    maximum = tempValue;
                    selectedString = tv_minimum_data.getText().toString();
                    minimum = Float.parseFloat(selectedString.substring(0, selectedString.length() - 1));
                }
                // Stored limits are Celsius, so a Fahrenheit pick is converted before the put,
                // while the label keeps the whole Fahrenheit number.
                if (!AppSettings.useCelsius) {
                    maximum = Common.fahrenheitToCelsius(maximum);
                    minimum = Common.fahrenheitToCelsius(minimum);
                }
                // HTEMP and LTEMP are written together, so the unpicked bound is rewritten from
                // its rounded label. In Celsius, a stored maximum of 29.69 becomes 30 once the
                // minimum is changed.
                try {
                    metadata.put("HTEMP", maximum);
                    metadata.put("LTEMP", minimum);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String string = "℃";
                if (!AppSettings.useCelsius) {
                    string = "℉";
                }
                if (minimumSelected) {
                    tv_minimum_data.setText(tempValue + string);
                } else {
                    tv_maximum_data.setText(tempValue + string);
                }
            } else {
                try {
                    metadata.put("TAVERAGINGWINDOW", averageWindowSeconds);
                    metadata.put("TREMINDERTIME", reminderSeconds);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Hands the edited object back to the container; hideLoading follows straight after,
            // without waiting for any result.
            item.setMetadata(metadata);
            hideLoading();
        }
    }

    /**
     * Listener for switch buttons
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Runs on every user toggle. The catch covers a label missing from secondsByLabel, whose
        // null value makes Integer.parseInt throw.
        try {
            // The limit list depends only on isChecked and the interval label, so it can be
            // rebuilt before the fields change.
            updateLimitOptions();
            if (isChecked) {
                tv_average_interval_label.setEnabled(true);
                tv_average_interval_value.setEnabled(true);
                tv_calculate_temp_tip.setText(R.string.calculate_temp_on_tip);
                // Turning averaging on takes the window back from the displayed label, which
                // initData set to one hour when none was stored.
                averageWindowSeconds =  Integer.parseInt(secondsByLabel.get(tv_average_interval_value.getText().toString()));
            } else {
                tv_average_interval_label.setEnabled(false);
                tv_average_interval_value.setEnabled(false);
                tv_calculate_temp_tip.setText(R.string.calculate_temp_off_tip);
                averageWindowSeconds = 0;
            }
            // Saves both interval values right away, with the limit unchanged.
            saveValue(Integer.MAX_VALUE);
            refreshTipTexts();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lists limit choices from immediate upward, in increasing length. While averaging is on, the
     * list stops at the label that equals the averaging window, so a six-hour window gives
     * immediate, one hour, three hours and six hours. With averaging off, or a label matching none
     * of them, all nine are listed.
     */
    private void updateLimitOptions() {
        limitOptions.clear();
        String value = tv_average_interval_value.getText().toString();
        // An empty interval label leaves the list empty, so the limit picker has nothing to show.
        if (value.isEmpty() || value.equals("")) {
            return;
        }
        limitOptions.add(getString(R.string.notification_immediate));
        if (!ctm_sb_calculate_avg.isChecked() || !value.equals(getString(R.string.notification_immediate))) {
            limitOptions.add(getString(R.string.notification_one_hour));
            if (!ctm_sb_calculate_avg.isChecked() || !value.equals(getString(R.string.notification_one_hour))) {
                limitOptions.add(getString(R.string.notification_three_hours));
                if (!ctm_sb_calculate_avg.isChecked() || !value.equals(getString(R.string.notification_three_hours))) {
                    limitOptions.add(getString(R.string.notification_six_hours));
                    if (!ctm_sb_calculate_avg.isChecked() || !value.equals(getString(R.string.notification_six_hours))) {
                        limitOptions.add(getString(R.string.notification_twelve_hours));
                        if (!ctm_sb_calculate_avg.isChecked() || !value.equals(getString(R.string.notification_twelve_hours))) {
                            limitOptions.add(getString(R.string.notification_one_day));
                            if (!ctm_sb_calculate_avg.isChecked() || !value.equals(getString(R.string.notification_one_day))) {
                                limitOptions.add(getString(R.string.notification_two_days));
                                if (!ctm_sb_calculate_avg.isChecked() || !value.equals(getString(R.string.notification_two_days))) {
                                    limitOptions.add(getString(R.string.notification_three_days));
                                    if (!ctm_sb_calculate_avg.isChecked() || !value.equals(getString(R.string.notification_three_days))) {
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
     * Eight averaging windows, from one hour to one week; each label must also be a key of
     * secondsByLabel.
     */
    private void fillIntervalOptions() {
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
     * Values are stored as strings and parsed on each use; 604800 is seven times 86400.
     */
    private void fillSecondsMap() {
        secondsByLabel.clear();
        secondsByLabel.put(getString(R.string.notification_one_hour), Integer.toString(3600));
        secondsByLabel.put(getString(R.string.notification_three_hours), Integer.toString(10800));
        secondsByLabel.put(getString(R.string.notification_six_hours), Integer.toString(21600));
        secondsByLabel.put(getString(R.string.notification_twelve_hours), Integer.toString(43200));
        secondsByLabel.put(getString(R.string.notification_one_day), Integer.toString(86400));
        secondsByLabel.put(getString(R.string.notification_two_days), Integer.toString(172800));
        secondsByLabel.put(getString(R.string.notification_three_days), Integer.toString(259200));
        secondsByLabel.put(getString(R.string.notification_one_week), Integer.toString(604800));
    }

    /**
     * Built from the seconds fields rather than the labels, so the tips agree with what saveValue
     * writes. A reminder of 0 selects the immediate wording.
     */
    private void refreshTipTexts() {
        String calculateTip = ctm_sb_calculate_avg.isChecked() ?
                String.format(Locale.getDefault(), getString(R.string.calculate_temp_on_tip), Common.formatDuration(averageWindowSeconds)) :
                getString(R.string.calculate_temp_off_tip);
        tv_calculate_temp_tip.setText(calculateTip);

        String notificationTip;
        if (reminderSeconds == 0) {
            notificationTip = getString(R.string.temp_notification_limit_immediate_tip);
        } else {
            notificationTip = String.format(Locale.getDefault(), getString(R.string.notification_limit_set_tip), Common.formatDuration(reminderSeconds));
        }
        tv_notificaton_limit_tip.setText(notificationTip);
    }
}
