// The start: runs the app under Robolectric, its host here, with the stand-ins of Hosts for the
// phone, the cloud and the sensor. It starts the app from its launcher activity and goes through it
// as a person would, writing each screen to target/screens as a PNG (Robolectric's native
// graphics). Run it with the README's start command.
package standin.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.almero.humiditrak.ScreenTestSupport;
import com.almero.humiditrak.model.EnvironmentRecord;
import com.almero.humiditrak.model.ImpactRecord;
import com.almero.humiditrak.ui.activity.DetailActivity;
import com.almero.humiditrak.ui.activity.DetailsActivity;
import com.almero.humiditrak.ui.activity.LoginActivity;
import com.almero.humiditrak.ui.activity.MyInstrumentActivity;
import com.almero.humiditrak.ui.activity.SetHumidityAlertActivity;
import com.almero.humiditrak.ui.activity.SignUpActivity;
import com.almero.humiditrak.ui.activity.SplashActivity;
import com.almero.humiditrak.utils.CalendarUtil;
import com.almero.humiditrak.utils.DatabaseUtil;
import com.almero.humiditrak.utils.DateFormat;
import com.ralrovo.app.R;

import ralrovo.Container;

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

        oneInstrument(list);
    }

    // One instrument (issue 9): its history charts, impact list and details screen. Two
    // instruments as pairing and the add screen leave them, Humidor with three days of readings
    // and some impacts stored as MonitorService stores them, and Cabinet without readings; the
    // list shows them when the person is back on it. Humidor is relinked to the sensor near on
    // the way and deleted at the end; Cabinet stays.

    private void oneInstrument(MyInstrumentActivity list) throws Exception {
        Container humidor = instrument("Humidor", "Cigars", false);
        Container cabinet = instrument("Cabinet", "Wine", false);
        DatabaseUtil db = DatabaseUtil.getInstance(app);
        long hour = System.currentTimeMillis() / 3_600_000 * 3_600_000;
        for (int h = 0; h < 72; h++) {
            String utc = CalendarUtil.formatDate(CalendarUtil.toUtc(new Date(hour - h * 3_600_000L)), DateFormat.dateTimePattern);
            float humidity = 66 + h % 5;
            float temperature = 19 + h % 3;
            EnvironmentRecord reading = new EnvironmentRecord();
            reading.setContainerId(humidor.getIdentifier());
            reading.setSampleCount(1);
            reading.setDate(CalendarUtil.convertDateFormat(utc, DateFormat.dateTimePattern, DateFormat.hourPattern));
            reading.setHumidity(humidity);
            reading.setTemperature(temperature);
            reading.setMinHumidity(humidity);
            reading.setMinHumidityDate(utc);
            reading.setMaxHumidity(humidity);
            reading.setMaxHumidityDate(utc);
            reading.setMinTemperature(temperature);
            reading.setMinTemperatureDate(utc);
            reading.setMaxTemperature(temperature);
            reading.setMaxTemperatureDate(utc);
            db.saveHourly(reading);
        }
        for (int i = 0; i < 3; i++) {
            ImpactRecord impact = new ImpactRecord();
            impact.setContainerId(humidor.getIdentifier());
            impact.setMagnitude(2.5f + i * 1.75f);
            impact.setDate(CalendarUtil.formatDate(CalendarUtil.toUtc(new Date(hour - (30 - i * 13) * 3_600_000L)),
                    DateFormat.dateTimeMillisPattern));
            impact.setNotificationStatus(1);
            db.saveImpact(impact);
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
        ((WheelView) shown(details, R.id.ctm_wv_data)).setCurrentItem(1);
        shown(details, R.id.tv_done).performClick();
        settle();
        details.findViewById(R.id.value5).requestFocus();
        settle();
        tap(details, R.id.value5);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, 2, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        tap(details, R.id.ctm_cirle_image_view_avatar);
        GridView avatars = shown(details, R.id.gv_avatar);
        shadowOf(avatars).populateItems();
        shadowOf(avatars).performItemClick(2);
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
