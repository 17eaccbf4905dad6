/*
 * Drives the container screen: it fills a shared container list from the container manager for the
 * view, and runs a pairing flow that either creates and registers a new container or finds the
 * existing one by AppSettings.currentContainerId. From there it auto-selects a device, links it,
 * waits for it to connect, and in pairing mode writes default alarm limits, accelerometer mode and
 * threshold. Those writes run as a chain of callbacks in which each step moves on whether it
 * succeeds or fails, and the chain ends in a delayed refresh. attachView must run before any other
 * call, because it sets the view, context and list. registerReceiver and unregisterReceiver must
 * be called as a pair, and between them local broadcasts refresh the list.
 */
package com.almero.humiditrak.ui.detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import ralrovo.BroadcastActions;
import ralrovo.Callback;
import ralrovo.Container;
import ralrovo.Device;
import ralrovo.SystemManager;

import com.ralrovo.app.R;
import com.almero.humiditrak.app.AppSettings;
import com.almero.humiditrak.ui.autoselect.DeviceAutoSelector;
import com.almero.humiditrak.ui.autoselect.SelectionResult;
import com.almero.humiditrak.ui.autoselect.SelectorListener;
import com.almero.humiditrak.ui.view.ContainerView;
import com.almero.humiditrak.utils.CalendarUtil;
import com.almero.humiditrak.utils.Common;
import com.almero.humiditrak.utils.DateFormat;
import com.almero.humiditrak.utils.SettingMeta;
import com.logging.core.AppLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presenter for the container list and pairing flow. AppSettings.reconnectMode switches between
 * pairing a new container and reconnecting an existing one, and several steps read it or reset it.
 */
public class ContainerPresenter {

    ContainerView view;
    /**
     * The container being paired, set by addContainer and read by registerContainer,
     * removeContainerWithError, saveFirstPairMetadata and refreshTask; the reconnect path does not
     * set it.
     */
    Container container;
    Context context;
    /**
     * The list handed to the view; it is created in attachView and then cleared and refilled in
     * place, so the view keeps seeing the same list object.
     */
    List<Container> containers;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds this presenter; it runs
     * refreshTask and the ConnectionWait timeout.
     */
    Handler handler = new Handler();
    /**
     * Runs 3000 ms after scheduleRefresh; it clears reconnectMode afterwards, so later loads take
     * the normal path.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            view.showContainers(containers);
            // This reads reconnectMode before the reset below, so the title shows only when the run
            // began in normal mode. Here container is the field set by addContainer, so it must be
            // non-null.
            if (!AppSettings.reconnectMode) {
                view.showContainerTitle(container.getIdentifier());
            }
            AppSettings.reconnectMode = false;
        }
    };


    /**
     * Creates a fresh list on every call, so a list passed to an earlier view is no longer
     * refilled.
     */
    public void attachView(ContainerView view, Context context) {
        this.view = view;
        this.containers = new ArrayList<>();
        this.context = context;
    }


    /**
     * Does nothing when the view reports no connection; otherwise reconnectMode picks between
     * showing the list and reconnecting.
     */
    public void loadContainers() {
        if (view.isConnected()) {
            if (!AppSettings.reconnectMode) {
                showContainers();
            } else {
                view.showEmpty();
                reconnectContainer();
            }
        }
    }


    public void reconnectContainer() {

        // This local hides the field, so reconnecting never replaces the container that a pairing
        // run set.
        Container container = null;
        for (Container item : SystemManager.shared().getContainerManager().getContainers()) {
            // The existing container is matched on AppSettings.currentContainerId, compared against each
            // identifier; no match reports unable_to_connect_unknown.
            if (AppSettings.currentContainerId.equals(item.getIdentifier())) {
                container = item;
                break;
            }
        }

        if (container == null) {
            view.showContainerName(context.getString(R.string.unable_to_connect_unknown));
        } else {
            startDeviceSearch(container);
        }
    }


    public void showContainers() {
        containers.clear();
        containers.addAll(SystemManager.shared().getContainerManager().getContainers());
        view.showContainers(containers);
    }


    /**
     * Unlike showContainers, this also turns on auto-connect for every container that has a
     * device, and hands the list to updateContainers rather than showContainers.
     */
    public void refreshContainers() {
        containers.clear();
        containers.addAll(SystemManager.shared().getContainerManager().getContainers());
        for (Container container : SystemManager.shared().getContainerManager().getContainers()) {
            Device device = container.getDevice();
            if (device != null) {
                device.setAutoConnect(true);
            }
        }
        pushContainersToView();
    }


    /**
     * If constructing the Container throws, the error is shown and nothing is registered with the
     * manager.
     */
    public void addContainer() {
        view.showEmpty();
        try {
            container = new Container();
        } catch (Exception e) {
            e.printStackTrace();
            view.showContainerName(context.getString(R.string.unable_to_connect_unknown));
            return;
        }
        registerContainer();
    }


    /**
     * The container is searched for a device only after the manager confirms it was added; on
     * failure the search never starts.
     */
    private void registerContainer() {
        SystemManager.shared().getContainerManager().addContainer(container, new Callback() {

            @Override
            public void onSuccess() {
                AppLog.info("addContainer.");
                startDeviceSearch(container);
            }

            @Override
            public void onFailure(Throwable throwable) {
                view.showContainerName(context.getString(R.string.unable_to_connect_unknown));
                AppLog.error(throwable);
            }

        });
    }


    /**
     * The selector gets its context and listener before start(); its outcome arrives either as
     * onSelected, with an error or a selection, or as onTimeout.
     */
    private void startDeviceSearch(final Container container) {
        final DeviceAutoSelector selector = new DeviceAutoSelector();
        selector.context = context;
        selector.listener = new SelectorListener() {

            @Override
            public void onStateChanged() {
                AppLog.info("State changed: " + selector.getState());
            }

            @Override
            public void onSelected(SelectionResult result) {
                AppLog.info("Search completed");
                if (result.error == null) {
                    AppLog.info("Selected: " + result.selected.device.getSerialNumber());
                    Device device = null;
                    // The selection is matched by serial number against the device manager's list,
                    // so the first managed Device with an equal serial is the one that gets
                    // linked.
                    for (Device item : SystemManager.shared().getDeviceManager().getDevices()) {
                        if (item.getSerialNumber().equals(result.selected.device.getSerialNumber())) {
                            device = item;
                            break;
                        }
                    }
                    linkDevice(container, device);
                } else {
                    AppLog.info("Error: " + result.error.getMessage());
                    removeContainerWithError(result.error.getMessage());
                }
            }

            @Override
            public void onTimeout() {
                AppLog.info("Search timed out");
                String message = context.getString(R.string.unable_to_connect_no_device_found);
                removeContainerWithError(message);
            }

        };
        selector.start();
    }


    /**
     * Auto-connect is set only after a successful link; a failed link goes through the same
     * removal path as a failed search.
     */
    private void linkDevice(final Container container, final Device device) {
        container.getLinkingController().linkDeviceNetworkOnly(device, new Callback() {

            @Override
            public void onSuccess() {
                AppLog.info("Linking Success");
                device.setAutoConnect(true);
                // The defaults are written over the link, which comes up only now.
                new ConnectionWait(device).start();
            }

            @Override
            public void onFailure(Throwable throwable) {
                removeContainerWithError(context.getString(R.string.unable_to_connect_unknown));
                AppLog.error(throwable);
            }

        });
    }


    /**
     * Goes on with onLinked once the device's connected broadcast arrives, or after 10 s if none
     * does, so the writes that follow find the link up.
     */
    private class ConnectionWait extends BroadcastReceiver implements Runnable {
        private final Device device;
        /** Set by the first of the broadcast and the timeout; a later one does nothing. */
        private boolean done;

        /**
         * The receiver and the delayed run are set up in start(), so one instance serves a single
         * wait.
         */
        ConnectionWait(Device device) {
            this.device = device;
        }

        void start() {
            LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(BroadcastActions.DEVICE_CONNECTED_ACTION));
            handler.postDelayed(this, 10000);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the connect broadcast whose "com.ralrovo.device" extra equals this device's
            // serial ends the wait; connects from other devices are ignored.
            if (device.getSerialNumber().equals(intent.getStringExtra("com.ralrovo.device"))) {
                run();
            }
        }

        @Override
        public void run() {
            if (done) {
                return;
            }
            done = true;
            // Removing the posted callback stops the 10 s timeout from firing after the broadcast
            // has won, and unregistering stops later broadcasts.
            handler.removeCallbacks(this);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            onLinked();
        }
    }


    /**
     * In pairing mode the newly added container is deleted, and the message shows whether or not
     * the deletion succeeds; in reconnect mode the existing container is kept and only the message
     * is shown.
     */
    private void removeContainerWithError(final String message) {
        if (!AppSettings.reconnectMode) {
            SystemManager.shared().getContainerManager().removeContainer(container, new Callback() {

                @Override
                public void onSuccess() {
                    AppLog.info("delete success");
                    view.showContainerName(message);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    view.showContainerName(message);
                    AppLog.error(throwable);
                }

            });
        } else {
            view.showContainerName(message);
        }
    }


    /**
     * Clears reconnectMode before reloading, so later loadContainers and startPairing calls take
     * the pairing branch.
     */
    public void reloadContainers() {
        AppSettings.reconnectMode = false;
        containers.clear();
        containers.addAll(SystemManager.shared().getContainerManager().getContainers());
        view.showContainers(containers);
    }


    /**
     * Branches like loadContainers but skips the connection check.
     */
    public void startPairing() {
        if (!AppSettings.reconnectMode) {
            addContainer();
        } else {
            view.showEmpty();
            reconnectContainer();
        }
    }


    /**
     * Only a first pairing writes the default settings; a reconnect refreshes auto-connect and the
     * list straight away.
     */
    private void onLinked() {
        if (!AppSettings.reconnectMode) {
            saveFirstPairMetadata();
        } else {
            refreshContainers();
            scheduleRefresh();
        }
    }


    /**
     * Looks up the manager's entry with the same identifier as the paired container. If none
     * matches, nothing is written and the chain stops before scheduleRefresh.
     */
    private void saveFirstPairMetadata() {
        for (final Container item : SystemManager.shared().getContainerManager().getContainers()) {
            if (container.getIdentifier().equals(item.getIdentifier())) {
                JSONObject metadata = item.getMetadata();
                if (metadata == null) {
                    metadata = new JSONObject();
                }
                try {
                    // Calendar.getTime returns the current instant whatever zone the calendar has;
                    // the zone in the stored text comes from CalendarUtil.formatDate and the
                    // pattern.
                    Date now = Calendar.getInstance(TimeZone.getTimeZone(DateFormat.utcZoneId)).getTime();
                    String firstPairTime = CalendarUtil.formatDate(now, DateFormat.hourWithZonePattern);
                    metadata.put("FIRSTPAIRTIME", firstPairTime);
                    metadata.put("BTV", 15);
                    item.setMetadata(metadata);
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                // This runs even when the metadata update threw, so the device writes still go
                // ahead.
                writeEnvironmentalLimits(item);
                break;
            }
        }
    }


    /**
     * Humidity is given as fractions and converted by Common.toPercent. Temperatures are rounded
     * to whole numbers: Math.round(29.69f) is 30 and Math.round(4.44f) is 4.
     */
    private void writeEnvironmentalLimits(final Container container) {
        float highHumidity = 0.6f;
        float lowHumidity = 0.4f;
        float highTemp = 29.69f;
        float lowTemp = 4.44f;
        container.getDevice().getWriteController().writeEnvironmentalAlarmLimits(
                Common.toPercent(highHumidity),
                Common.toPercent(lowHumidity),
                Math.round(highTemp),
                Math.round(lowTemp),
                new Callback() {

                    @Override
                    public void onSuccess() {
                        saveEnvironmentalMetadata(container);
                        writeAccelerometerMode(container);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        writeAccelerometerMode(container);
                        AppLog.error(throwable);
                    }
                });
    }


    /**
     * These values repeat the ones written in writeEnvironmentalLimits and must be kept in step
     * with them. Humidity is stored as the fraction (0.6, 0.4), not the converted percent.
     */
    private void saveEnvironmentalMetadata(final Container container) {
        JSONObject metadata = container.getMetadata();
        if (metadata == null) {
            metadata = new JSONObject();
        }
        try {
            metadata.put("HTEMP",  Math.round(29.69f));
            metadata.put("LTEMP",  Math.round(4.44f));
            metadata.put("HHMD", 0.6f);
            metadata.put("LHMD", 0.4f);
            container.setMetadata(metadata);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Metadata records the mode only when the write succeeds, but the threshold write follows
     * either way.
     */
    private void writeAccelerometerMode(final Container container) {
        container.getDevice().getWriteController().writeAcceleromterMode(SettingMeta.accelerometerMode, new Callback() {

            @Override
            public void onSuccess() {
                saveAccelerometerMetadata(container);
                writeAccelerometerThreshold(container);
            }

            @Override
            public void onFailure(Throwable throwable) {
                writeAccelerometerThreshold(container);
                AppLog.error(throwable);
            }
        });
    }


    private void saveAccelerometerMetadata(final Container container) {
        JSONObject metadata = container.getMetadata();
        if (metadata == null) {
            metadata = new JSONObject();
        }
        try {
            // The enum ordinal is stored, so reordering the constants of that enum changes what
            // stored values mean.
            metadata.put("GFM", SettingMeta.accelerometerMode.ordinal());
            container.setMetadata(metadata);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Both outcomes reach scheduleRefresh, so a pairing run that gets this far always ends with
     * the delayed list refresh.
     */
    private void writeAccelerometerThreshold(final Container container) {
        container.getDevice().getWriteController().writeAccelerometerThreshold(9.0f, new Callback() {

            @Override
            public void onSuccess() {
                saveThresholdMetadata(container);
                scheduleRefresh();
            }

            @Override
            public void onFailure(Throwable throwable) {
                scheduleRefresh();
                AppLog.error(throwable);
            }

        });
    }


    private void saveThresholdMetadata(final Container container) {
        JSONObject metadata = container.getMetadata();
        if (metadata == null) {
            metadata = new JSONObject();
        }
        try {
            // Stores the whole number 9, matching the 9.0f threshold written to the device.
            metadata.put("GFV", 9);
            container.setMetadata(metadata);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * The list is refilled and the empty state hidden at once, but the view gets the list only
     * when refreshTask runs 3000 ms later; each call posts another run.
     */
    private void scheduleRefresh() {
        containers.clear();
        containers.addAll(SystemManager.shared().getContainerManager().getContainers());
        view.hideEmpty();
        handler.postDelayed(refreshTask, 3000);
    }


    /**
     * Passes the current list without reloading it from the manager.
     */
    private void pushContainersToView() {
        view.updateContainers(containers);
    }


    public void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("CONTAINER_SYNCED_ACTION");
        filter.addAction("CONTAINER_IMAGE_SYNCED_ACTION");
        filter.addAction("CONTAINER_ENV_READ_ACTION");
        filter.addAction("CONTAINER_BATTERY_READ_ACTION");
        filter.addAction("CONTAINER_ACC_READ_ACTION");
        filter.addAction("DEVICE_CONNECTED_ACTION");
        filter.addAction("DEVICE_DISCONNECTED_ACTION");
        filter.addAction("USER_SYNCED_ACTION");
        filter.addAction("TEMPERATURE_UNIT_ACTION");
        // Registration goes through LocalBroadcastManager, so only in-process local broadcasts
        // carrying one of these actions reach the receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }


    public void unregisterReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }


    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Sync actions reload the list and reset auto-connect through refreshContainers; read,
            // connection, user and unit events only pass the current list to the view again.
            switch(intent.getAction()) {
                case "CONTAINER_SYNCED_ACTION":
                    intent.getStringExtra("com.ralrovo.container");
                    refreshContainers();
                    break;
                case "CONTAINER_IMAGE_SYNCED_ACTION":
                    refreshContainers();
                    break;
                case "CONTAINER_ENV_READ_ACTION":
                    pushContainersToView();
                    break;
                case "CONTAINER_BATTERY_READ_ACTION":
                    pushContainersToView();
                    break;
                case "CONTAINER_ACC_READ_ACTION":
                    pushContainersToView();
                    break;
                case "DEVICE_CONNECTED_ACTION":
                    pushContainersToView();
                    break;
                case "DEVICE_DISCONNECTED_ACTION":
                    pushContainersToView();
                    break;
                case "USER_SYNCED_ACTION":
                    pushContainersToView();
                    break;
                case "TEMPERATURE_UNIT_ACTION":
                    pushContainersToView();
                    break;
            }
        }

    };

}
