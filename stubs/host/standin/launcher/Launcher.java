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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import com.almero.humiditrak.ScreenTestSupport;
import com.almero.humiditrak.ui.activity.LoginActivity;
import com.almero.humiditrak.ui.activity.MyInstrumentActivity;
import com.almero.humiditrak.ui.activity.SignUpActivity;
import com.almero.humiditrak.ui.activity.SplashActivity;
import com.ralrovo.app.R;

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
