// The start: runs the app under Robolectric, its host here, with the stand-ins of Hosts for the
// phone, the cloud and the sensor. It starts the app from its launcher activity and goes through it
// as a person would, writing each screen to target/screens as a PNG (Robolectric's native
// graphics). Run it with the README's start command.
package standin.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import com.almero.humiditrak.ScreenTestSupport;
import com.almero.humiditrak.app.AppSettings;
import com.almero.humiditrak.service.MonitorService;
import com.almero.humiditrak.ui.activity.AddNewInstrumentActivity;
import com.almero.humiditrak.ui.activity.CropImageActivity;
import com.almero.humiditrak.ui.activity.DetailActivity;
import com.almero.humiditrak.ui.activity.DetailsActivity;
import com.almero.humiditrak.ui.activity.ImpactAlertSettingsActivity;
import com.almero.humiditrak.ui.activity.ImpactIncidentActivity;
import com.almero.humiditrak.ui.activity.LoginActivity;
import com.almero.humiditrak.ui.activity.MyInstrumentActivity;
import com.almero.humiditrak.ui.activity.SetHumidityAlertActivity;
import com.almero.humiditrak.ui.activity.SetImpactAlertLevelActivity;
import com.almero.humiditrak.ui.activity.SetLowBatteryAlertLevelActivity;
import com.almero.humiditrak.ui.activity.SetTemperatureAlertActivity;
import com.almero.humiditrak.ui.activity.SettingsActivity;
import com.almero.humiditrak.ui.activity.SignUpActivity;
import com.almero.humiditrak.ui.activity.SplashActivity;
import com.almero.humiditrak.ui.activity.TextViewActivity;
import com.freshdesk.hotline.Hotline;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.ralrovo.app.R;

import ralrovo.Container;
import ralrovo.RalrovoFirebaseMessagingService;
import ralrovo.SensorTestSupport;
import ralrovo.SystemManager;
import ralrovo.TestSdk;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends ScreenTestSupport {

    private int screens;

    @Test
    public void start() throws Exception {
        SplashActivity splash = launch();
        screen(splash, "splash");

        LoginActivity login = next(LoginActivity.class);
        screen(login, "login");

        tap(login, R.id.btn_sign_up);
        SignUpActivity signUp = next(SignUpActivity.class);
        type(signUp, R.id.et_first_name, "Ada");
        type(signUp, R.id.et_last_name, "Lovelace");
        type(signUp, R.id.et_email, EMAIL);
        type(signUp, R.id.et_password, PASSWORD);
        type(signUp, R.id.et_confirm_password, PASSWORD);
        ((CheckBox) signUp.findViewById(R.id.chk_terms)).setChecked(true);
        screen(signUp, "sign-up");
        tap(signUp, R.id.btn_done);
        await(signUp::isFinishing);
        shadowOf(login).receiveResult(new Intent(login, SignUpActivity.class), shadowOf(signUp).getResultCode(),
                shadowOf(signUp).getResultIntent());

        MyInstrumentActivity list = next(MyInstrumentActivity.class);
        screen(list, "instruments");

        MyInstrumentActivity again = instruments(list);
        alerts();
        oneInstrument(again);
    }

    /**
     * The instrument list: with the monitor service that the list starts running, no
     * sensor near, then pairing the one near and setting the new instrument up with a photo, its
     * row, the left menu, a push message, reconnecting, and logging out and in again.
     */
    private MyInstrumentActivity instruments(MyInstrumentActivity list) throws IOException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // A screen is drawn once a frame has laid out what changed.
        Duration frame = Duration.ofMillis(50);
        // The system creates the service that the list asked for.
        Robolectric.buildService(MonitorService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 0);
        looper.idle();
        shadowOf(app).getLatestPopupWindow().dismiss();
        Runnable confirm = () -> {
            tap(list, R.id.iv_toolbar_right);
            shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_confirm).performClick();
            await(() -> SystemManager.shared().getContainerManager().getContainers().size() == 1);
        };
        // The sensor's advertisements count once a second of real time, and the choice falls 30 s
        // after the first.
        Runnable search = () -> {
            for (int i = 0; i < 2; i++) {
                try {
                    Thread.sleep(1050);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                looper.idleFor(Duration.ofSeconds(1));
            }
            looper.idleFor(Duration.ofSeconds(30));
        };

        sensor.inRange = false;
        confirm.run();
        looper.idleFor(frame);
        screen(list, "pairing");
        looper.idleFor(Duration.ofSeconds(31));
        await(() -> list.findViewById(R.id.rl_connect_failed).getVisibility() == View.VISIBLE);
        looper.idleFor(frame);
        screen(list, "pairing-no-sensor");
        tap(list, R.id.tv_cancel);

        sensor.inRange = true;
        sensor.logEnvironment(sensor.clock(), 72, 21.5);
        confirm.run();
        search.run();
        await(() -> list.findViewById(R.id.rl_connect_succeeded).getVisibility() == View.VISIBLE);
        looper.idleFor(frame);
        screen(list, "paired");
        looper.idleFor(Duration.ofSeconds(3));

        AddNewInstrumentActivity add = next(AddNewInstrumentActivity.class);
        looper.idle();
        shadowOf(app).getLatestPopupWindow().dismiss();
        ((EditText) add.findViewById(R.id.et_instrument_name)).setText("Cello case");
        tap(add, R.id.value1);
        pick(4);
        tap(add, R.id.ctm_cirle_image_view_avatar);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_take_photo).performClick();
        Intent camera = shadowOf(add).getNextStartedActivity();
        Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(150, 90, 40));
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        Intent cropping = shadowOf(add).getNextStartedActivity();
        CropImageActivity crop = open(CropImageActivity.class, cropping);
        looper.idleFor(frame);
        screen(crop, "crop");
        tap(crop, R.id.buttonCrop);
        shadowOf(add).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        looper.idleFor(frame);
        screen(add, "new-instrument");
        tap(add, R.id.btn_done);
        SensorTestSupport.quiet();

        sensor.logImpact(sensor.clock(), 8, 8, 8);
        sensor.push("5030c190-3e9d-11e6-ac61-9e71128cae77");
        looper.idleFor(Duration.ofSeconds(2));
        SensorTestSupport.quiet();
        looper.idleFor(frame);
        screen(list, "instruments-paired");
        View row = ((ListView) list.findViewById(R.id.lv_instrument_list)).getChildAt(1);
        row.findViewById(R.id.tv_humidity).performClick();
        System.out.println("Tip: " + ((TextView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_tips)).getText());
        for (JsonObject alert : cloud.notifications()) {
            System.out.println("Alert sent to the hubs: " + alert.get("message").getAsString());
        }

        tap(list, R.id.iv_toolbar_left);
        looper.idleFor(frame);
        screen(list, "menu");
        tap(list, R.id.ctm_sb_units);
        looper.idleFor(frame);
        screen(list, "menu-fahrenheit");
        tap(list, R.id.tv_help);
        tap(list, R.id.tv_contact_support);
        System.out.println("Hotline: " + Hotline.getFaqRequests() + " FAQ and " + Hotline.getConversationRequests() + " conversation requests");
        tap(list, R.id.tv_version);
        TextViewActivity licences = next(TextViewActivity.class);
        looper.idleFor(frame);
        screen(licences, "licences");

        Robolectric.buildService(RalrovoFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(new HashMap<>(), "Cello case", "Humidity is high"));
        looper.idle();
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            if (log.msg.startsWith("Remote Notification received")) {
                System.out.println("MonitorService: " + log.msg);
            }
        }

        // Another phone takes the sensor off the instrument; Reconnect in its settings. The list
        // then reconnects when it shows again: here the app is opened again from its icon, as the
        // host cannot bring the first list back to the front.
        Container container = SystemManager.shared().getContainerManager().getContainers().get(0);
        container.getLinkingController().unlinkDevice(null);
        await(() -> container.getDevice() == null);
        ((ListView) list.findViewById(R.id.lv_instrument_list)).performItemClick(row, 1, 0);
        DetailActivity detail = next(DetailActivity.class);
        tap(detail, R.id.iv_toolbar_right);
        DetailsActivity settings = next(DetailsActivity.class);
        tap(settings, R.id.rl_reconnect);
        tap(settings, R.id.iv_toolbar_back);
        launch();
        next(LoginActivity.class);
        MyInstrumentActivity again = next(MyInstrumentActivity.class);
        looper.idleFor(frame);
        screen(again, "reconnecting");
        search.run();
        await(() -> again.findViewById(R.id.rl_connect_succeeded).getVisibility() == View.VISIBLE);
        looper.idleFor(frame);
        screen(again, "reconnected");
        looper.idleFor(Duration.ofSeconds(3));

        tap(again, R.id.iv_toolbar_left);
        tap(again, R.id.tv_logout);
        LoginActivity login = next(LoginActivity.class);
        looper.idleFor(frame);
        screen(login, "logged-out");
        type(login, R.id.et_email_address, EMAIL);
        type(login, R.id.et_password, PASSWORD);
        tap(login, R.id.btn_login);
        return next(MyInstrumentActivity.class);
    }

    /**
     * The alert and settings screens of an instrument whose container is linked to the stand-in
     * sensor. SettingsActivity is opened by its intent, as nothing in the app opens it, and it opens
     * the alert screens; each value is picked on the wheel and Done tapped.
     */
    private void alerts() throws IOException {
        sensor.logImpact(sensor.clock(), 0.5, 0.5, 12);
        // The instrument paired above, back from the cloud after signing in again.
        await(() -> !SystemManager.shared().getContainerManager().getContainers().isEmpty());
        Container paired = SystemManager.shared().getContainerManager().getContainers().get(0);
        // The sensor is connected again once its advertisement is seen; that counts in real time.
        for (int i = 0; i < 20 && (paired.getDevice() == null || paired.getDevice().getConnectionRoutine() == null); i++) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        AppSettings.currentContainerId = paired.getIdentifier();
        SettingsActivity settings = open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        screen(settings, "settings");

        tap(settings, R.id.rl_set_humidity);
        SetHumidityAlertActivity humidity = next(SetHumidityAlertActivity.class);
        tap(humidity, R.id.rl_maximum);
        pick(55);
        tap(humidity, R.id.rl_average_over_last);
        pick(4);
        screen(humidity, "humidity-alert");

        tap(settings, R.id.rl_set_temperature);
        SetTemperatureAlertActivity temperature = next(SetTemperatureAlertActivity.class);
        tap(temperature, R.id.rl_maximum);
        pick(40 + 28);
        screen(temperature, "temperature-alert");

        tap(settings, R.id.rl_set_low_battery_level);
        SetLowBatteryAlertLevelActivity battery = next(SetLowBatteryAlertLevelActivity.class);
        tap(battery, R.id.rl_low_battery);
        pick(20);
        screen(battery, "low-battery-level");

        tap(settings, R.id.rl_impact_alert_settings);
        ImpactAlertSettingsActivity impact = next(ImpactAlertSettingsActivity.class);
        impact.findViewById(R.id.ctm_sb_impact).performClick();
        TextView mode = impact.findViewById(R.id.tv_impact);
        await(() -> mode.getText().toString().equals(impact.getString(R.string.disable_accelerometer)));
        // The switch slides over.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        screen(impact, "impact-alert-settings");

        tap(settings, R.id.rl_set_impact_level);
        SetImpactAlertLevelActivity level = next(SetImpactAlertLevelActivity.class);
        tap(level, R.id.rl_minimum);
        pick(12 - 2);
        TextView threshold = level.findViewById(R.id.tv_minimum_data);
        await(() -> threshold.getText().toString().equals("12g"));
        screen(level, "impact-alert-level");

        screen(open(SettingsActivity.class, new Intent(app, SettingsActivity.class)), "settings-after");
        ImpactIncidentActivity impacts = open(ImpactIncidentActivity.class, new Intent(app, ImpactIncidentActivity.class));
        TestSdk.settle();
        screen(impacts, "impacts");
    }

    /**
     * One instrument: its history charts, impact list and details screen. Two more
     * instruments as pairing and the add screen leave them, Humidor with three days of readings
     * and some impacts stored as MonitorService stores them, and Cabinet without readings; the
     * list shows them when the person is back on it. The sensor near leaves the instrument paired
     * above, Humidor is relinked to it on the way and deleted at the end; Cabinet stays.
     */
    private void oneInstrument(MyInstrumentActivity list) throws Exception {
        Container paired = SystemManager.shared().getContainerManager().getContainers().get(0);
        paired.getLinkingController().unlinkDevice(null);
        await(() -> paired.getDevice() == null);
        Container humidor = instrument("Humidor", "Cigars", false);
        Container cabinet = instrument("Cabinet", "Wine", false);
        long hour = System.currentTimeMillis() / 3_600_000 * 3_600_000;
        for (int h = 0; h < 72; h++) {
            reading(humidor, new Date(hour - h * 3_600_000L), 66 + h % 5, 19 + h % 3);
        }
        for (int i = 0; i < 3; i++) {
            impact(humidor, new Date(hour - (30 - i * 13) * 3_600_000L), 2.5f + i * 1.75f);
        }
        // The list as the host keeps it: back on it, the person sees both.
        Field controller = ShadowActivity.class.getDeclaredField("controller");
        controller.setAccessible(true);
        @SuppressWarnings("unchecked")
        ActivityController<MyInstrumentActivity> host = (ActivityController<MyInstrumentActivity>) controller.get(shadowOf(list));
        host.pause().stop().restart().resume();

        DetailActivity detail = history(host, humidor);
        screen(detail, "history-humidity-hourly");
        detail.findViewById(R.id.bsbtn_temperature).findViewById(R.id.buttonClickArea).performClick();
        tap(detail, R.id.rd_daily);
        settle();
        frame(detail);
        View chart = detail.findViewById(R.id.ctm_line_view_data);
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, chart.getWidth() * 11 / 14f, 10, 0));
        screen(detail, "history-temperature-daily-tapped");
        tap(detail, R.id.rd_hourly);
        settle();
        frame(detail);
        screen(detail, "history-temperature-hourly");
        View scroller = detail.findViewById(R.id.hsv_line_view_container);
        long time = SystemClock.uptimeMillis();
        scroller.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 50, 0));
        for (int x = 110; x < 3000; x += 100) {
            scroller.dispatchTouchEvent(MotionEvent.obtain(time, time + x / 10, MotionEvent.ACTION_MOVE, x, 50, 0));
        }
        scroller.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP, 3000, 50, 0));
        settle();
        frame(detail);
        screen(detail, "history-older");
        detail.findViewById(R.id.bsbtn_impact).findViewById(R.id.buttonClickArea).performClick();
        settle();
        frame(detail);
        screen(detail, "impacts");

        tap(detail, R.id.iv_toolbar_right);
        DetailsActivity details = next(DetailsActivity.class);
        screen(details, "details");
        type(details, R.id.et_sensor_name, "Humidor & Co");
        details.findViewById(R.id.et_sensor_name).requestFocus();
        details.findViewById(R.id.value2).requestFocus();
        settle();
        tap(details, R.id.value1);
        pick(1);
        settle();
        details.findViewById(R.id.value5).requestFocus();
        settle();
        pickDate(details, R.id.value5, 2024, 2, 15);
        settle();
        pickAvatar(details, 2);
        settle();
        screen(details, "details-firearm");
        tap(details, R.id.rl_set_humidity);
        System.out.println("Unlinked, the humidity alert: " + toast());

        tap(details, R.id.rl_reconnect);
        host.restart().resume();
        for (int second = 0; second < 40 && humidor.getDevice() == null; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        settle();
        screen(list, "instruments-relinked");

        detail = history(host, humidor);
        tap(detail, R.id.iv_toolbar_right);
        details = next(DetailsActivity.class);
        tap(details, R.id.rl_set_humidity);
        screen(next(SetHumidityAlertActivity.class), "humidity-alert-opened");
        sensor.writes.clear();
        tap(details, R.id.rl_restore_recommended_defaults);
        shown(details, R.id.btn_confirm).performClick();
        await(() -> sensor.writes.size() == 2);
        settle();
        System.out.println("Restored: " + humidor.getMetadata() + ", sensor writes " + sensor.writes);
        tap(details, R.id.rl_delete);
        shown(details, R.id.btn_confirm).performClick();
        await(detail::isFinishing);
        settle();
        host.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen(list, "instruments-deleted");

        detail = history(host, cabinet);
        screen(detail, "history-no-data");
    }

    /** The instrument's history screen from its row, the intro overlay of the first visit tapped away. */
    private DetailActivity history(ActivityController<MyInstrumentActivity> host, Container instrument) {
        tapRow(host.get(), instrument);
        host.pause().stop();
        DetailActivity detail = next(DetailActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shown(detail, R.id.rl_container).performClick();
        settle();
        frame(detail);
        return detail;
    }

    /** A frame drawn, and a second later: the chart scrolls as it draws. */
    private static void frame(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Draws what the screen shows into target/screens/NN-name.png. */
    private void screen(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", String.format("%02d-%s.png", ++screens, name));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file);
    }
}
