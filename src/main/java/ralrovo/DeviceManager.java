/*
 * Keeps the in-memory list of known devices and persists it with Java object serialization to a
 * file named devices in the hidden documents directory. Scan control is forwarded to BLEManager.
 * saveLock keeps loads and saves from running at the same time. The scanning calls swallow any
 * Throwable, so a failure there is silent and isScanning reports false.
 */
package ralrovo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Maintains the list of registered devices and handles scanning for nearby devices **/
public final class DeviceManager {

    static final Object saveLock = new Object();
    private List<Device> devices = new ArrayList<Device>();
    /**
     * Returns the live list, not a copy; changes made through it are written by the next
     * saveDevices.
     */
    public List<Device> getDevices() {
        return devices;
    }
    public boolean isScanning() {
        boolean result = false;
        try {
            result = SystemManager.shared().getBLEManager().isScanning();
        } catch (Throwable e) {

        }
        return result;
    }
    public void startScanning() {
        try {
            // Start and stop are both guarded by isScanning, so a repeated call does nothing;
            // starting also begins keep-alive, and stopping ends it.
            if(!isScanning()) {
                SystemManager.shared().getBLEManager().startAggressiveScanning();
                SystemManager.shared().getBLEManager().startKeepAlive();
            }
        } catch (Throwable e) {

        }

    }
    public void stopScanning() {
        try {
            if(isScanning()) {
                SystemManager.shared().getBLEManager().stopScan();
                SystemManager.shared().getBLEManager().stopKeepAlive();
            }
        } catch (Throwable e) {

        }
    }

    void addDevice(Device device) {
        this.devices.add(device);
    }

    void resetDevices() {
        this.devices.clear();
        // Clearing also overwrites the saved file with an empty list.
        this.saveDevices();
    }

    void loadDevices() {
        List<Device> loadedDevices = null;
        try {
            synchronized (saveLock) {
                FileInputStream fileInput = new FileInputStream(this.getDataPath());
                ObjectInputStream objectInput = new ObjectInputStream(fileInput);
                // This is an unchecked cast, so the file must hold the List of Device that
                // saveDevices wrote. A read error or class error leaves loadedDevices null.
                loadedDevices = (List<Device>) objectInput.readObject();
                objectInput.close();
                fileInput.close();
            }
        } catch (IOException e) {

        } catch (ClassNotFoundException e) {

        }
        if(loadedDevices != null) {
            // Replaces the list object, so references obtained earlier from getDevices keep
            // pointing at the old list; on failure the current list is kept.
            this.devices = loadedDevices;
        } else {
            Log.BSLog("Failed to load devices!");
        }
    }

    void saveDevices() {
        try {
            synchronized (saveLock) {
                FileOutputStream fileOutput = new FileOutputStream(this.getDataPath());
                ObjectOutputStream objectOutput = new ObjectOutputStream(fileOutput);
                objectOutput.writeObject(this.devices);
                objectOutput.close();
                fileOutput.close();
            }
        } catch (IOException e) {
            Log.BSLog("Failed to save devices!", e);
        }
    }


    File getDataPath() {
        File appDataDirectory = SystemManager.applicationHiddenDocumentsDirectory();
        return new File(appDataDirectory, "devices");
    }
}
