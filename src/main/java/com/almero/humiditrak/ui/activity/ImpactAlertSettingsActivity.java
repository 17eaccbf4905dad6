/*
 * Shows and edits two accelerometer settings for one container: whether it is switched on
 * (metadata key GFM) and a minimum threshold (metadata key GFV). initViews reads both values from
 * the matching container's metadata into the switch and labels, and builds the picker's entries
 * for 2 to 20. Toggling the switch calls saveAccelerometerMode, and the picker's Done button calls
 * saveMinimumThreshold. Each save looks the container up again, writes to the device through its
 * write controller, and on success writes the new value back into metadata so the next initViews
 * reads it. On failure, a mode save restores the previous switch state and an error is shown.
 */
package com.almero.humiditrak.ui.activity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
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

import ralrovo.Callback;
import ralrovo.Container;
import ralrovo.Device;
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

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import org.json.JSONObject;

/**
 * Screen for the impact (accelerometer) settings of the container whose identifier equals
 * AppSettings.currentContainerId. The switch change listener is this activity, so any programmatic toggle
 * must detach it first or it would trigger another device write.
 */
public class ImpactAlertSettingsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener{
    @Bind(R.id.rl_container)
    protected LinearLayout rl_container;
    @Bind(R.id.tv_toolbar_title)
    protected TextView tv_toolbar_title;
    @Bind(R.id.tv_impact)
    protected TextView tv_impact;
    @Bind(R.id.tv_impact_tip)
    protected TextView tv_impact_tip;
    @Bind(R.id.ctm_sb_impact)
    protected SwitchButton ctm_sb_impact;
    @Bind(R.id.tv_minimum)
    protected TextView tv_minimum;
    @Bind(R.id.tv_minimum_data)
    protected TextView tv_minimum_data;

    /**
     * Created the first time the picker opens and reused after that.
     */
    private PopupWindow popupWindow;

    /**
     * These views live inside the popup and are assigned by initPopup, so they are null until the
     * picker has opened once.
     */
    protected TextView tv_cancel;
    protected TextView tv_done;
    protected WheelView wv_data;
    /**
     * Picker entries for 2 to 20, each formatted with R.string.gram. The list also stays null
     * after the early return for an empty container id.
     */
    List<String> gramOptions;
    AbstractWheelTextAdapter wheelAdapter;

    @Override
    public void setLayout() {
        setContentView(R.layout.activity_impact_alert_settings);
    }

    @Override
    public void initViews() {
        // Config the status bar
        setupStatusBar();
        applyStatusBarPadding(rl_container);

        // Set the activity title
        setTitleFromLabel(tv_toolbar_title);

        // When not connected, nothing below runs, so gramOptions stays null and the picker does
        // not open.
        if (isConnected()) {
            // An empty id stops setup here, before the mode and threshold are read, so the switch
            // and labels keep their layout values.
            if (TextUtils.isEmpty(AppSettings.currentContainerId)) {
                showError(R.string.something_wrong);
                return;
            }
            // Starts as an empty object. If no container matches, or its metadata lacks a key or
            // is null, the getInt calls below throw, the exception is caught, and the defaults are
            // used (mode 0, threshold 9).
            JSONObject metadata = new JSONObject();
            List<Container> containerList = SystemManager.shared().getContainerManager().getContainers();
            for (Container container : containerList) {
                if (AppSettings.currentContainerId.equals(container.getIdentifier())) {
                    metadata = container.getMetadata();
                    break;
                }
            }
            int mode = 0;
            try {
                mode = metadata.getInt("GFM");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Mode 1 turns the switch on and mode 0 turns it off, both without animation. Any
            // other stored value leaves the switch and label as laid out.
            switch (mode) {
                case 0:
                    ctm_sb_impact.setCheckedImmediately(false);
                    tv_impact.setText(R.string.enable_accelerometer);
                    break;
                case 1:
                    ctm_sb_impact.setCheckedImmediately(true);
                    tv_impact.setText(R.string.disable_accelerometer);
                    break;
                default:
                    break;
            }

            gramOptions = new ArrayList<>();
            int gfv = 9;
            try {
                gfv = metadata.getInt("GFV");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The label uses the same format as the list entries, so showMinimumPicker can find it
            // with indexOf. For example, a stored GFV of 9 matches the entry built for i = 9,
            // which sits at index 7.
            tv_minimum_data.setText(getString(R.string.gram, gfv));
            for (int i = 2; i <= 20; i++) {
                gramOptions.add(getString(R.string.gram, i));
            }
        }
    }

    @Override
    public void loadData() {

    }

    @Override
    public void initListeners() {
        enableSwitchListener();
    }

    @Override
    public void initState() {

    }

    /**
     * This fires only while the listener is attached. User toggles therefore reach the device, but
     * the rollbacks below, which run with the listener detached, do not.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        saveAccelerometerMode(isChecked);
    }

    @OnClick(R.id.iv_toolbar_back)
    protected void onBack(View v) {
        finishActivity();
    }

    @OnClick(R.id.rl_minimum)
    protected void onMinimum(View v) {
        showMinimumPicker(v);
    }

    private void showMinimumPicker(View v) {
        // Null means initViews built no options: the device was offline or no container id was
        // set.
        if (gramOptions == null) {
            return;
        }
        // initPopup must run as soon as the window exists, because it configures popupWindow and
        // assigns wv_data, which the lines below use.
        if (popupWindow == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.layout_wheelview, null);
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            initPopup(popupView);
        }
        // Preselects the wheel at the entry matching the current label. A label outside 2 to 20
        // gives index -1.
        int index = gramOptions.indexOf(tv_minimum_data.getText().toString());
        wv_data.setCurrentItem(index);
        popupWindow.showAtLocation(v,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void initPopup(View popupView) {
        popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        tv_cancel = (TextView) popupView.findViewById(R.id.tv_cancel);
        tv_done = (TextView) popupView.findViewById(R.id.tv_done);
        wv_data = (WheelView) popupView.findViewById(R.id.ctm_wv_data);

        // Cancel only closes the popup. The label and the device keep their current values.
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmMinimum();
            }
        });

        // The adapter reads gramOptions on every call instead of copying it, so the wheel shows
        // whatever the list holds at the time.
        wv_data.setVisibleItems(7);
        wheelAdapter = new AbstractWheelTextAdapter(this) {
            @Override
            public int getItemsCount() {
                return gramOptions.size();
            }

            @Override
            protected CharSequence getItemText(int i) {
                return gramOptions.get(i);
            }
        };
        wv_data.setViewAdapter(wheelAdapter);
    }

    private void confirmMinimum() {
        // The highlighted wheel entry is what gets saved. The popup closes before the write, and
        // the label changes only if the write succeeds.
        String data = gramOptions.get(wv_data.getCurrentItem());
        tv_minimum_data.getText().toString();
        popupWindow.dismiss();
        saveMinimumThreshold(data);
    }

    /**
     * Called after the switch has already flipped, so enabled is the new state. Finds the
     * container again by currentContainerId, sends the mode to the device, and then either
     * confirms or rolls back the switch and label.
     */
    public void saveAccelerometerMode(final boolean enabled) {
        showLoading();
        Container target = null;
        List<Container> containers = SystemManager.shared().getContainerManager().getContainers();
        for (Container container : containers) {
            if (AppSettings.currentContainerId.equals(container.getIdentifier())) {
                target = container;
                break;
            }
        }

        final Container finalTarget = target;
        // With no matching container nothing is written. The switch is flipped back with the
        // listener detached, so the revert does not call this method again. The label returns to
        // the text for the old state: for example, enabled true restores the enable_accelerometer
        // text shown when the switch is off.
        if(finalTarget==null) {
            AppLog.error("save failed");
            hideLoading();
            showError(R.string.device_write_was_unsuccessful);
            disableSwitchListener();
            ctm_sb_impact.toggle();
            enableSwitchListener();
            if(enabled)
                tv_impact.setText(R.string.enable_accelerometer);
            else tv_impact.setText(R.string.disable_accelerometer);
            return;
        }
        // Switching on requests activity and g-force mode; switching off requests the off mode.
        Device.AccelerometerMode mode = enabled?Device.AccelerometerMode.ACCELEROMETER_MODE_ACTIVITY_AND_GFORCE:Device.AccelerometerMode.ACCELEROMETER_MODE_OFF;
        finalTarget.getDevice().getWriteController().writeAcceleromterMode(mode, new Callback(){
            @Override
            public void onSuccess() {
                AppLog.debug("save success");

                // Stores GFM as 1 or 0, the values initViews maps to the switch. A null metadata
                // object is replaced by a new one that holds only this key.
                JSONObject metadata = finalTarget.getMetadata();
                if(metadata == null) metadata = new JSONObject();
                try {
                    metadata.put("GFM",enabled?1:0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finalTarget.setMetadata(metadata);
                // On devices reporting isVersion1, enabling also re-sends the threshold shown in
                // the label. That call starts its own loading indicator and callbacks.
                if(enabled&&finalTarget.getDevice().isVersion1())
                    saveMinimumThreshold(tv_minimum_data.getText().toString());
                // Label and loading updates go through runOnUiThread, which runs them at once if
                // already on the UI thread and otherwise posts them there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(enabled)
                            tv_impact.setText(R.string.disable_accelerometer);
                        else tv_impact.setText(R.string.enable_accelerometer);
                        hideLoading();
                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable) {
                // The rollback mirrors the not-found case but uses toggleImmediately, so the
                // switch jumps back without animation. The error is shown after hideLoading.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disableSwitchListener();
                        ctm_sb_impact.toggleImmediately();
                        enableSwitchListener();
                        if(enabled)
                            tv_impact.setText(R.string.enable_accelerometer);
                        else tv_impact.setText(R.string.disable_accelerometer);
                        hideLoading();
                        showError(R.string.device_write_was_unsuccessful);
                    }
                });
                AppLog.exception(throwable);
            }
        });
    }

    /**
     * minimum is a label in the R.string.gram format. Like saveAccelerometerMode, this finds the
     * container again. Unlike it, a failure changes nothing on screen, because tv_minimum_data is
     * updated only after a successful write.
     */
    public void saveMinimumThreshold(final String minimum) {
        showLoading();
        Container target = null;
        List<Container> containers = SystemManager.shared().getContainerManager().getContainers();
        for (Container container : containers) {
            if (AppSettings.currentContainerId.equals(container.getIdentifier())) {
                target = container;
                break;
            }
        }

        if(target==null) {
            AppLog.error("save failed");
            hideLoading();
            showError(R.string.device_write_was_unsuccessful);
            return;
        }

        final Container finalTarget = target;
        // Drops the last character and parses the rest, so the label must be the number followed
        // by exactly one trailing character. For example, a label such as "12g" gives 12.0, and
        // anything else throws NumberFormatException before the write.
        final float value = Float.parseFloat(minimum.substring(0, minimum.length() - 1));
        target.getDevice().getWriteController().writeAccelerometerThreshold(Common.roundToHundredths(value), new Callback(){
            @Override
            public void onSuccess() {
                AppLog.debug("save success");

                JSONObject metadata = finalTarget.getMetadata();
                if(metadata == null) metadata = new JSONObject();
                try {
                    // Stored as a whole number because initViews reads it with getInt. Picker
                    // values are whole numbers, so the cast loses nothing for them.
                    metadata.put("GFV",(int)value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finalTarget.setMetadata(metadata);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv_minimum_data.setText(minimum);
                        hideLoading();
                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable) {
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

    /**
     * Detaching before a programmatic toggle keeps onCheckedChanged from starting a device write.
     * enableSwitchListener must follow so user toggles work again.
     */
    private void disableSwitchListener() {
        ctm_sb_impact.setOnCheckedChangeListener(null);
    }

    private void enableSwitchListener() {
        ctm_sb_impact.setOnCheckedChangeListener(this);
    }
}
