/*
 * Picks the nearby device whose signal clearly beats all others by collecting RSSI samples from
 * advertisement broadcasts over a timed window. start restarts scanning every 10 s, listens for
 * local DEVICE_ADVERTISED broadcasts and arms a first-advertisement timeout. The first
 * advertisement swaps that timeout for a selection timeout, and each advertisement adds a sample
 * for its device. When the selection timeout fires, buildResult averages and ranks the samples,
 * stop tears everything down and the listener receives the result; if no advertisement arrives in
 * time, the listener gets onTimeout instead. The state and candidate list are shared between the
 * receiver and the timeout runnables.
 */
package com.almero.humiditrak.ui.autoselect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import ralrovo.BroadcastActions;
import ralrovo.Device;
import ralrovo.SystemManager;

import com.ralrovo.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeviceAutoSelector
{
    /**
     * Seconds to wait after start for the first advertisement before giving up; multiplied by 1000
     * for the handler, so 30 gives 30000 ms.
     */
    public Float firstAdvertisementTimeout = new Float(30);
    /**
     * Seconds, counted from the first advertisement, over which samples are collected before the
     * result is built.
     */
    public Integer selectionTimeout = new Integer(30);
    /**
     * How far the strongest average must lead the runner-up for it to be chosen; see buildResult.
     */
    public Integer rssiMargin = new Integer(5);
    /**
     * A selected device with fewer samples than this is still returned as selected, but with the
     * low-signal error.
     */
    public int minSamples = 2;
    public SelectorListener listener = null;
    /**
     * Must be set before start and still valid at stop, since both use it for
     * LocalBroadcastManager; buildResult also reads error strings from it.
     */
    public Context context = null;
    /**
     * Holds only the two timeouts, so cancelTimeouts can clear it wholesale without touching the
     * separate scan restart handler.
     */
    private Handler handler = new Handler();
    private State state = State.DEVICE_AUTO_SELECTOR_STATE_OFF;
    private List<DeviceCandidate> candidates = new ArrayList<DeviceCandidate>();
    private BroadcastReceiver advertisementReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String serialNumber = intent.getStringExtra("com.ralrovo.device");
            Log.d("receiver",  "Got message: " + serialNumber);
            // Broadcasts arriving after stop are dropped here.
            if (DeviceAutoSelector.this.getState() == DeviceAutoSelector.State.DEVICE_AUTO_SELECTOR_STATE_OFF)
                return;

            Device device = null;
            // The broadcast carries only a serial number; the matching Device is looked up in the
            // device manager's current list, and an unknown serial is ignored.
            List<Device> devices = SystemManager.shared().getDeviceManager().getDevices();
            for (Device d : devices) {
                if (d.getSerialNumber().equals(serialNumber)) {
                    device = d;
                    break;
                }
            }

            if (device == null)
                return;

            if (candidates.size() == 0)
            {
                // First advertisement. Cancel timeout and set the selection timeout
                cancelTimeouts();
                // The selection window starts here; with the default 30 it ends 30000 ms after
                // this advertisement.
                handler.postDelayed(new SelectionTimeout(), (long)(selectionTimeout.floatValue() * 1000));
            }

            // Only the first advertisement changes state; later ones leave CONFIRMING_SELECTION as
            // it is.
            if (getState() == State.DEVICE_AUTO_SELECTOR_STATE_WAITING_FOR_FIRST_ADVERTISEMENT)
                setState(State.DEVICE_AUTO_SELECTOR_STATE_CONFIRMING_SELECTION);

            DeviceCandidate candidate = null;
            for (DeviceCandidate c : candidates) {
                // Matching is by Device reference, so repeat advertisements merge into one
                // candidate only if the device manager returns the same Device object for the
                // serial.
                if (c.device == device) {
                    candidate = c;
                    break;
                }
            }

            if (candidate == null) {
                candidate = new DeviceCandidate();
                candidate.device = device;
                // Each advertisement records the device's current RSSI as one sample, so a new
                // candidate starts with one.
                candidate.rssiSamples.add(new Integer(device.getRSSI()));
                candidates.add(candidate);
            } else {
                candidate.rssiSamples.add(new Integer(device.getRSSI()));
            }
        }
    };
    private Handler scanHandler = new Handler();
    /**
     * Runs at once from start and then every 10000 ms, stopping and restarting the scan each time,
     * until stopScanRestarts removes it.
     */
    private Runnable scanRestarter = new Runnable() {
        @Override
        public void run() {
            SystemManager.shared().getDeviceManager().stopScanning();
            SystemManager.shared().getDeviceManager().startScanning();
            scanHandler.postDelayed(scanRestarter, 10000);
        }
    };

    public enum State {
        DEVICE_AUTO_SELECTOR_STATE_OFF,
        DEVICE_AUTO_SELECTOR_STATE_WAITING_FOR_FIRST_ADVERTISEMENT,
        DEVICE_AUTO_SELECTOR_STATE_CONFIRMING_SELECTION
    }

    public State getState() {
        return state;
    }

    /**
     * Notifies the listener only on a real change, so repeated calls with the same state are
     * silent.
     */
    private void setState(State newState)
    {
        if (getState() == newState) {
            return;
        }

        state = newState;
        if (listener != null) {
            listener.onStateChanged();
        }
    }

    /**
     * Has no effect unless the selector is OFF. The context field must already be set, since
     * registering the receiver uses it.
     */
    public void start()
    {
        if (getState() != State.DEVICE_AUTO_SELECTOR_STATE_OFF) {
            return;
        }

        context = context;
        restartScan();

        setState(DeviceAutoSelector.State.DEVICE_AUTO_SELECTOR_STATE_WAITING_FOR_FIRST_ADVERTISEMENT);
        LocalBroadcastManager.getInstance(context).registerReceiver(
                advertisementReceiver, new IntentFilter(BroadcastActions.DEVICE_ADVERTISED));

        // If this fires before any advertisement, the selector stops and the listener gets
        // onTimeout.
        handler.postDelayed(new ScanTimeout(), (long)(firstAdvertisementTimeout * 1000));
    }

    /**
     * Has no effect when already OFF. The state is set to OFF last, so a listener reacting to the
     * change sees timeouts cancelled, the receiver unregistered, candidates cleared and scan
     * restarts removed.
     */
    public void stop()
    {
        if (getState() == DeviceAutoSelector.State.DEVICE_AUTO_SELECTOR_STATE_OFF) {
            return;
        }

        cancelTimeouts();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(advertisementReceiver);
        candidates.clear();
        stopScanRestarts();
        setState(DeviceAutoSelector.State.DEVICE_AUTO_SELECTOR_STATE_OFF);
    }

    private void cancelTimeouts() {
        // Passing null removes every callback and message queued on this handler, covering both
        // timeout kinds.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Averages each candidate's samples, orders them strongest first and decides: no candidates
     * gives no selection and no error, a single candidate is selected outright, and with two or
     * more the top one is selected only if it leads the second by at least rssiMargin.
     */
    private SelectionResult buildResult()
    {
        for (DeviceCandidate candidate : candidates) {
            candidate.averageRssi = averageRssi(candidate.rssiSamples);
        }

        Collections.sort(candidates, new CandidateComparator());
        // Reversing the ascending sort puts the highest average RSSI at index 0.
        Collections.reverse(candidates);

        Throwable error = null;
        DeviceCandidate selectedCandidate = null;
        SelectionResult result = new SelectionResult();
        result.candidates = candidates;

        // No devices were seen
        if (candidates.size() == 0)
        {
            Log.d("BSApp", "CRITICAL ERROR: - NO DEVICES FOUND");
        }
        else if (candidates.size() == 1)
        {
            selectedCandidate = candidates.get(0);
        }
        else
        {
            DeviceCandidate topCandidate = candidates.get(0);
            DeviceCandidate nextCandidate = candidates.get(1);
            // Example with rssiMargin 5: averages -60 and -66 give -65 >= -66, so the top device
            // wins; averages -60 and -63 give -65 < -63, so nothing is selected and the
            // nearby-devices error is set.
            Float topMargin = topCandidate.averageRssi - rssiMargin;
            Float nextMargin = nextCandidate.averageRssi + 0;
            if (topMargin >= nextMargin) {
                selectedCandidate = topCandidate;
            }
            else {
                error = new Throwable(context.getString(R.string.unable_to_connect_other_devices_nearby));
            }
        }

        // If less than the minimum amount, mark the device as a low quality connection
        if (selectedCandidate != null && selectedCandidate.rssiSamples.size() < minSamples) {
            error = new Throwable(context.getString(R.string.unable_to_connect_signal_low));
        }

        result.selected = selectedCandidate;
        result.error = error;
        return result;
    }

    /**
     * Returns null for a null or empty list, otherwise the arithmetic mean, e.g. samples -60 and
     * -63 give -61.5.
     */
    private Float averageRssi(List<Integer> list)
    {
        Float avg = null;
        if (list != null && list.size() != 0)
        {
            float sum = 0;
            for (Integer i : list)
                sum = sum + i.floatValue();
            avg = new Float(sum / list.size());
        }
        return avg;
    }

    private void restartScan() {
        scanRestarter.run();
    }

    /**
     * Only removes pending restarts; it does not stop the scan itself.
     */
    private void stopScanRestarts() {
        scanHandler.removeCallbacks(scanRestarter);
    }

    /** Orders candidates by average RSSI, ascending. */
    private class CandidateComparator implements Comparator<DeviceCandidate> {

        /** {@inheritDoc} */
        @Override
        public int compare(DeviceCandidate lhs, DeviceCandidate rhs) {
            return compareRssi(lhs, rhs);
        }

        public int compareRssi(DeviceCandidate lhs, DeviceCandidate rhs) {
            // Both averages must be non-null; buildResult sets them before sorting, and every
            // candidate holds at least one sample.
            return lhs.averageRssi.compareTo(rhs.averageRssi);
        }
    }

    /**
     * Posted by start and cancelled by the first advertisement.
     */
    private class ScanTimeout implements Runnable {
        @Override
        public void run() {
            stop();
            if (listener != null)
                listener.onTimeout();
        }
    }

    /**
     * Builds the result before stop, because stop clears the candidate list the selection is made
     * from; the listener is called once the selector is already OFF.
     */
    private class SelectionTimeout implements Runnable {

        @Override
        public void run() {
            SelectionResult result = buildResult();
            stop();
            if (listener != null)
                listener.onSelected(result);
        }
    }
}
