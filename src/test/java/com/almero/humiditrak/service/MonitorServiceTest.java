/*
 * Drives the monitoring path end to end under Robolectric. A signed-in user is synced with a unit
 * setting, and a paired sensor logs environment and impact readings and pushes a state. The first
 * test then checks what was stored in the local database, which alert messages the fake cloud
 * received and which broadcasts were relayed. The second test feeds push messages to the Firebase
 * messaging service: the hotline-sourced one must reach Hotline, the plain one must be logged, and
 * exactly one notification broadcast must be seen.
 */
package com.almero.humiditrak.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import com.almero.humiditrak.ListTestSupport;
import com.almero.humiditrak.app.AppSettings;
import com.almero.humiditrak.model.EnvironmentRecord;
import com.almero.humiditrak.ui.activity.MyInstrumentActivity;
import com.almero.humiditrak.utils.DatabaseUtil;
import com.freshdesk.hotline.Hotline;
import com.google.firebase.messaging.RemoteMessage;

import ralrovo.BroadcastManager;
import ralrovo.Container;
import ralrovo.RalrovoFirebaseMessagingService;
import ralrovo.SystemManager;

public class MonitorServiceTest extends ListTestSupport {

    /**
     * Identifier the fake sensor pushes after each batch of logged readings; each push is followed
     * by a two-second idle for the service to store and alert.
     */
    private static final String ERROR_STATE = "5030c190-3e9d-11e6-ac61-9e71128cae77";

    @Test
    public void readingsAndImpactsAreStoredAndAlertedInTheUsersUnit() throws JSONException {
        MyInstrumentActivity list = signIn();
        // The user's unit as a sync of the user brings it.
        SystemManager.shared().getCloud().getUser().setMetadata(new JSONObject().put("UNITS", 1));
        // The sync broadcast is sent and idled before the check, because with UNITS set to 1 the
        // assertion below expects useCelsius to be false and the temperature alert to read in °F.
        BroadcastManager.sendBroadcast("com.ralrovo.user.synced", null);
        idle(Duration.ZERO);
        assertFalse(AppSettings.useCelsius);
        sensor.battery = 10;
        Container container = pair(list);
        // A temperature of 32 comes out as 90°F in the alert: 32 × 1.8 + 32 = 89.6, rounded.
        sensor.logEnvironment(sensor.clock(), 75, 32);
        // An impact of 8 on each of three axes has a magnitude of √(3 × 8²) ≈ 13.86, which is the
        // g-force expected below.
        sensor.logImpact(sensor.clock(), 8, 8, 8);
        sensor.push(ERROR_STATE);
        idle(Duration.ofSeconds(2));

        DatabaseUtil db = DatabaseUtil.getInstance(app);
        // These are the hourly records between the "0" and "9" bounds; the reading is stored under
        // its hour, so its date ends in ":00:00".
        List<EnvironmentRecord> hours = db.listHourly(container.getIdentifier(), "0", "9");
        assertEquals(1, hours.size());
        assertTrue(hours.get(0).getDate().endsWith(":00:00"));
        assertEquals(75, hours.get(0).getHumidity(), 0);
        assertEquals(13.86, db.listImpacts(container.getIdentifier()).get(0).getGForce(), 0.01);
        // Each alert is a request of its own, so the cloud may take them in any order.
        assertEquals(Set.of("Battery low (0%) on your Contoso Sensor.", "High humidity (75%) at your Acme Sensor.",
                "High temperature (90\u00b0F) at your Acme Sensor.", "Impact of 13.86g at your Contoso Sensor."), Set.copyOf(messages()));
        // Collects the action of every broadcast the app sent, so the test can check that the
        // service relayed the sync, the connection and each kind of reading.
        List<String> relayed = shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
        assertTrue(relayed.containsAll(List.of("USER_SYNCED_ACTION", "DEVICE_CONNECTED_ACTION", "CONTAINER_ENV_READ_ACTION",
                "CONTAINER_BATTERY_READ_ACTION", "CONTAINER_ACC_READ_ACTION")));

        // Within the hour, a second high reading is stored but not alerted again.
        sensor.logEnvironment(sensor.clock(), 76, 33);
        sensor.push(ERROR_STATE);
        idle(Duration.ofSeconds(2));
        assertEquals(2, db.listHourly(container.getIdentifier(), "0", "9").size());
        assertEquals(4, messages().size());
    }

    @Test
    public void aPushReachesTheMonitorAndHotlinesOwnGoToHotline() {
        signIn();
        // Builds and creates the messaging service so onMessageReceived can be called on it
        // directly.
        RalrovoFirebaseMessagingService messaging = Robolectric.buildService(RalrovoFirebaseMessagingService.class).create().get();
        // Hotline's message count is read first, so the check below counts only this test's
        // message.
        int hotline = Hotline.getFcmMessages();

        messaging.onMessageReceived(new RemoteMessage(Map.of(), "Cello", "Humidity is low"));
        // A "source" of "hotline" in the message data is what sends this message to Hotline rather
        // than to the monitor.
        messaging.onMessageReceived(new RemoteMessage(Map.of("source", "hotline"), "Support", "A reply"));
        idle(Duration.ZERO);

        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("Remote Notification received: Cello Humidity is low")));
        assertEquals(hotline + 1, Hotline.getFcmMessages());
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> intent.getAction().equals("com.ralrovo.hub.notification.detected")).count());
    }

    /**
     * The message text of each notification the fake cloud received, in arrival order.
     */
    private List<String> messages() {
        return cloud.notifications().stream().map(n -> n.get("message").getAsString()).collect(Collectors.toList());
    }
}
