/*
 * Turns a connected sensor's recent readings into push alerts for temperature or humidity outside
 * set limits, and limits how often they are sent per container. checkAndSendAlerts reads
 * thresholds and timing from the container's metadata, then looks up the last stored alert time
 * for that reading kind. Only when enough time has passed does it ask the database for an hourly
 * summary that starts one averaging window before the newest reading. If the summary crosses the
 * threshold, the summary's date is saved in UTC as the new last alert time, and a formatted
 * message goes out through sendNotificationToAllHubs.
 */
package com.almero.humiditrak.utils;

import android.content.Context;

import ralrovo.Callback;
import ralrovo.Container;
import ralrovo.DataPoint;
import ralrovo.Device;
import ralrovo.SystemManager;

import com.ralrovo.app.R;
import com.almero.humiditrak.model.EnvironmentRecord;
import com.almero.humiditrak.app.AppSettings;
import com.almero.humiditrak.utils.Calibration.CalibrationUtil;
import com.logging.core.AppLog;

import java.util.Calendar;
import java.util.Date;

/**
 * Stateless helper: every member is static, and all lasting alert state lives in the database
 * reached through DatabaseUtil.
 */
public class NotificationHelper {

    /**
     * Checks one alert kind for one container and sends at most one notification. alertType must
     * be 2, 4, 8 or 16; any other value matches no case and does nothing. Once the time check
     * passes, the container's environmental data must hold at least one reading, because the
     * newest entry is read at size() - 1.
     */
    public static void checkAndSendAlerts(
            Context context,
            Container container,
            int alertType
    ) {
        // Skips every check unless the device is connected over BLE right now, so a disconnected
        // sensor neither triggers nor records alerts.
        if (container.getDevice().getBLEState() != Device.BLEState.BLE_STATE_CONNECTED) return;

        // Humidity thresholds come from metadata with fractional defaults of 0.6 and 0.4 and pass
        // through Common.toPercent before use. They are then compared with calibrated humidity on
        // that converted scale.
        float highHumidityThreshold = Common.toPercent((float) container.getMetadataDouble("HHMD", 0.6f));
        float lowHumidityThreshold = Common.toPercent((float) container.getMetadataDouble("LHMD", 0.4f));
        // Temperature thresholds are used as stored. The summary temperature is compared with them
        // directly, and only the value shown in the message is converted to Fahrenheit later.
        float highTemperatureThreshold = (float) container.getMetadataDouble("HTEMP", 29.69f);
        float lowTemperatureThreshold = (float) container.getMetadataDouble("LTEMP", 4.44f);

        String contId = container.getIdentifier();

        // The unit letter only labels the message; it does not change any comparison.
        String tempUnit = AppSettings.useCelsius ? "C" : "F";

        // alertType: 2 = low temperature, 4 = high temperature, 8 = low humidity, 16 = high humidity.
        // Stored alert dates are kept per kind: 1 = temperature, 0 = humidity.
        switch (alertType) {
            case 2: {
                // Temperature checks default to a one-hour reminder interval and a zero averaging
                // window, so the summary starts at the hour of the newest reading.
                int tReminderTimeSeconds = container.getMetadataInt("TREMINDERTIME", 3600);
                int tAveragingWindowSeconds = container.getMetadataInt("TAVERAGINGWINDOW", 0);

                // Kind 1 is one temperature record shared by the low and high cases, so a
                // low-temperature alert also delays the next high-temperature alert, and the
                // reverse.
                String lastAlertDateStr = DatabaseUtil.getInstance(context)
                        .getAlertDate(container.getIdentifier(), 1);

                Date lastAlertDate = null;
                // Null or empty means no alert has been stored yet. lastAlertDate then stays null,
                // and the time check below passes.
                if (lastAlertDateStr != null && !lastAlertDateStr.equals("")) {
                    lastAlertDate = CalendarUtil.parseDateLogged(lastAlertDateStr, DateFormat.dateTimePattern);
                }

                // Time check: it passes when nothing was stored, or when the current time,
                // converted to UTC to match the stored value, is at least 99% of the reminder
                // interval past the last alert. With the 3600 s default, 0.99 * 3,600,000 ms =
                // 3,564,000 ms, so a check 59.4 minutes after the last alert already passes.
                if (lastAlertDate == null || CalendarUtil.toUtc(Calendar.getInstance().getTime()).getTime() - lastAlertDate.getTime() >= 0.99f * (tReminderTimeSeconds * 1000)) {
                    DataPoint.EnvironmentalDataPoint lastReading = (DataPoint.EnvironmentalDataPoint) container.getEnvironmentalData().get(container.getEnvironmentalData().size() - 1);

                    // The averaging window is measured back from the newest reading's timestamp,
                    // not from the current time. Formatting with hourPattern then turns the start
                    // into an hour string.
                    Date startAt = new Date(lastReading.getDate().getTime() - (tAveragingWindowSeconds * 1000));
                    String startDate = CalendarUtil.formatDate(startAt, DateFormat.hourPattern);

                    // The end date is null, so the summary covers everything from startDate
                    // onward. A null result means there was no data, and nothing is sent.
                    EnvironmentRecord tempSummary = DatabaseUtil.getInstance(context).summarizeHourlyBetween(contId, startDate, null);
                    // The low alert fires at or below the threshold; being equal counts as
                    // crossing it.
                    if (tempSummary != null && tempSummary.getTemperature() <= lowTemperatureThreshold) {
                        // Update when a record already exists, otherwise insert, so each container
                        // keeps one temperature record. The stored time is the summary's own date
                        // converted to UTC, and the next time check measures from it.
                        if (lastAlertDateStr != null && !"".equals(lastAlertDateStr)) {
                            DatabaseUtil.getInstance(context)
                                    .updateAlertDate(
                                            container.getIdentifier(),
                                            CalendarUtil.formatDate(
                                                    CalendarUtil.toUtc(
                                                            CalendarUtil.parseDate(tempSummary.getDate(), DateFormat.dateTimePattern)
                                                    ), DateFormat.dateTimePattern),
                                            1
                                    );
                        } else {
                            DatabaseUtil.getInstance(context)
                                    .insertAlert(
                                            container.getIdentifier(),
                                            CalendarUtil.formatDate(
                                                    CalendarUtil.toUtc(
                                                            CalendarUtil.parseDate(tempSummary.getDate(), DateFormat.dateTimePattern)
                                                    ), DateFormat.dateTimePattern),
                                            1
                                    );
                        }

                        // The temperature is rounded to a whole number after any
                        // Celsius-to-Fahrenheit conversion, so it matches the unit letter sent
                        // with it.
                        sendLowTemperatureAlert(
                                context,
                                (AppSettings.useCelsius) ? Math.round(tempSummary.getTemperature())
                                        : Math.round(Common.celsiusToFahrenheit(tempSummary.getTemperature())),
                                tempUnit,
                                container.getName()
                        );
                    }
                }
                break;
            }
            // Same flow as the low-temperature case, with the same reminder interval, window and
            // kind 1 record; only the direction of the comparison and the message differ.
            case 4: {
                int tReminderTimeSeconds = container.getMetadataInt("TREMINDERTIME", 3600);
                int tAveragingWindowSeconds = container.getMetadataInt("TAVERAGINGWINDOW", 0);

                String lastAlertDateStr = DatabaseUtil.getInstance(context)
                        .getAlertDate(container.getIdentifier(), 1);

                Date lastAlertDate = null;
                if (lastAlertDateStr != null && !lastAlertDateStr.equals("")) {
                    lastAlertDate = CalendarUtil.parseDateLogged(lastAlertDateStr, DateFormat.dateTimePattern);
                }

                if (lastAlertDate == null || CalendarUtil.toUtc(Calendar.getInstance().getTime()).getTime() - lastAlertDate.getTime() >= 0.99f * (tReminderTimeSeconds * 1000)) {
                    DataPoint.EnvironmentalDataPoint lastReading = (DataPoint.EnvironmentalDataPoint) container.getEnvironmentalData().get(container.getEnvironmentalData().size() - 1);

                    Date startAt = new Date(lastReading.getDate().getTime() - (tAveragingWindowSeconds * 1000));
                    String startDate = CalendarUtil.formatDate(startAt, DateFormat.hourPattern);

                    EnvironmentRecord tempSummary = DatabaseUtil.getInstance(context).summarizeHourlyBetween(contId, startDate, null);
                    // The high alert fires at or above the threshold.
                    if (tempSummary != null && tempSummary.getTemperature() >= highTemperatureThreshold) {

                        if (lastAlertDateStr != null && !"".equals(lastAlertDateStr)) {
                            DatabaseUtil.getInstance(context)
                                    .updateAlertDate(container.getIdentifier(),
                                            CalendarUtil.formatDate(
                                                    CalendarUtil.toUtc(
                                                            CalendarUtil.parseDate(tempSummary.getDate(), DateFormat.dateTimePattern)
                                                    ), DateFormat.dateTimePattern),
                                            1);

                        } else {
                            DatabaseUtil.getInstance(context)
                                    .insertAlert(container.getIdentifier(),
                                            CalendarUtil.formatDate(
                                                    CalendarUtil.toUtc(
                                                            CalendarUtil.parseDate(tempSummary.getDate(), DateFormat.dateTimePattern)
                                                    ), DateFormat.dateTimePattern),
                                            1);
                        }

                        sendHighTemperatureAlert(
                                context,
                                (AppSettings.useCelsius) ? Math.round(tempSummary.getTemperature())
                                        : Math.round(Common.celsiusToFahrenheit(tempSummary.getTemperature())),
                                tempUnit,
                                container.getName()
                        );
                    }
                }
                break;
            }
            case 8: {
                // Humidity defaults are longer: an 8-hour reminder (28,800 s) and a 24-hour
                // averaging window (86,400 s). With the default reminder, the time check passes
                // after 0.99 * 28,800,000 ms = 28,512,000 ms, about 7 h 55 min.
                int hReminderTimeSeconds = container.getMetadataInt("HREMINDERTIME", (60 * 60 * 8));
                int hAveragingWindowSeconds = container.getMetadataInt("HAVERAGINGWINDOW", (60 * 60 * 24));

                // Kind 0 is one humidity record shared by the low and high humidity cases.
                String lastAlertDateStr = DatabaseUtil.getInstance(context)
                        .getAlertDate(container.getIdentifier(), 0);

                Date lastAlertDate = null;
                if (lastAlertDateStr != null && !lastAlertDateStr.equals("")) {
                    lastAlertDate = CalendarUtil.parseDateLogged(lastAlertDateStr, DateFormat.dateTimePattern);
                }

                if (lastAlertDate == null || CalendarUtil.toUtc(Calendar.getInstance().getTime()).getTime() - lastAlertDate.getTime() >= 0.99f * (hReminderTimeSeconds * 1000)) {
                    DataPoint.EnvironmentalDataPoint lastReading = (DataPoint.EnvironmentalDataPoint) container.getEnvironmentalData().get(container.getEnvironmentalData().size() - 1);

                    Date startAt = new Date(lastReading.getDate().getTime() - (hAveragingWindowSeconds * 1000));
                    String startDate = CalendarUtil.formatDate(startAt, DateFormat.hourPattern);

                    EnvironmentRecord humidSummary = DatabaseUtil.getInstance(context).summarizeHourlyBetween(contId, startDate, null);
                    if (humidSummary != null) {
                        // The raw summary humidity is calibrated for this device before the
                        // comparison, and the calibrated value is also the one the message
                        // reports.
                        float calibratedHumidity = CalibrationUtil.calibrateHumidity(
                                container.getDevice(), humidSummary.getHumidity()
                        );

                        if (calibratedHumidity <= lowHumidityThreshold) {
                            // Same update-or-insert as the temperature cases, but against the
                            // humidity record, kind 0.
                            if (lastAlertDateStr != null && !"".equals(lastAlertDateStr)) {
                                DatabaseUtil.getInstance(context)
                                        .updateAlertDate(container.getIdentifier(),
                                                CalendarUtil.formatDate(
                                                        CalendarUtil.toUtc(
                                                                CalendarUtil.parseDate(humidSummary.getDate(), DateFormat.dateTimePattern)
                                                        ), DateFormat.dateTimePattern),
                                                0);

                            } else {
                                DatabaseUtil.getInstance(context)
                                        .insertAlert(container.getIdentifier(),
                                                CalendarUtil.formatDate(
                                                        CalendarUtil.toUtc(
                                                                CalendarUtil.parseDate(humidSummary.getDate(), DateFormat.dateTimePattern)
                                                        ), DateFormat.dateTimePattern),
                                                0);
                            }

                            sendLowHumidityAlert(
                                    context,
                                    Math.round(calibratedHumidity),
                                    container.getName()
                            );
                        }
                    }
                }
                break;
            }
            // Mirror of the low-humidity case, comparing at or above the high threshold.
            case 16: {
                int hReminderTimeSeconds = container.getMetadataInt("HREMINDERTIME", (60 * 60 * 8));
                int hAveragingWindowSeconds = container.getMetadataInt("HAVERAGINGWINDOW", (60 * 60 * 24));

                String lastAlertDateStr = DatabaseUtil.getInstance(context)
                        .getAlertDate(container.getIdentifier(), 0);

                Date lastAlertDate = null;
                if (lastAlertDateStr != null && !lastAlertDateStr.equals("")) {
                    lastAlertDate = CalendarUtil.parseDateLogged(lastAlertDateStr, DateFormat.dateTimePattern);
                }

                if (lastAlertDate == null || CalendarUtil.toUtc(Calendar.getInstance().getTime()).getTime() - lastAlertDate.getTime() >= 0.99f * (hReminderTimeSeconds * 1000)) {
                    DataPoint.EnvironmentalDataPoint lastReading = (DataPoint.EnvironmentalDataPoint) container.getEnvironmentalData().get(container.getEnvironmentalData().size() - 1);

                    Date startAt = new Date(lastReading.getDate().getTime() - (hAveragingWindowSeconds * 1000));
                    String startDate = CalendarUtil.formatDate(startAt, DateFormat.hourPattern);

                    EnvironmentRecord humidSummary = DatabaseUtil.getInstance(context).summarizeHourlyBetween(contId, startDate, null);
                    if (humidSummary != null) {
                        float calibratedHumidity = CalibrationUtil.calibrateHumidity(
                                container.getDevice(), humidSummary.getHumidity()
                        );

                        if (calibratedHumidity >= highHumidityThreshold) {
                            if (lastAlertDateStr != null && !"".equals(lastAlertDateStr)) {
                                DatabaseUtil.getInstance(context)
                                        .updateAlertDate(container.getIdentifier(),
                                                CalendarUtil.formatDate(
                                                        CalendarUtil.toUtc(
                                                                CalendarUtil.parseDate(humidSummary.getDate(), DateFormat.dateTimePattern)
                                                        ), DateFormat.dateTimePattern),
                                                0);

                            } else {
                                DatabaseUtil.getInstance(context)
                                        .insertAlert(container.getIdentifier(),
                                                CalendarUtil.formatDate(
                                                        CalendarUtil.toUtc(
                                                                CalendarUtil.parseDate(humidSummary.getDate(), DateFormat.dateTimePattern)
                                                        ), DateFormat.dateTimePattern),
                                                0);

                            }

                            sendHighHumidityAlert(
                                    context,
                                    Math.round(calibratedHumidity),
                                    container.getName()
                            );
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds the message from the app's string resource, with value, unit and sensor name as
     * format arguments in that order, then sends it to all hubs.
     */
    private static void sendLowTemperatureAlert(Context c, long currentTemperature, String temperatureUnit, String sensorName) {
        String message = c.getString(
                R.string.low_temperature_alert,
                currentTemperature,
                temperatureUnit,
                sensorNameOrDefault(sensorName)
        );
        sendNotificationToAllHubs(c, message);
    }

    private static void sendHighTemperatureAlert(Context c, long currentTemperature, String temperatureUnit, String sensorName) {
        String message = c.getString(
                R.string.high_temperature_alert,
                currentTemperature,
                temperatureUnit,
                sensorNameOrDefault(sensorName)
        );
        sendNotificationToAllHubs(c, message);
    }

    /**
     * Humidity messages take no unit argument; the resource gets only the rounded value and the
     * sensor name.
     */
    private static void sendLowHumidityAlert(Context c, long currentHumidity, String sensorName) {
        String message = c.getString(
                R.string.low_humidity_alert,
                currentHumidity,
                sensorNameOrDefault(sensorName)
        );
        sendNotificationToAllHubs(c, message);
    }

    private static void sendHighHumidityAlert(Context c, long currentHumidity, String sensorName) {
        String message = c.getString(
                R.string.high_humidity_alert,
                currentHumidity,
                sensorNameOrDefault(sensorName)
        );
        sendNotificationToAllHubs(c, message);
    }


    /**
     * Falls back to a fixed generic name when the container has no name, so the message never
     * shows an empty or null placeholder.
     */
    private static String sensorNameOrDefault(String sensorName) {
        if (sensorName == null || sensorName.length() == 0) {
            return "your Acme Sensor";
        } else {
            return sensorName;
        }
    }

    /**
     * Public, so it can also send messages that are not alerts. It sends through the cloud's
     * current user, with the app name as the title. The callback only logs the outcome, so a
     * failed send is not retried, and any alert date already stored by checkAndSendAlerts stays in
     * place and still delays the next alert.
     */
    public static void sendNotificationToAllHubs(Context c, String message) {

        SystemManager.shared()
                .getCloud()
                .getUser()
                .notifyAllHubs(
                        c.getString(R.string.app_name),
                        message,
                        new Callback(){

                            @Override
                            public void onSuccess() {
                                AppLog.debug("Notification sent successfully");
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                AppLog.debug("Error sending notification " + t.toString());
                            }
                        });
    }
}
