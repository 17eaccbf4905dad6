/*
 * Shows a device container's settings screen and runs its actions. onResume reads the current
 * container's metadata to show the low-battery threshold and whether impact alerts are on. Each
 * row handler first checks isConnected, then finds the container whose identifier equals
 * AppSettings.currentContainerId, and alert rows open a sub-screen only when that container has a
 * linked device. Restore and delete share one lazily built confirmation popup, with pendingAction
 * choosing what confirm runs. Restoring writes to the device in a callback chain (threshold, mode,
 * environmental limits), mirroring each successful write into metadata, while deleting removes the
 * container and closes every stacked activity.
 */
package com.almero.humiditrak.ui.activity;

import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import ralrovo.Callback;
import ralrovo.Container;
import ralrovo.SystemManager;

import butterknife.Bind;
import butterknife.OnClick;

import com.ralrovo.app.R;
import com.almero.humiditrak.app.ActivityStack;
import com.almero.humiditrak.app.AppSettings;
import com.almero.humiditrak.ui.base.BaseActivity;
import com.almero.humiditrak.utils.Common;
import com.almero.humiditrak.utils.DatabaseUtil;
import com.almero.humiditrak.utils.SettingMeta;
import com.logging.core.AppLog;

import java.util.List;

import org.json.JSONObject;

public class SettingsActivity extends BaseActivity {

    /**
     * These codes are stored in pendingAction and compared in the confirm button's switch, so they
     * must stay distinct compile-time constants to serve as case labels.
     */
    final int actionRestoreDefaults = 0;
    final int actionDelete = 1;
    /**
     * Records which action the popup's confirm button runs: actionRestoreDefaults or
     * actionDelete. It must be set before showNotice, because the popup is built once and reused
     * for both actions.
     */
    int pendingAction;
    final int optionTwo = 2;

    @Bind(R.id.rl_container)
    protected LinearLayout rl_container;
    @Bind(R.id.tv_toolbar_title)
    protected TextView tv_toolbar_title;
    @Bind(R.id.tv_set_low_battery_level_tips)
    protected TextView tv_set_low_battery_level_tips;
    @Bind(R.id.tv_impact_alert_settings_tips)
    protected TextView tv_impact_alert_settings_tips;

    /**
     * Created on the first showNoticeAt call and reused afterwards; noticeText points into the
     * same popup view and stays null until then.
     */
    private PopupWindow noticePopup;
    private TextView noticeText;

    @Override
    public void initViews() {
        setContentView(R.layout.activity_settings);
    }

    @Override
    public void onLoadingCancelled() {

    }

    @Override
    public void initData() {
        // Pushing onto ActivityStack lets finishAll, called after a deletion or when entering
        // reconnect mode, close this screen along with the others.
        ActivityStack.getInstance().push(this);
        setupStatusBar();
        applyStatusBarPadding(rl_container);
        setTitleFromLabel(tv_toolbar_title);
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void loadData() {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs every time the screen returns to the foreground, so the tips are refreshed
        // on each return.
        if (!isConnected()) {
            return;
        }

        if (!TextUtils.isEmpty(AppSettings.currentContainerId)) {
            // Starts as an empty object so that, when no container matches, the reads below fail
            // and keep their defaults.
            JSONObject metaData = new JSONObject();

            List<Container> containers = SystemManager.shared().getContainerManager().getContainers();
            for (Container container : containers) {
                if (AppSettings.currentContainerId.equals(container.getIdentifier())) {
                    metaData = container.getMetadata();
                    break;
                }
            }
            // 15 is shown when the metadata has no integer BTV. getInt throws for a missing or
            // non-numeric key, and the catch keeps the default, so {"BTV":20} shows 20 while {}
            // shows 15. Null metadata throws here too and is caught the same way.
            int batteryThreshold = 15;
            try {
                batteryThreshold = metaData.getInt("BTV");
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            tv_set_low_battery_level_tips.setText(getString(R.string.set_low_battery_tips, batteryThreshold));

            int impactMode = 0;
            try {
                impactMode = metaData.getInt("GFM");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // Any nonzero GFM counts as enabled; a missing key leaves 0, so the tip shows
            // disabled.
            if (impactMode == 0) {
                tv_impact_alert_settings_tips.setText(getString(R.string.disabled));
            }
            else {
                tv_impact_alert_settings_tips.setText(getString(R.string.enabled));
            }
        }
        else {
            // An empty currentContainerId means no container is selected, so no tips can be filled
            // in.
            showError(R.string.something_wrong);
        }
    }

    @OnClick(R.id.iv_toolbar_back)
    protected void onBack(View view) {
        finishActivity();
    }

    @OnClick(R.id.rl_set_temperature)
    protected void onSetTemperature(View view) {
        // Every row handler stops here when isConnected returns false, before any container
        // lookup.
        if (!isConnected()) {
            return;
        }
        openAlertSettings(SetTemperatureAlertActivity.class);
    }

    @OnClick(R.id.rl_set_humidity)
    protected void onSetHumidity(View view) {
        if (!isConnected()) {
            return;
        }
        openAlertSettings(SetHumidityAlertActivity.class);
    }

    @OnClick(R.id.rl_set_low_battery_level)
    protected void onSetLowBatteryLevel(View view) {
        if (!isConnected()) {
            return;
        }
        openAlertSettings(SetLowBatteryAlertLevelActivity.class);
    }

    @OnClick(R.id.rl_set_impact_level)
    protected void onSetImpactAlertLevel(View view) {
        if (!isConnected()) {
            return;
        }
        openAlertSettings(SetImpactAlertLevelActivity.class);
    }

    @OnClick(R.id.rl_impact_alert_settings)
    protected void onImpactAlertSettings(View view) {
        if (!isConnected()) {
            return;
        }
        openAlertSettings(ImpactAlertSettingsActivity.class);
    }

    @OnClick(R.id.rl_restore_recommended_defaults)
    protected void onRestoreRecommendedDefaults(View view) {
        if (!isConnected()) {
            return;
        }

        // Unlike openAlertSettings, the device check happens before the popup opens, so
        // confirmation is offered only for a container with a linked device. When no container
        // matches, the click does nothing.
        List<Container> containers = SystemManager.shared().getContainerManager().getContainers();
        for (Container container : containers) {
            if (AppSettings.currentContainerId.equals(container.getIdentifier())) {
                if (container.getDevice() != null) {
                    pendingAction = actionRestoreDefaults;
                    showNotice(view, getString(R.string.restore_notice));
                }
                else {
                    showError(R.string.device_not_link);
                }
                break;
            }
        }
    }

    @OnClick(R.id.rl_delete)
    protected void onDelete(View view) {
        if (!isConnected()) {
            return;
        }
        // Set before showNotice so the shared popup's confirm button deletes rather than restores.
        pendingAction = actionDelete;
        showNotice(view, getString(R.string.delete_notice));
    }

    @OnClick(R.id.rl_reconnect)
    protected void onReconnect(View view) {
        if (!isConnected()) {
            return;
        }
        reconnectDevice();
    }

    /**
     * Opens toClass only when the current container has a linked device, and shows device_not_link
     * otherwise. The loop stops at the first match. When no container matches, it ends without any
     * message.
     */
    private void openAlertSettings(Class<?> toClass) {
        List<Container> containers = SystemManager.shared().getContainerManager().getContainers();
        for (Container container : containers) {
            if (!AppSettings.currentContainerId.equals(container.getIdentifier())) {
                 continue;
            }

            if (container.getDevice() != null) {
                openActivity(toClass);
            }
            else {
                showError(R.string.device_not_link);
            }

            break;
        }
    }

    private void showNotice(View view, String notice) {
        showNoticeAt(view, notice);
    }

    private void showNoticeAt(View view, String notice) {
        // The popup is built on first use and reused later, which is why the text is set on every
        // call rather than once at creation.
        if (noticePopup == null) {
            createNoticePopup(notice);
        }
        noticeText.setText(notice);

        noticePopup.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    private void createNoticePopup(String notice) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.layout_notice,null);
        // Full-screen and focusable, so the popup covers the activity and takes input;
        // ll_container fills it and acts as a tap-to-dismiss backdrop.
        noticePopup = new PopupWindow(popupView,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, true);
        noticePopup.setAnimationStyle(android.R.style.Animation_InputMethod);
        noticePopup.setFocusable(true);
        noticePopup.setOutsideTouchable(true);
        noticePopup.setBackgroundDrawable(new BitmapDrawable());
        noticePopup.setSoftInputMode(16);

        LinearLayout llContainer = (LinearLayout) popupView.findViewById(R.id.ll_container);
        ImageView ivClose = (ImageView) popupView.findViewById(R.id.iv_close);
        noticeText = (TextView) popupView.findViewById(R.id.tv_notice);
        Button btnCancel = (Button) popupView.findViewById(R.id.btn_cancel);
        Button btnConfirm = (Button) popupView.findViewById(R.id.btn_confirm);

        // The backdrop, the close icon and the cancel button all dismiss without running
        // pendingAction; only confirm acts.
        llContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticePopup.dismiss();
            }
        });
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticePopup.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticePopup.dismiss();
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values other than actionRestoreDefaults and actionDelete, such as optionTwo, match
                // no case, so confirm only dismisses the popup.
                switch (pendingAction) {
                    case actionRestoreDefaults:
                        restoreDefaults();
                        break;
                    case actionDelete:
                        deleteContainer();
                        break;
                }
                // Dismissed right after the action starts; restore and delete go on asynchronously
                // and report through the loading indicator and error messages.
                noticePopup.dismiss();
            }
        });
    }

    /**
     * Stores a battery threshold of 15 in metadata without writing it to the device, then starts
     * the device write chain. Loading stays visible until the last write succeeds or any write
     * fails.
     */
    private void restoreDefaults() {
        List<Container> containers = SystemManager.shared().getContainerManager().getContainers();
        for (Container container : containers) {
            if (!AppSettings.currentContainerId.equals(container.getIdentifier())) {
                continue;
            }

            showLoading();

            JSONObject metaData = container.getMetadata();
            if (metaData == null) {
                metaData = new JSONObject();
            }
            try {
                metaData.put("BTV", 15);
                writeThreshold(container);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Metadata is stored right away, before the asynchronous writes finish, so the BTV
            // value persists even if a later device write fails.
            container.setMetadata(metaData);

            break;
        }
    }

    /**
     * First link of the chain. On success it records GFV and starts the mode write; on failure the
     * chain stops and the later writes never run.
     */
    private void writeThreshold(final Container container) {
        Float threshold = 9.0f;
        container.getDevice().getWriteController().writeAccelerometerThreshold(threshold, new Callback() {
            @Override
            public void onSuccess() {
                saveThresholdMetadata(container);
                writeAccelerometerMode(container);
            }

            @Override
            public void onFailure(Throwable error) {
                onWriteFailed();
                AppLog.error(error);
            }
        });
    }

    private void saveThresholdMetadata(final Container container) {
        JSONObject metaData = container.getMetadata();
        if (metaData == null) {
            metaData = new JSONObject();
        }

        try {
            // Metadata stores the integer 9 for the threshold that was written to the device as
            // 9.0f.
            metaData.put("GFV", 9);

            container.setMetadata(metaData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void writeAccelerometerMode(final Container container) {
        // Second link. On success it saves the mode and only then starts the environmental limits
        // write.
        container.getDevice().getWriteController().writeAcceleromterMode(SettingMeta.accelerometerMode, new Callback() {
            @Override
            public void onSuccess() {
                saveModeMetadata(container);
                writeEnvironmentalLimits(container);
            }

            @Override
            public void onFailure(Throwable error) {
                onWriteFailed();
                AppLog.error(error);
            }
        });
    }

    private void saveModeMetadata(final Container container) {
        JSONObject metaData = container.getMetadata();
        if (metaData == null) {
            metaData = new JSONObject();
        }

        try {
            // The enum ordinal is stored, so reordering the mode constants would change the stored
            // value; onResume shows any nonzero value as enabled.
            metaData.put("GFM", SettingMeta.accelerometerMode.ordinal());

            container.setMetadata(metaData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Recommended default humidity and temperature alarm limits
    private void writeEnvironmentalLimits(final Container container) {
        // Last link. Humidity limits pass through Common.toPercent, and temperatures are rounded
        // to whole numbers before writing: 29.69F becomes 30 and 4.44F becomes 4.
        container.getDevice().getWriteController().writeEnvironmentalAlarmLimits(
                Common.toPercent(0.6F), Common.toPercent(0.4F),
                Math.round(29.69F), Math.round(4.44F), new Callback() {
            @Override
            public void onSuccess() {
                saveLimitsMetadata(container);

                // Stored alerts for this container are cleared, and loading hidden, only after all
                // three writes have succeeded.
                DatabaseUtil.getInstance(getApplicationContext())
                        .deleteAlerts(container.getIdentifier(), -1);
                hideLoading();
            }

            @Override
            public void onFailure(Throwable error) {
                onWriteFailed();
                AppLog.error(error);
            }
        });
    }

    private void saveLimitsMetadata(final Container container) {
        JSONObject metaData = container.getMetadata();
        if (metaData == null) {
            metaData = new JSONObject();
        }

        try {
            // Saves the same rounded temperatures that were written, 30 and 4; the humidity
            // entries keep the raw fractions 0.6 and 0.4 rather than the toPercent results sent to
            // the device.
            metaData.put("HTEMP", Math.round(29.69F));
            metaData.put("LTEMP", Math.round(4.44F));

            metaData.put("HHMD", 0.6F);
            metaData.put("LHMD", 0.4F);

            container.setMetadata(metaData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared failure path for all three writes: it hides loading and shows one error message,
     * whichever step failed.
     */
    private void onWriteFailed() {
        hideLoading();
        showError(R.string.device_write_was_unsuccessful);
    }

    private void deleteContainer() {
        // Loading is shown before the lookup, so the not-found branch below has to hide it itself.
        showLoading();

        List<Container> containers = SystemManager.shared().getContainerManager().getContainers();
        boolean isFound = false;
        for (Container container : containers) {
            if (AppSettings.currentContainerId.equals(container.getIdentifier())) {
                isFound = true;
                removeContainer(container);
                break;
            }
        }

        if (!isFound) {
            AppLog.info("delete failed");
            hideLoading();
            showError(R.string.delete_failed);
        }
    }

    /**
     * On success the local database record is deleted, loading is hidden and every activity on
     * ActivityStack is finished. The result of the local clear is only logged, so a failed clear
     * still closes the screens.
     */
    private void removeContainer(final Container container) {
        SystemManager.shared().getContainerManager().removeContainer(container, new Callback() {
            @Override
            public void onSuccess() {
                AppLog.info("delete success");

                boolean clearSuccess = DatabaseUtil.getInstance(getApplicationContext())
                        .deleteDevice(container.getIdentifier());

                hideLoading();
                ActivityStack.getInstance().finishAll();

                if (clearSuccess) {
                    AppLog.info("clear success");
                }
                else {
                    AppLog.info("clear failed");
                }
            }

            @Override
            public void onFailure(Throwable error) {
                hideLoading();
                showError(R.string.delete_failed);
                AppLog.error(error);
            }
        });
    }

    private void reconnectDevice() {
        List<Container> containers = SystemManager.shared().getContainerManager().getContainers();
        for (Container container : containers) {
            if (!AppSettings.currentContainerId.equals(container.getIdentifier())) {
                continue;
            }

            // Reconnecting is allowed only when no device is linked. The reconnect flag is set before
            // every stacked activity is closed. A linked device instead gets an error message.
            if (container.getDevice() == null) {
                AppSettings.reconnectMode = true;
                ActivityStack.getInstance().finishAll();
            }
            else {
                showError(R.string.you_are_linked);
            }

            break;
        }
    }

}
