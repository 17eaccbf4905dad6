/*
 * Listens on the in-process broadcast bus for container, device and user events and turns them
 * into stored records, user alerts and re-sent broadcasts for other components. The receiver is
 * registered in onCreate and removed in onDestroy, so events are handled only while the service
 * exists. For container events it looks up the container by identifier through the SystemManager
 * container manager, takes its latest data, saves it through DatabaseUtil and compares it against
 * per-container metadata thresholds before sending alerts through the cloud user's hubs. It reads
 * the static AppSettings.alertsEnabled flag and writes AppSettings.useCelsius when the user is
 * synced.
 */
package com.almero.humiditrak.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import ralrovo.AsConnectionRoutineV3;
import ralrovo.BLEDefinitions;
import ralrovo.BroadcastActions;
import ralrovo.Callback;
import ralrovo.Container;
import ralrovo.DataPoint;
import ralrovo.Device;
import ralrovo.SystemManager;

import com.logging.core.AppLog;
import com.ralrovo.app.R;
import com.almero.humiditrak.model.EnvironmentRecord;
import com.almero.humiditrak.model.ImpactRecord;
import com.almero.humiditrak.app.AppSettings;
import com.almero.humiditrak.utils.CalendarUtil;
import com.almero.humiditrak.utils.Common;
import com.almero.humiditrak.utils.DatabaseUtil;
import com.almero.humiditrak.utils.DateFormat;
import com.almero.humiditrak.utils.NotificationHelper;
import com.almero.humiditrak.utils.SpCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MonitorService extends Service {
    PowerManager.WakeLock wakeLock = null;
    /**
     * Monitor held while the newest environmental point is read from a container; in this class
     * only handleEnvData takes it.
     */
    private Object lock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        // Pairs with unregisterReceiver in onDestroy so the receiver is removed when the service
        // goes away.
        registerReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Adds nothing to the start command; the result comes straight from the base class.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can start this service but cannot bind to it.
        return null;
    }

    /**
     * Every action the receiver's switch handles is added here; a new case needs its action added
     * as well or it will never be delivered.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
        intentFilter.addAction(BroadcastActions.CONTAINER_SYNCED_ACTION);
        intentFilter.addAction(BroadcastActions.CONTAINER_IMAGE_SYNCED_ACTION);
        intentFilter.addAction(BroadcastActions.CONTAINER_CHARACTERISTIC_READ_ACTION);
        intentFilter.addAction(BroadcastActions.DEVICE_CONNECTED_ACTION);
        intentFilter.addAction(BroadcastActions.DEVICE_DISCONNECTED_ACTION);
        intentFilter.addAction(BroadcastActions.USER_SYNCED_ACTION);
        intentFilter.addAction(BroadcastActions.USER_IMAGE_SYNCED_ACTION);
        intentFilter.addAction(BroadcastActions.CONTAINER_IMPACT_DETECTED);
        intentFilter.addAction(BroadcastActions.CONTAINER_CLOUD_IMPACT_DETECTED);
        intentFilter.addAction(BroadcastActions.CONTAINER_ENV_DATA_DETECTED);
        intentFilter.addAction(BroadcastActions.HUB_NOTIFICATION_DETECTED);
        intentFilter.addAction(BroadcastActions.CONTAINER_ERROR_CODE_DETECTED);

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
        // reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Re-sends an event under a plain string action. Null and empty identifiers are treated alike
     * and leave the extra out; for example CONTAINER_SYNCED passes "" as the device, so only the
     * container extra is attached.
     */
    private void broadcastAction(String action, String containerIdentifier, String deviceIdentifier) {
        Intent intent = new Intent(action);
        if (!TextUtils.isEmpty(containerIdentifier)) {
            intent.putExtra("com.ralrovo.container", containerIdentifier);
        }
        if (!TextUtils.isEmpty(deviceIdentifier)) {
            intent.putExtra("com.ralrovo.device", deviceIdentifier);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Dispatches on the action string; most cases log, read the container or device identifier
     * from the extras and either re-broadcast it or hand it to one of the handlers below.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Intent.ACTION_PACKAGE_DATA_CLEARED:
                    AppLog.info("ACTION_PACKAGE_DATA_CLEARED");
                    break;

                case BroadcastActions.HUB_NOTIFICATION_DETECTED:
                    // Only logs the title and message extras; nothing else is done with hub
                    // notifications.
                    AppLog.info("Remote Notification received: " + intent.getStringExtra("notification-title")
                            + " " + intent.getStringExtra("notification-message"));
                    break;

                case BroadcastActions.CONTAINER_IMAGE_SYNCED_ACTION:
                    AppLog.info("CONTAINER_IMAGE_SYNCED_ACTION");
                    String cid1 = intent.getStringExtra("com.ralrovo.container");
                    broadcastAction("CONTAINER_IMAGE_SYNCED_ACTION", cid1, "");
                    break;

                case BroadcastActions.CONTAINER_CHARACTERISTIC_READ_ACTION:
                    AppLog.info("CONTAINER_CHARACTERISTIC_READ_ACTION");
                    String cid2 = intent.getStringExtra("com.ralrovo.container");
                    String uuid = intent.getStringExtra("com.ralrovo.characteristic");
                    // Both identifiers must be present, otherwise the read is ignored. The UUID
                    // checks below are separate ifs with no early exit, so each one is tested
                    // against the same value.
                    if (cid2 != null && uuid != null) {
                        if (uuid.equals(BLEDefinitions.ASErrorStateCharacteristicUUIDv3)) {
                            AppLog.info("ASErrorStateCharacteristicUUIDv3");
                            Container container;
                            if ((container = findContainer(cid2)) != null) {
                                Device device;
                                // The device must exist and report itself initialized before its
                                // connection routine is touched.
                                if ((device = container.getDevice()) != null && device.isInitialized()) {
                                    // The cast requires the routine to be an
                                    // AsConnectionRoutineV3; any other routine type throws
                                    // ClassCastException here.
                                    AsConnectionRoutineV3 cr = (AsConnectionRoutineV3) device.getConnectionRoutine();
                                    if (cr != null) {
                                        cr.readBufferServices(device,0);
                                    }
                                }
                            }
                        }
                        if (uuid.equals(BLEDefinitions.ASEnvDataCharactUUID)) {
                            AppLog.info("ASEnvDataCharactUUID");
                            handleEnvData(cid2);
                        }
                        if (uuid.equals(BLEDefinitions.ASBatteryCharactUUID)) {
                            AppLog.info("ASBatteryCharactUUID");
                            handleBatteryData(cid2);
                        }
                        if (uuid.equals(BLEDefinitions.ASAccDataCharactUUID)) {
                            AppLog.info("ASAccDataCharactUUID");
                            handleImpact(cid2);
                        }
                        // An activity characteristic read is only logged.
                        if (uuid.equals(BLEDefinitions.ASAccActivityCharactUUID)) {
                            AppLog.info("ASAccActivityCharactUUID");
                            AppLog.info("activity");
                        }
                    }
                    break;

                case BroadcastActions.DEVICE_CONNECTED_ACTION:
                    AppLog.info("DEVICE_CONNECTED_ACTION");
                    String did1 = intent.getStringExtra("com.ralrovo.device");
                    broadcastAction("DEVICE_CONNECTED_ACTION", null, did1);
                    break;

                case BroadcastActions.DEVICE_DISCONNECTED_ACTION:
                    AppLog.info("DEVICE_DISCONNECTED_ACTION");
                    String did2 = intent.getStringExtra("com.ralrovo.device");
                    broadcastAction("DEVICE_DISCONNECTED_ACTION", null, did2);
                    break;

                case BroadcastActions.USER_SYNCED_ACTION:
                    AppLog.info("USER_SYNCED_ACTION");
                    // Besides re-broadcasting, a user sync also refreshes the stored temperature
                    // units.
                    handleUserSynced();
                    break;

                case BroadcastActions.USER_IMAGE_SYNCED_ACTION:
                    AppLog.info("USER_IMAGE_SYNCED_ACTION");
                    broadcastAction("USER_IMAGE_SYNCED_ACTION", null, null);
                    break;

                // Cloud-reported impacts go through handleAccelerometerData, which looks only at
                // the newest point; sensor-reported impacts below go through handleImpactData,
                // which walks every point newer than the last stored one.
                case BroadcastActions.CONTAINER_CLOUD_IMPACT_DETECTED: {
                    String cid = intent.getStringExtra("com.ralrovo.container");
                    handleCloudImpact(cid);
                    break;
                }

                case BroadcastActions.CONTAINER_IMPACT_DETECTED: {
                    String cid = intent.getStringExtra("com.ralrovo.container");
                    handleImpact(cid);
                    break;
                }

                case BroadcastActions.CONTAINER_ENV_DATA_DETECTED: {
                    String cid = intent.getStringExtra("com.ralrovo.container");
                    handleEnvData(cid);
                    break;
                }

                case BroadcastActions.CONTAINER_ERROR_CODE_DETECTED:
                    AppLog.info("CONTAINER_ERROR_CODE_DETECTED Event has fired....................................................");
                    break;

                case BroadcastActions.CONTAINER_SYNCED_ACTION: {
                    AppLog.info("CONTAINER_SYNCED_ACTION");
                    String cid3 = intent.getStringExtra("com.ralrovo.container");
                    broadcastAction("CONTAINER_SYNCED_ACTION", cid3, "");
                    break;
                }
            }
        }
    };

    private void handleUserSynced() {
        broadcastAction("USER_SYNCED_ACTION", null, null);
        updateUnitsPreference();
    }

    /**
     * Maps the user's UNITS metadata to the Celsius flag: 0 means Celsius and any other value
     * means not Celsius. Any exception anywhere in the metadata lookup chain leaves units at 0, so
     * the fallback is Celsius.
     */
    private void updateUnitsPreference() {
        int units = 0;
        try {
            units = SystemManager.shared().getCloud().getUser().getMetadata().getInt("UNITS");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (units == 0) {
            AppSettings.useCelsius = true;

        } else {
            AppSettings.useCelsius = false;
        }
        // The chosen flag is also written to SpCache under UNITS, so it is kept beyond this
        // process.
        SpCache.putBoolean("UNITS", AppSettings.useCelsius);

    }

    /**
     * The env-read broadcast goes out before the lookup, so listeners hear it even when the
     * container is unknown or has no data.
     */
    private void handleEnvData(String cid) {
        broadcastAction("CONTAINER_ENV_READ_ACTION", cid, null);
        Container container = findContainer(cid);
        DataPoint.EnvironmentalDataPoint dataPoint = null;

        if (container != null) {
            // Only the newest point is taken, read under the lock; an empty or null list leaves
            // dataPoint null and nothing is saved.
            synchronized(lock) {
                if (container.getEnvironmentalData() != null && container.getEnvironmentalData().size() != 0) {
                    dataPoint = container.getEnvironmentalData().get(container.getEnvironmentalData().size() - 1);
                }
            }

            if (dataPoint != null) {

                // The reading time is converted to UTC and formatted with the full date-time
                // pattern; saveEnvRecord later reparses this same string to get the hour.
                Date reportedDate = CalendarUtil.toUtc(dataPoint.getDate());
                String reportedDateStr = CalendarUtil.formatDate(reportedDate, DateFormat.dateTimePattern);
                float humidity = (float) dataPoint.getHumidity();
                float temperature = (float) dataPoint.getTemperature();

                saveEnvRecord(cid, reportedDateStr, humidity, temperature);

                // Four separate alert checks run on the same container, each with a different
                // code; all four run for every saved reading.
                NotificationHelper.checkAndSendAlerts(getApplicationContext(), container, 8);
                NotificationHelper.checkAndSendAlerts(getApplicationContext(), container, 16);
                NotificationHelper.checkAndSendAlerts(getApplicationContext(), container, 2);
                NotificationHelper.checkAndSendAlerts(getApplicationContext(), container, 4);
            }
        }
    }

    /**
     * Broadcasts the battery read, then compares only the newest battery point against the
     * container's threshold.
     */
    private void handleBatteryData(String cid) {
        broadcastAction("CONTAINER_BATTERY_READ_ACTION", cid, null);

        DataPoint.BatteryDataPoint dataPoint = null;

        Container container = findContainer(cid);
        if (container != null) {

            if (container.getBatteryData() != null && container.getBatteryData().size() != 0) {
                dataPoint = container.getBatteryData().get(container.getBatteryData().size() - 1);
            }

            if(dataPoint != null) {

                // The threshold comes from the container's BTV metadata, defaulting to 15 when
                // absent.
                int batThresh =  container.getMetadataInt("BTV",15);

                // The alert fires only when the scaled battery is strictly below the threshold:
                // with the default 15, a value of 14 sends a notification and 15 does not.
                if(batThresh > dataPoint.getScaledBattery()){
                    AppLog.debug("battery alert " + dataPoint.getScaledBattery());
                    sendNotification(getString(R.string.battery_alert, dataPoint.getScaledBattery(), containerDisplayName(container.getName())));
                }
            }
        }
     }

    /**
     * Does nothing unless the container is found and has a device attached.
     */
    private void handleCloudImpact(String cid) {
       Container container;
        if ((container = findContainer(cid)) != null) {
            if(container.getDevice() != null) {
                handleAccelerometerData(cid);
            }
        }
    }

    /**
     * Same guard as the cloud path: a known container with a device attached.
     */
    private void handleImpact(String cid) {
        Container container;
        if ((container = findContainer(cid)) != null) {
            if(container.getDevice() != null) {
                handleImpactData(cid);
            }
        }
    }

    /**
     * Linear scan of every container known to the container manager; returns the first identifier
     * match, or null when none matches. cid.equals is called first, so cid must not be null.
     */
    private Container findContainer(String cid) {
        for (Container c : SystemManager.shared().getContainerManager().getContainers()) {
            if (cid.equals(c.getIdentifier())) {
                return c;
            }
        }
        return null;
    }

    /**
     * Stores only the newest accelerometer point as an impact record; unlike handleImpactData,
     * this path sends no hub notification.
     */
    private void handleAccelerometerData(String cid) {

        Container container = findContainer(cid);
        if(container != null) {
            ImpactRecord impactRecord = new ImpactRecord();
            DataPoint.AccelerometerDataPoint accDataPoint = null;

            if (container.getAccelerometerData() != null && container.getAccelerometerData().size() != 0) {
                accDataPoint = container.getAccelerometerData().get(container.getAccelerometerData().size() - 1);
            }

            if(accDataPoint != null){
                impactRecord.setContainerId(cid);
                impactRecord.setMagnitude((float) accDataPoint.getMagnitude());
                impactRecord.setDate(CalendarUtil.formatDate(CalendarUtil.toUtc(accDataPoint.getDate()), DateFormat.dateTimeMillisPattern));
                // Both times are reduced to whole minutes since the epoch by integer division, so
                // the difference counts minute boundaries crossed: a point at 12:20:10 read at
                // 12:30:59 gives 30 - 20 = 10.
                long kmsData = (new Date()).getTime()/(1000*60);
                long kaccData = accDataPoint.getDate().getTime()/(1000*60);
                long kdiff = kmsData - kaccData;
                // Status 0 is set only when alerts are enabled and the point is at most 10 minutes
                // old; otherwise status 1 is stored.
                if(AppSettings.alertsEnabled && kdiff <= 10){
                    impactRecord.setNotificationStatus(0);
                }else {
                    impactRecord.setNotificationStatus(1);
                }

                saveImpactRecord(impactRecord);
                // The impact threshold comes from GFV metadata, defaulting to 9.0; the comparison
                // is inclusive, so a magnitude of exactly 9.0 counts as over it.
                double g_val = container.getMetadataDouble( "GFV", 9.0 );
                AppLog.debug("accelerometer " + accDataPoint.getMagnitude() );
                if (g_val <= accDataPoint.getMagnitude()){
                    AppLog.debug("accelerometer alert " + accDataPoint.getMagnitude() );
                    if( AppSettings.alertsEnabled){
                        broadcastAction("CONTAINER_ACC_READ_ACTION",cid, "" );
                    }
                }
            }
      }
    }

    /**
     * Saves every accelerometer point newer than the last impact already in the database, and
     * notifies the hubs for each one at or over the GFV threshold.
     */
    private void handleImpactData(String cid) {

        Container container = findContainer(cid);
        // The container must exist and have at least one accelerometer point, otherwise nothing
        // happens.
        if(container != null && container.getAccelerometerData() != null && container.getAccelerometerData().size() != 0) {
            ImpactRecord impactRecord = new ImpactRecord();

            // Execute impact data logging

            Date date = CalendarUtil.now();
            DatabaseUtil dbUtil = DatabaseUtil.getInstance(getApplicationContext());
            List<ImpactRecord> impacts = dbUtil.listImpacts(container.getIdentifier());
            // After the reverse sort, index 0 holds the greatest record under ImpactRecord's
            // ordering, and its date is used as the cut-off for new points.
            Collections.sort(impacts, Collections.reverseOrder());
            SimpleDateFormat impactDateFormat = null;
            try {
                impactDateFormat = new SimpleDateFormat(DateFormat.dateTimeMillisPattern, Locale.getDefault());
            } catch (Exception e) {
                e.printStackTrace();
            }
            Date lastImpactDate;
            // With no stored impacts, the cut-off is the container's FIRSTPAIRTIME metadata,
            // parsed with the hour-with-zone pattern.
            if (impacts == null || impacts.size() == 0) {
                try {
                    String firstPairDate = container.getMetadata().getString("FIRSTPAIRTIME");
                    lastImpactDate = CalendarUtil.parseDateLogged(firstPairDate, DateFormat.hourWithZonePattern);
                } catch (Exception e) {
                    // If the pair time is missing or unparsable, the cut-off becomes the start of
                    // the current local hour; only minutes and seconds are zeroed, so 14:37:22
                    // becomes 14:00:00 with the current milliseconds kept.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    lastImpactDate = cal.getTime();
                    e.printStackTrace();
                }
            } else {
                impacts.get(0).getDate();
                try {
                    // Stored dates are tried first with the millisecond pattern, then with the
                    // plain date-time pattern; if both fail, the current time is used, so no point
                    // counts as new.
                    lastImpactDate = impactDateFormat.parse(impacts.get(0).getDate());
                    AppLog.info("Successfully parsed date string with Milliseconds..........");
                } catch (ParseException e) {
                    try {
                        AppLog.info("Couldn't parse with Milliseconds. Attempting to parse without milliseconds.....");
                        lastImpactDate = new SimpleDateFormat(DateFormat.dateTimePattern,Locale.getDefault()).parse(impacts.get(0).getDate());
                    } catch (ParseException ex) {
                        lastImpactDate = date;
                        ex.printStackTrace();
                    }
                }
            }

            // Null points are skipped. A point counts as new only if its UTC time is strictly
            // after the cut-off, so a point at exactly the cut-off is not saved again.
            for (DataPoint.AccelerometerDataPoint accDataPoint : container.getAccelerometerData()) {
                if (accDataPoint == null) {
                } else {
                    accDataPoint.getDate();
                    if (CalendarUtil.toUtc(accDataPoint.getDate()).after(lastImpactDate)) {
                        impactRecord.setContainerId(cid);
                        impactRecord.setMagnitude((float) accDataPoint.getMagnitude());
                        impactRecord.setDate(CalendarUtil.formatDate(CalendarUtil.toUtc(accDataPoint.getDate()), DateFormat.dateTimeMillisPattern));
                        // Unlike the cloud path there is no age check here: every new point gets
                        // status 0 while alerts are enabled and 1 otherwise.
                        if (AppSettings.alertsEnabled) {
                            impactRecord.setNotificationStatus(0);
                        } else {
                            impactRecord.setNotificationStatus(1);
                        }

                        // The same ImpactRecord instance is refilled and passed to saveImpact for
                        // each qualifying point.
                        saveImpactRecord(impactRecord);
                        double g_val = container.getMetadataDouble("GFV", 9.0);
                        AppLog.debug("accelerometer " + accDataPoint.getMagnitude());
                        // At or over the threshold, the broadcast still depends on alertsEnabled,
                        // but the hub notification below is sent in either case.
                        if (g_val <= accDataPoint.getMagnitude()) {
                            AppLog.debug("accelerometer alert " + accDataPoint.getMagnitude());
                            if (AppSettings.alertsEnabled) {
                                broadcastAction("CONTAINER_ACC_READ_ACTION", cid, "");
                            }
                            // The magnitude is rounded to hundredths only for the message text;
                            // the saved record keeps the unrounded value.
                            float roundedVal = Common.roundToHundredths(impactRecord.getMagnitude());
                            sendNotification(getString(R.string.impact_alert, roundedVal, containerDisplayName(container.getName())));
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a one-sample hourly record in which the single reading serves as the average, minimum
     * and maximum for both humidity and temperature.
     */
    private void saveEnvRecord(String cid, String reportedDateStr, float humidity, float temperature) {
        EnvironmentRecord hourlyRecord = new EnvironmentRecord();

        hourlyRecord.setContainerId(cid);
        hourlyRecord.setSampleCount(1);

        // The record's own date is the reading time reformatted to the hour pattern, while the
        // four min/max dates keep the full reading time.
        String cleanDate = CalendarUtil.convertDateFormat(reportedDateStr, DateFormat.dateTimePattern, DateFormat.hourPattern);
        hourlyRecord.setDate(cleanDate);

        hourlyRecord.setHumidity(humidity);
        hourlyRecord.setTemperature(temperature);

        hourlyRecord.setMinHumidity(humidity);
        hourlyRecord.setMinHumidityDate(reportedDateStr);

        hourlyRecord.setMaxHumidity(humidity);
        hourlyRecord.setMaxHumidityDate(reportedDateStr);

        hourlyRecord.setMinTemperature(temperature);
        hourlyRecord.setMinTemperatureDate(reportedDateStr);

        hourlyRecord.setMaxTemperature(temperature);
        hourlyRecord.setMaxTemperatureDate(reportedDateStr);

        // The record is passed to saveHourly as built.
        DatabaseUtil.getInstance(getApplicationContext()).saveHourly(hourlyRecord);
    }

    private void saveImpactRecord(ImpactRecord record) {
        DatabaseUtil.getInstance(getApplicationContext()).saveImpact(record);
    }

    /**
     * A null or empty container name is replaced in alert text by a fixed generic label.
     */
    private String containerDisplayName(String name) {
        return (name == null || name.length() == 0) ? "your Contoso Sensor" : name;
    }

    /**
     * Sends the message to all of the cloud user's hubs under the app name as title; the callback
     * only logs success or failure, and nothing is retried.
     */
    public void sendNotification(String message) {
        SystemManager.shared().getCloud().getUser().notifyAllHubs(getString(R.string.app_name), message, new Callback() {
            @Override
            public void onSuccess() {
                AppLog.debug("Notification sent successfully");
            }
            @Override
            public void onFailure(Throwable e) {
                AppLog.debug("Error sending notification " + e.toString());
            }
        });
    }
}
