/*
 * Keeps a device in realtime mode by rewriting the setting on a repeating Handler timer. start
 * records the device and period and posts timerCallback at once. Each run writes through the
 * device's write controller and reposts itself after duration seconds, until stop removes it.
 */
package ralrovo;

import android.os.Handler;

public class RealtimeMode {
    private Handler handler = null;
    Device activeDevice = null;
    int duration = 10;

    RealtimeMode() {
    }

    public void start(Device _device, int _duration) {
        Log.BSLog("Starting realtime mode");
        activeDevice = _device;
        duration = _duration;
        // new Handler() binds to the calling thread's Looper, so start must run on a thread that
        // has one, and every tick runs on that thread.
        handler = new Handler();
        handler.postDelayed(timerCallback, 0);
    }

    public void stop() {
        Log.BSLog("Stopping realtime mode");
        // Calling stop before start does nothing, because handler is still null.
        if (handler != null) {
            handler.removeCallbacks(timerCallback);
        }
    }

    private Runnable timerCallback = new Runnable() {
        @Override
        public void run () {
            writeRealtimeMode(activeDevice);
            // duration is in seconds and is read on every tick, so 10 gives a 10000 ms delay.
            handler.postDelayed(this, duration * 1000);
        }
    };

    public void writeRealtimeMode(Device device) {

        // An exception dropped here never reaches timerCallback, so the next tick is still posted.
        try {
            // Devices in another connection mode, or not connected, are skipped for this tick
            // without any log.
            if (device != null && device.getConnectionMode() == Device.ConnectionMode.CONNECTION_MODE_DEFAULT &&
                device.getBLEState() == Device.BLEState.BLE_STATE_CONNECTED) {
                Log.BSLog("Setting realtime mode for " + device.getSerialNumber());
                device.getWriteController().writeRealtimeMode(new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.BSLog("Successfully updated realtime mode");
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        Log.BSLog("Failed to update realtime mode", error);
                    }
                });
            }
        }
        catch (Exception e) {

        }
    }
}
