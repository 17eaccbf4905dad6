/*
 * Queues container data points for upload to the cloud and keeps that queue on disk between runs.
 * The put methods wrap each new point in a one-point ContainerDataBody and merge it into the
 * queue, which folds it into the last queued entry for the same container and rewrites the file.
 * After start, a Handler timer calls PUTAllData every 30 seconds. When the user is logged in,
 * PUTAllData copies the queue, empties and saves it, then sends each entry with Retrofit, and any
 * entry that fails is merged back and saved again. loadPUTs restores a saved queue by merging it
 * into whatever is already queued.
 */
package ralrovo;

import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

class PUTQueue {

    /**
     * Static, so every PUTQueue instance shares it; it guards the load and save of the single
     * "cloud" file, not other access to pendingPUTs.
     */
    private static Object fileLock = new Object();

    private Handler handler = null;
    /**
     * Reposts itself after each upload pass, so one start call gives a pass every 30 seconds until
     * stop removes it; the delay is in milliseconds, 30 * 1000 = 30000.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            PUTAllData();
            handler.postDelayed(this, 30 * 1000);
        }
    };

    /**
     * Returns the live list rather than a copy, so a caller that changes it changes the queue.
     */
    ArrayList<ContainerDataBody> getPendingPUTs() {
        return pendingPUTs;
    }

    /**
     * Replaces the list as given; nothing reaches the disk until a later merge with save set, or a
     * clear.
     */
    void setPendingPUTs(ArrayList<ContainerDataBody> pendingPUTs) {
        this.pendingPUTs = pendingPUTs;
    }

    private ArrayList<ContainerDataBody> pendingPUTs = new ArrayList<>();

    /**
     * Appends without looking for an entry with the same identifier and without saving;
     * mergePendingPUTIntoPUTList is the path that combines entries.
     */
    void addPendingPUT(ContainerDataBody container) {
        pendingPUTs.add(container);
    }

    /**
     * Only the in-memory list changes; the file is not rewritten here.
     */
    void removePendingPUTs(ArrayList<ContainerDataBody> containersToRemove) {
        pendingPUTs.removeAll(containersToRemove);
    }

    /**
     * Saving right after clearing makes the file hold an empty queue too. In PUTAllData this runs
     * before the copy is sent, so entries in flight are on disk again only if they fail and are
     * merged back.
     */
    void removeAllPendingPUTs() {
        pendingPUTs.clear();
        savePUTs();
    }

    /**
     * The queue is stored in a file named "cloud" inside the hidden documents directory that
     * SystemManager provides.
     */
    File getDataPath() {
        File filesDir = SystemManager.applicationHiddenDocumentsDirectory();
        File filePath = new File(filesDir, "cloud");
        return filePath;
    }

    /**
     * Holding fileLock keeps savePUTs from rewriting the file while it is being read.
     */
    void loadPUTs() {
        synchronized (fileLock) {
            ArrayList<ContainerDataBody> savedPUTs = null;

            try {
                File dataPath = getDataPath();
                // With no file, the read is skipped and savedPUTs stays null.
                if (dataPath.exists()) {
                    FileInputStream fis = new FileInputStream(dataPath);
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    // The file holds one ArrayList as written by savePUTs with ObjectOutputStream,
                    // so ContainerDataBody and everything it holds must be Serializable for both
                    // directions to work.
                    savedPUTs = (ArrayList<ContainerDataBody>) ois.readObject();

                    ois.close();
                    fis.close();
                }
            } catch (FileNotFoundException e) {
                // Nothing saved to load
            } catch (IOException | ClassNotFoundException e) {
                Log.BSLog("Failed to load pending PUT's!", e);
            }

            // Each saved entry is merged rather than appended, so an entry for a container that
            // already got points since startup is folded into that entry. save is false, so the
            // combined queue is written only at the next save.
            if (savedPUTs != null) {
                for (ContainerDataBody pendingPUT : savedPUTs) {
                    mergePendingPUTIntoPUTList(pendingPUT, false);
                }
            } else {
                // Also reached when no file exists or the read threw, so this message alone does
                // not mean the file was damaged.
                Log.BSLog("Failed to load pending PUT's!");
            }
        }
    }

    private void savePUTs() {
        synchronized (fileLock) {
            try {
                File dataPath = getDataPath();
                // FileOutputStream truncates the file, so each save replaces the whole stored
                // queue with the current list.
                FileOutputStream fos = new FileOutputStream(dataPath);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(getPendingPUTs());

                oos.close();
                fos.close();
            } catch (IOException e) {
                // When the write fails, the queue in memory is kept as it is.
                Log.BSLog("Failed to save PUT Queue!");
            }
        }
    }

    void clearQueue() {
        removeAllPendingPUTs();
    }

    /**
     * new Handler() binds to the calling thread's Looper, so start must run on a thread that has
     * one, and every pass then runs on that thread. The first pass comes after 30 milliseconds,
     * later ones every 30 seconds.
     */
    void start() {
        handler = new Handler();
        handler.postDelayed(runnable, 30);
    }

    /**
     * Removes pending runs of the timer; handler is set only in start, so start must have been
     * called first.
     */
    void stop() {
        handler.removeCallbacks(runnable);
    }

    private void mergePendingPUTIntoPUTList(ContainerDataBody newPUT, boolean save) {
        mergePendingPUTIntoPUTList(newPUT, null, save);
    }


    /**
     * Finds the queued entry for newPUT's container and hands it newPUT's points, or queues newPUT
     * itself when no entry matches.
     */
    private void mergePendingPUTIntoPUTList(ContainerDataBody newPUT, Throwable error, boolean save) {
        ContainerDataBody matchingContainer = null;

        // The last pending PUT with the same identifier receives the new data
        for (ContainerDataBody pendingPUT: pendingPUTs) {
            // There is no break, so for queued identifiers x, y, x a new x point goes to the third
            // entry. The queued entry's identifier must be non-null, since equals is called on it.
            if (pendingPUT.identifier.equals(newPUT.identifier)) {
                matchingContainer = pendingPUT;
            }
        }

        if (matchingContainer == null) {
            // The object itself is queued, not a copy, so later merges for this container change
            // newPUT.
            addPendingPUT(newPUT);
        } else {
            // All five lists of newPUT are merged into the existing entry.
            if (newPUT.accelerometerDataPointBodies != null && newPUT.accelerometerDataPointBodies.size() > 0) {
                matchingContainer.addAccelerometerDataPointBodies(newPUT.accelerometerDataPointBodies);
            }

            if (newPUT.batteryDataPointBodies != null && newPUT.batteryDataPointBodies.size() > 0) {
                matchingContainer.addBatteryDataPointBodies(newPUT.batteryDataPointBodies);
            }

            if (newPUT.environmentalDataPointBodies != null && newPUT.environmentalDataPointBodies.size() > 0) {
                matchingContainer.addEnvironmentalDataPointBodies(newPUT.environmentalDataPointBodies);
            }

            if (newPUT.errorStateDataPointBodies != null && newPUT.errorStateDataPointBodies.size() > 0) {
                matchingContainer.addErrorStateDataPointBodies(newPUT.errorStateDataPointBodies);
            }

            if (newPUT.movingActivityDataPointBodies != null && newPUT.movingActivityDataPointBodies.size() > 0) {
                matchingContainer.addMovingActivityDataPointBodies(newPUT.movingActivityDataPointBodies);
            }
        }

        // The put methods and failed uploads pass true so each change is written at once; loadPUTs
        // passes false.
        if (save) {
            savePUTs();
        }
    }

    private void PUTAllData() {
        // When the user is not logged in, nothing is sent or removed and the queue waits for the
        // next pass.
        if (SystemManager.shared().getCloud().getUserStatus() == Cloud.UserState.USER_STATE_LOGGED_IN) {
            // The copy lets the queue be cleared and new points merged in while these entries are
            // being sent.
            ArrayList<ContainerDataBody> copiedPendingPUTs = new ArrayList(pendingPUTs);

            removeAllPendingPUTs();

            for (final ContainerDataBody pendingPUT : copiedPendingPUTs) {
                // We have a pending put waiting. Check to make sure we are in the list of our containers if not remove the put.
                if (Utils.indexOfIdentifier(SystemManager.shared().getContainerManager().getContainers(), pendingPUT.identifier) != -1) {
                    ContainerService containerService = ServiceGenerator.createService(ContainerService.class);

                    Call<ContainerDataBody> call = containerService.putData(pendingPUT.identifier, pendingPUT);
                    // enqueue does not wait for the response, so the loop sends every entry before
                    // any reply is handled.
                    call.enqueue(new retrofit2.Callback<ContainerDataBody>() {
                        @Override
                        public void onResponse(Call<ContainerDataBody> call, Response<ContainerDataBody> response) {
                            // isSuccessful is true only for 2xx statuses; any other status counts
                            // as a failure and the entry is kept for a later pass.
                            if (response.isSuccessful()) {
                                Log.BSLog("Successfully put container data " + pendingPUT.toString());
                            } else {
                                Log.BSLog("Failed to put container data " + pendingPUT.toString());
                                // Merging back instead of appending means points recorded for this
                                // container since the copy are joined with the failed ones in one
                                // entry, and the save puts it back on disk.
                                mergePendingPUTIntoPUTList(pendingPUT, new Throwable(response.message()), true);
                            }
                        }

                        @Override
                        public void onFailure(Call<ContainerDataBody> call, Throwable t) {
                            Log.BSLog("Failed to put container data " + pendingPUT.toString());
                            // Network and conversion failures take the same path as an error
                            // status.
                            mergePendingPUTIntoPUTList(pendingPUT, t, true);
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds a body with one battery point for the container and merges it; the date is stored as
     * the string ISODateAdapter produces.
     */
    void putBatteryDataPoint(DataPoint.BatteryDataPoint dataPoint, Container container) {
        DataPointBody.BatteryDataPointBody batteryDataPointBody = new DataPointBody.BatteryDataPointBody();
        batteryDataPointBody.battery = dataPoint.getBattery();
        batteryDataPointBody.dateString = new ISODateAdapter().serializeToString(dataPoint.getDate());

        ContainerDataBody containerDataBody = new ContainerDataBody();
        containerDataBody.identifier = container.getIdentifier();
        containerDataBody.batteryDataPointBodies = new ArrayList<>();
        containerDataBody.batteryDataPointBodies.add(batteryDataPointBody);

        mergePendingPUTIntoPUTList(containerDataBody, true);
    }

    /**
     * Same pattern, with temperature and humidity carried in one environmental point.
     */
    void putEnvironmentalDataPoint(DataPoint.EnvironmentalDataPoint dataPoint, Container container) {
        DataPointBody.EnvironmentalDataPointBody environmentalDataPointBody = new DataPointBody.EnvironmentalDataPointBody();
        environmentalDataPointBody.temperature = dataPoint.getTemperature();
        environmentalDataPointBody.humidity = dataPoint.getHumidity();
        environmentalDataPointBody.dateString = new ISODateAdapter().serializeToString(dataPoint.getDate());

        ContainerDataBody containerDataBody = new ContainerDataBody();
        containerDataBody.identifier = container.getIdentifier();
        containerDataBody.environmentalDataPointBodies = new ArrayList<>();
        containerDataBody.environmentalDataPointBodies.add(environmentalDataPointBody);

        mergePendingPUTIntoPUTList(containerDataBody, true);
    }

    /**
     * Same pattern, with the accelerometer magnitude as the only value besides the date.
     */
    void putAccelerometerDataPoint(DataPoint.AccelerometerDataPoint dataPoint, Container container) {
        DataPointBody.AccelerometerDataPointBody accelDataPointBody = new DataPointBody.AccelerometerDataPointBody();
        accelDataPointBody.magnitude = dataPoint.getMagnitude();
        accelDataPointBody.dateString = new ISODateAdapter().serializeToString(dataPoint.getDate());

        ContainerDataBody containerDataBody = new ContainerDataBody();
        containerDataBody.identifier = container.getIdentifier();
        containerDataBody.accelerometerDataPointBodies = new ArrayList<>();
        containerDataBody.accelerometerDataPointBodies.add(accelDataPointBody);

        mergePendingPUTIntoPUTList(containerDataBody, true);
    }

    /**
     * With a matching entry already queued, this moving-activity list is merged into it (see
     * mergePendingPUTIntoPUTList).
     */
    void putMovingDataPoint(DataPoint.MovingActivityDataPoint dataPoint, Container container) {
        DataPointBody.MovingActivityDataPointBody accelDataPointBody = new DataPointBody.MovingActivityDataPointBody();
        accelDataPointBody.state = dataPoint.getState();
        accelDataPointBody.dateString = new ISODateAdapter().serializeToString(dataPoint.getDate());

        ContainerDataBody containerDataBody = new ContainerDataBody();
        containerDataBody.identifier = container.getIdentifier();
        containerDataBody.movingActivityDataPointBodies = new ArrayList<>();
        containerDataBody.movingActivityDataPointBodies.add(accelDataPointBody);

        mergePendingPUTIntoPUTList(containerDataBody, true);
    }

    void putActivityDataPoint(DataPoint.ActivityDataPoint dataPoint, Container container) {

    }

    /**
     * Same pattern; the error code goes into the errorStateDataPointBodies list.
     */
    void putErrorStateDataPoint(DataPoint.ErrorCodeDataPoint dataPoint, Container container) {
        DataPointBody.ErrorCodeDataPoint errorDataPointBody = new DataPointBody.ErrorCodeDataPoint();
        errorDataPointBody.errorCode = dataPoint.getErrorCode();
        errorDataPointBody.dateString = new ISODateAdapter().serializeToString(dataPoint.getDate());

        ContainerDataBody containerDataBody = new ContainerDataBody();
        containerDataBody.identifier = container.getIdentifier();
        containerDataBody.errorStateDataPointBodies = new ArrayList<>();
        containerDataBody.errorStateDataPointBodies.add(errorDataPointBody);

        mergePendingPUTIntoPUTList(containerDataBody, true);
    }
}
