package com.almero.humiditrak;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.PopupWindow;

import java.time.Duration;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.almero.humiditrak.app.AppSettings;
import com.almero.humiditrak.service.MonitorService;
import com.almero.humiditrak.ui.activity.MyInstrumentActivity;
import com.ralrovo.app.R;

import ralrovo.Container;
import ralrovo.SensorTestSupport;
import ralrovo.SystemManager;

/** The instrument list reached as a signed-in user, with the monitor service it starts running. */
public abstract class ListTestSupport extends ScreenTestSupport {

    protected MonitorService monitor;
    /** The list's lifecycle, for when a person comes back to it. */
    protected ActivityController<MyInstrumentActivity> listScreen;

    /** Signs a new account in through Login; the list opens and its first-run mask is dismissed. */
    protected MyInstrumentActivity signIn() {
        // Login starts the list asynchronously; super returns Login itself.
        super.signIn();
        // The shadow only records the intent, so the list is built by hand next.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the intent off the queue, so later calls see only newer
        // screens.
        listScreen = Robolectric.buildActivity(MyInstrumentActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        MyInstrumentActivity list = listScreen.get();
        // The system creates the service that the list asked for.
        monitor = Robolectric.buildService(MonitorService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 0).get();
        // Runs the work due now without moving the clock, which shows the first-run mask.
        idle(Duration.ZERO);
        // Throws NullPointerException if no popup was shown.
        popup().dismiss();
        return list;
    }

    /** + and confirm: a container is added and the device search starts. */
    protected void addSensor(MyInstrumentActivity list) {
        int before = containers().size();
        tap(list, R.id.iv_toolbar_right);
        tap(popup(), R.id.btn_confirm);
        // Waits on the count, not an id, so any container this step adds ends the wait.
        await(() -> containers().size() > before);
    }

    /** Pairs the sensor near the phone; the success screen gives way to the new instrument's. */
    protected Container pair(MyInstrumentActivity list) {
        addSensor(list);
        search();
        idle(Duration.ofSeconds(3));
        // Null when no container has the current id.
        return container(AppSettings.currentContainerId);
    }

    /** The device search: two advertisements heard, and the choice falls 30 s after the first. */
    protected static void search() {
        heard();
        heard();
        idle(Duration.ofSeconds(30));
    }

    /**
     * The sensors near advertise once more, and it counts: the SDK takes an advertisement of a
     * device once a second of real time (it times them by the wall clock).
     */
    protected static void heard() {
        try {
            // 1050 ms, a margin over the second the SDK demands; advancing the looper clock alone
            // would not count.
            Thread.sleep(1050);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        idle(Duration.ofSeconds(1));
    }

    protected static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        SensorTestSupport.quiet();
    }

    protected PopupWindow popup() {
        return shadowOf(app).getLatestPopupWindow();
    }

    protected static void tap(PopupWindow popup, int id) {
        popup.getContentView().findViewById(id).performClick();
        // Runs the work the click posted before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static List<Container> containers() {
        return SystemManager.shared().getContainerManager().getContainers();
    }

    protected static Container container(String id) {
        // Linear search; null below when no container has the id.
        for (Container container : containers()) {
            if (container.getIdentifier().equals(id)) {
                return container;
            }
        }
        return null;
    }
}
