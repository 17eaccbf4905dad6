package com.almero.humiditrak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import org.json.JSONObject;

import com.almero.humiditrak.app.ActivityStack;
import com.almero.humiditrak.app.AppSettings;
import com.almero.humiditrak.model.EnvironmentRecord;
import com.almero.humiditrak.model.ImpactRecord;
import com.almero.humiditrak.ui.activity.LoginActivity;
import com.almero.humiditrak.ui.activity.SplashActivity;
import com.almero.humiditrak.utils.CalendarUtil;
import com.almero.humiditrak.utils.DatabaseUtil;
import com.almero.humiditrak.utils.DateFormat;
import com.ralrovo.app.R;

import kankan.wheel.widget.WheelView;

import ralrovo.Callback;
import ralrovo.Container;
import ralrovo.Device;
import ralrovo.SensorTestSupport;
import ralrovo.SystemManager;
import ralrovo.TestSdk;
import ralrovo.exception.ContainerException;
import standin.cloud.CloudServer;
import standin.launcher.Hosts;
import standin.sensor.Sensor;
import standin.sensor.ShadowSensorGatt;

/**
 * The app's screens as a person uses them, with the hosts of the start command (standin.launcher.
 * Hosts). Robolectric keeps one class loader for all tests, so the app's statics outlive a test:
 * they are set back as a new process would have them, and the Application's start runs again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSensorGatt.class)
public abstract class ScreenTestSupport {

    /**
     * The account that logIn always registers, whatever entries it types.
     */
    protected static final String EMAIL = "ada@strings.test";
    protected static final String PASSWORD = "Secret123";

    protected Application app;
    protected Sensor sensor;
    protected CloudServer cloud;

    @Before
    public void hostsUp() throws ReflectiveOperationException {
        // Comes first: it sets app, which Hosts.up needs.
        newProcess();
        sensor = Hosts.up(app);
        cloud = CloudServer.start();
    }

    /** Lets the calls under way end in this test, not in the next. */
    @After
    public void settle() {
        // Runs after each test, so a call left running cannot end in the next one.
        TestSdk.settle();
    }

    /**
     * What a new process of the app starts with: the old one's scans and repeating work are gone;
     * the hosts and the app's files stay.
     */
    protected void newProcess() throws ReflectiveOperationException {
        // getBluetoothLeScanner gives null while Bluetooth is off.
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            // Copied first because stopScan removes callbacks from the list being walked.
            for (ScanCallback scan : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                scanner.stopScan(scan);
            }
        }
        TestSdk.stop();
        TestSdk.reset();
        // A new process has no database helper, so getInstance makes one again.
        DatabaseUtil.instance = null;
        // Set by reflection; renaming the field throws NoSuchFieldException here.
        Field stack = ActivityStack.class.getDeclaredField("instance");
        stack.setAccessible(true);
        stack.set(null, null);
        // The defaults a new process starts with, so a test that changes them does not leak into
        // the next.
        AppSettings.currentContainerId = null;
        AppSettings.useCelsius = true;
        AppSettings.reconnectMode = false;
        AppSettings.alertsEnabled = false;
        // SplashActivity's checks remember their answers in statics: true for the pending ones.
        for (Field flag : SplashActivity.class.getDeclaredFields()) {
            // Every static boolean is set; one added to SplashActivity later starts false unless
            // named here.
            if (Modifier.isStatic(flag.getModifiers()) && flag.getType() == boolean.class) {
                flag.setAccessible(true);
                // The pattern must match the whole name.
                flag.set(null, flag.getName().matches("wifiCheckPending|wifiScanEnabled|bleRequired|connectivityCheckPending"));
            }
        }
        app = RuntimeEnvironment.getApplication();
        // Runs the Application's start again over the statics just cleared.
        app.onCreate();
    }

    /** An account in the cloud, made as the sign-up screen makes it, once the SDK has started. */
    protected static void register(String email, String password) {
        // The keys the sign-up screen sends.
        Map<String, String> user = new HashMap<>();
        user.put("firstname", "Ada");
        user.put("lastname", "Lovelace");
        user.put("email", email);
        user.put("password", password);
        // An array, so the anonymous callback can write to it.
        boolean[] done = new boolean[1];
        SystemManager.shared().getCloud().registerNewUser(user, new Callback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }
        });
        // Only onSuccess sets the flag, so only a success ends the wait.
        await(() -> done[0]);
    }

    /** The phone without a network, as the screens' isConnected sees it. */
    protected void offline() {
        // No active network info is how the phone reports no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Runs the main looper until the condition holds. */
    protected static void await(BooleanSupplier condition) {
        SensorTestSupport.idleUntil(condition);
    }

    /** Creates, starts and resumes the activity that the intent names. */
    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The screen that was opened last, opened as the system would. */
    protected <T extends Activity> T next(Class<T> type) {
        Intent[] started = new Intent[1];
        // Assigned inside the condition because getNextStartedActivity takes the intent off the
        // queue.
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Needs an explicit intent: with no component, getComponent gives null.
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return open(type, started[0]);
    }

    /** Launches the app as the launcher does, and goes through the start-up checks. */
    protected SplashActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Three seconds of looper time, during which the checks' posted work runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        return splash;
    }

    protected static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Fails here, naming the missing view, rather than with a NullPointerException.
        assertNotNull(view);
        view.performClick();
        // Runs the work the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the text directly; no key events are sent.
     */
    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String toast() {
        // Null when no toast was shown.
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * A container of the signed-in user linked to the Hosts sensor as the app pairs one (found by a
     * scan, linked in the cloud, auto-connect on), connected, and selected as a list row selects it.
     */
    protected Container linkedContainer() {
        SystemManager sdk = SystemManager.shared();
        sdk.getDeviceManager().startScanning();
        // The SDK adds the device only after the scan hears it.
        sensor.advertise();
        await(() -> sensorDevice() != null);
        Device device = sensorDevice();
        Container container;
        try {
            container = new Container();
        } catch (ContainerException.UserLoggedOut e) {
            throw new AssertionError("no one is signed in", e);
        }
        // One counter for two steps: 1 after the add, 2 after linking, so linking starts only once
        // the add has ended.
        int[] done = new int[1];
        Callback counted = new Callback() {
            @Override
            public void onSuccess() {
                done[0]++;
            }
        };
        sdk.getContainerManager().addContainer(container, counted);
        await(() -> done[0] == 1);
        container.getLinkingController().linkDeviceNetworkOnly(device, counted);
        await(() -> done[0] == 2);
        device.setAutoConnect(true);
        // Waits until the auto-connect has given the device a connection routine.
        await(() -> device.getConnectionRoutine() != null);
        // The id a tapped list row would set.
        AppSettings.currentContainerId = container.getIdentifier();
        return container;
    }

    /** Turns the wheel of the picker on screen to the item and taps Done. */
    protected void pick(int item) {
        View picker = shadowOf(app).getLatestPopupWindow().getContentView();
        ((WheelView) picker.findViewById(R.id.ctm_wv_data)).setCurrentItem(item);
        // Done reads the wheel's current item, so it is set first.
        picker.findViewById(R.id.tv_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the date field and sets the picker that opens to the date (month from 0, as the picker counts). */
    protected static void pickDate(Activity activity, int field, int year, int month, int day) {
        tap(activity, field);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        // The positive button hands the date to the field's listener.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps the avatar and picks the one at this place in the grid that pops up. */
    protected static void pickAvatar(Activity activity, int place) {
        tap(activity, R.id.ctm_cirle_image_view_avatar);
        // The grid is in a popup, so it is looked up among the windows.
        GridView avatars = shown(activity, R.id.gv_avatar);
        // The shadow lays out the grid's items; the item click needs them.
        shadowOf(avatars).populateItems();
        shadowOf(avatars).performItemClick(place);
    }

    /** Launches the app, registers a new account and taps Log in on the Login screen with these entries. */
    protected LoginActivity logIn(String email, String password) {
        launch();
        LoginActivity login = next(LoginActivity.class);
        // Registered only after Login is up, since register needs the SDK started. It always
        // registers EMAIL and PASSWORD, so other entries do not match the account.
        register(EMAIL, PASSWORD);
        type(login, R.id.et_email_address, email);
        type(login, R.id.et_password, password);
        tap(login, R.id.btn_login);
        return login;
    }

    /** Launches the app and signs a new account in on the Login screen; the list is the next screen. */
    protected Activity signIn() {
        LoginActivity login = logIn(EMAIL, PASSWORD);
        // Returns Login once the user is known; the list is still to be opened.
        await(() -> SystemManager.shared().getCloud().getUser() != null);
        return login;
    }

    /**
     * An instrument of the signed-in user as pairing and the add screen leave it: a container
     * added in the cloud, when linked with the sensor near linked to it as SensorTestSupport.link
     * links one, then named, with its metadata (no TYPE when type is null, as when the add screen
     * is left with Back). Each step's calls end before the next, as at a person's pace.
     */
    protected Container instrument(String name, String type, boolean linked) throws Exception {
        // The syncs that signing in or the step before started end first: a list fetched before
        // the new container reached the cloud would take it off here.
        settle();
        // Throws ContainerException.UserLoggedOut when no one is signed in.
        Container container = new Container();
        // One flag for the add, one for the link.
        boolean[] done = new boolean[2];
        SystemManager.shared().getContainerManager().addContainer(container, new Callback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }
        });
        await(() -> done[0]);
        if (linked) {
            SystemManager.shared().getDeviceManager().startScanning();
            sensor.advertise();
            await(() -> sensorDevice() != null);
            container.getLinkingController().linkDeviceNetworkOnly(sensorDevice(), new Callback() {
                @Override
                public void onSuccess() {
                    done[1] = true;
                }
            });
            await(() -> done[1]);
            sensorDevice().setAutoConnect(true);
            // Ends the link's calls before the name is set.
            settle();
        }
        container.setName(name);
        // BTV 15 in every case; TYPE only when type is given.
        JSONObject metadata = new JSONObject().put("BTV", 15);
        // put returns the same object, so metadata holds TYPE in that branch.
        container.setMetadata(type == null ? metadata : metadata.put("TYPE", type));
        settle();
        // The syncs may bring the cloud's copy back, so the wait lasts until it shows the name and
        // metadata.
        await(() -> name.equals(container.getName()) && container.getMetadata() != null
                && (type == null || type.equals(container.getMetadataString("TYPE", null))));
        return container;
    }

    /** Taps the container's row in the list of instruments. */
    protected static void tapRow(Activity list, Container container) {
        ListView rows = list.findViewById(R.id.lv_instrument_list);
        for (int i = 0; i < rows.getCount(); i++) {
            Object item = rows.getItemAtPosition(i);
            // Rows that hold no Container are passed over.
            if (item instanceof Container && ((Container) item).getIdentifier().equals(container.getIdentifier())) {
                // Runs the list's own item listener, as a tap would.
                shadowOf(rows).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no row shows " + container.getName());
    }

    /** The SDK's device for the sensor near, once a scan has found it. */
    protected static Device sensorDevice() {
        for (Device device : SystemManager.shared().getDeviceManager().getDevices()) {
            // The constant comes first, so a device with no serial is passed over.
            if (Hosts.SENSOR_SERIAL.equals(device.getSerialNumber())) {
                return device;
            }
        }
        return null;
    }

    /** The view of this id in the newest window over the activity that has one: a popup or a dialog. */
    protected static <T extends View> T shown(Activity activity, int id) {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        // The newest window is last, so a popup over a dialog is searched first.
        for (int i = windows.size() - 1; i >= 0; i--) {
            T view = windows.get(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        throw new AssertionError("no window shows " + activity.getResources().getResourceEntryName(id));
    }

    /** A reading stored as MonitorService.saveEnvRecord stores it. */
    protected void reading(Container container, Date date, float humidity, float temperature) {
        // One UTC time string for every date below; the record's own date keeps only the hour.
        String utc = CalendarUtil.formatDate(CalendarUtil.toUtc(date), DateFormat.dateTimePattern);
        EnvironmentRecord record = new EnvironmentRecord();
        record.setContainerId(container.getIdentifier());
        // One sample, so the minimum, maximum and reading are the same value at the same time.
        record.setSampleCount(1);
        record.setDate(CalendarUtil.convertDateFormat(utc, DateFormat.dateTimePattern, DateFormat.hourPattern));
        record.setHumidity(humidity);
        record.setTemperature(temperature);
        record.setMinHumidity(humidity);
        record.setMinHumidityDate(utc);
        record.setMaxHumidity(humidity);
        record.setMaxHumidityDate(utc);
        record.setMinTemperature(temperature);
        record.setMinTemperatureDate(utc);
        record.setMaxTemperature(temperature);
        record.setMaxTemperatureDate(utc);
        // Fails the test when the database refuses the record.
        assertTrue(DatabaseUtil.getInstance(app).saveHourly(record));
    }

    /** An impact stored as MonitorService.handleImpactData stores it. */
    protected void impact(Container container, Date date, float g) {
        ImpactRecord record = new ImpactRecord();
        record.setContainerId(container.getIdentifier());
        record.setMagnitude(g);
        record.setDate(CalendarUtil.formatDate(CalendarUtil.toUtc(date), DateFormat.dateTimeMillisPattern));
        record.setNotificationStatus(1);
        assertTrue(DatabaseUtil.getInstance(app).saveImpact(record));
    }
}
