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
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import com.almero.humiditrak.ScreenTestSupport;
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
import com.ralrovo.app.R;

import ralrovo.TestSdk;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends ScreenTestSupport {

    private int screens;

    @Test
    public void start() throws IOException {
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

        alerts();
    }

    /**
     * The alert and settings screens of an instrument whose container is linked to the stand-in
     * sensor. SettingsActivity is opened by its intent, as nothing in the app opens it, and it opens
     * the alert screens; each value is picked on the wheel and Done tapped.
     */
    private void alerts() throws IOException {
        sensor.logImpact(sensor.clock(), 0.5, 0.5, 12);
        linkedContainer();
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
