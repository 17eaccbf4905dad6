/*
 * Covers app start from the splash screen. A plain launch reaches login with the SDK singleton
 * created and reporting BLE support. A saved user carries a fresh process through login to the
 * instrument list. With Bluetooth off, the splash screen asks the system to switch it on.
 */
package com.almero.humiditrak.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import org.junit.Test;

import com.almero.humiditrak.ScreenTestSupport;

import ralrovo.SystemManager;
import standin.sensor.Sensor;

public class StartTest extends ScreenTestSupport {

    @Test
    public void startUpChecksTheDeviceStartsTheSdkAndOpensLogin() {
        launch();
        next(LoginActivity.class);

        assertNotNull(SystemManager.shared());
        assertTrue(SystemManager.shared().getConfig().getBLESupported());
    }

    @Test
    public void withASavedUserTheListOpensInstead() throws Exception {
        signIn();
        next(MyInstrumentActivity.class);
        File saved = new File(app.getDir("ralrovo", Context.MODE_PRIVATE), "user");
        // The saved-user file appears asynchronously after sign-in, and waiting for it keeps
        // newProcess from running before the session is on disk.
        await(saved::exists);

        newProcess();
        launch();
        next(LoginActivity.class);
        next(MyInstrumentActivity.class);
    }

    @Test
    public void bluetoothOffAsksToSwitchItOn() {
        Sensor.bluetooth(false);
        SplashActivity splash = launch();

        // With Bluetooth off, the first activity the splash screen starts must be the enable
        // request.
        Intent request = shadowOf(splash).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
    }
}
