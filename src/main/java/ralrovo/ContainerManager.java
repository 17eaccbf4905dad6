/*
 * Keeps an in-memory list of containers, mirrors each add or remove to a REST service before
 * changing the list, and persists the whole list to one file with Java serialization. Add and
 * remove send an asynchronous Retrofit call and touch the list and disk only inside its success
 * callback, then report to the caller's Callback. loadContainers replaces the list from disk, and
 * syncContainers reconciles it with server results. syncContainerData pulls the newest cloud point
 * of each data kind for containers whose device is not connected, appending newer points,
 * broadcasting and saving.
 */
package ralrovo;

import android.util.Base64;

import ralrovo.exception.ContainerManagerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * This class is used to keep track of locally added containers (otherwise maintained in memory) and allows for containers to be added and removed.
 *
 */
public final class ContainerManager {
    /**
     * This list instance is handed out directly by getContainers and replaced wholesale by
     * loadContainers, so a reference taken before a load keeps pointing at the old list.
     */
    private List<Container> containers = new ArrayList<>();
    /**
     * Monitor used only inside saveContainers; it keeps saves of this instance from overlapping
     * but does not cover add, remove or load.
     */
    private Object savingContainersLock = new Object();

    /**
     * @return a List of all containers that have been put by this user
     */
    public List<Container> getContainers() {
        // Returns the live backing list, not a copy, so a change a caller makes is seen by every
        // method here and written out by the next save.
        return containers;
    }

    /**
     * Adds a new container to this user's account by putting it to the server and, on success, storing it locally.
     *
     * @param container Container to be added
     * @param callback  Results callback
     */
    public void addContainer(final Container container, final Callback callback) {
        // 1. check if containers contains container
        // - if it does, fail
        for (final Container existingContainer : SystemManager.shared().getContainerManager().getContainers()) {
            // Duplicates are detected by identifier equality against the list of the shared
            // manager from SystemManager; a match fails the call at once with
            // ContainerAlreadyAdded and sends no request.
            if (existingContainer.getIdentifier().equals(container.getIdentifier())) {
                if (callback != null) {
                    callback.onFailure(new ContainerManagerException.ContainerAlreadyAdded(null));
                }
                return;
            }
        }

        // 2. attempt put
        final ContainerBody body = new ContainerBody(container);
        // A new Retrofit service is built for each call; the PUT path uses the identifier taken
        // from the ContainerBody built from the container.
        ContainerService containerService = ServiceGenerator.createService(ContainerService.class);
        Call<Container> call = containerService.put(body.identifier, body);
        // enqueue returns immediately, so the list and file change only later in the callback;
        // callers must wait for their Callback before expecting the container in getContainers.
        call.enqueue(new retrofit2.Callback<Container>() {
            @Override
            public void onResponse(Call<Container> call, Response<Container> response) {
                if (response.isSuccessful()) {
                    Log.BSLog("Successfully put container " + container.getIdentifier());
                    // Only the server's last-synced timestamp is copied from the response body;
                    // the rest of the stored object is the local container as passed in.
                    container.setLastSynced(response.body().getLastSynced());
                    // The container is appended to this instance's list before the shared
                    // manager's save runs, and the caller hears success only after both steps.
                    unsafeAddContainer(container);
                    SystemManager.shared().getContainerManager().saveContainers();

                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    Log.BSLog("Failed to put container " + container.getIdentifier());
                    if (callback != null) {
                        // A non-2xx reply wraps the HTTP status message in a Throwable inside
                        // ContainerManagerException.Unknown; nothing local changes.
                        callback.onFailure(new ContainerManagerException.Unknown(new Throwable(response.message())));
                    }
                }
            }

            @Override
            public void onFailure(Call<Container> call, Throwable t) {
                Log.BSLog("Failed to put container " + container.getIdentifier());
                Log.BSLog("Throwable: " + t);

                if (callback != null) {
                    callback.onFailure(new ContainerManagerException.Unknown(t));
                }
            }
        });
    }

    /**
     * Removes a pre-existing container from the list of this user's containers
     *
     * @param container Container to be removed
     * @param callback  Results callback
     */
    public void removeContainer(final Container container, final Callback callback) {
        // Membership uses List.contains, so Container.equals decides, unlike the identifier
        // comparison in addContainer; a container not in this list fails with ContainerNotAdded
        // before any request.
        if (!getContainers().contains(container)) {
            if (callback != null) {
                callback.onFailure(new ContainerManagerException.ContainerNotAdded(null));
            }
            return;
        }

        ContainerService containerService = ServiceGenerator.createService(ContainerService.class);
        Call<Container> call = containerService.delete(container.getIdentifier());
        call.enqueue(new retrofit2.Callback<Container>() {
            @Override
            public void onResponse(Call<Container> call, Response<Container> response) {
                if (response.isSuccessful()) {
                    Log.BSLog("Successfully deleted container " + container.getIdentifier());
                    // Before the container is dropped its device's auto-connect flag is turned
                    // off; a container without a device skips this step.
                    if (container.getDevice() != null) {
                        container.getDevice().setAutoConnect(false);
                    }
                    // Same order as adding: remove from the list, save through the shared manager,
                    // then report success.
                    unsafeRemoveContainer(container);
                    SystemManager.shared().getContainerManager().saveContainers();

                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    Log.BSLog("Failed to delete container " + container.getIdentifier());
                    if (callback != null) {
                        callback.onFailure(new ContainerManagerException.Unknown(new Throwable(response.message())));
                    }
                }
            }

            @Override
            public void onFailure(Call<Container> call, Throwable t) {
                Log.BSLog("Failed to delete container " + container.getIdentifier());
                Log.BSLog("Throwable: " + t);

                if (callback != null) {
                    callback.onFailure(new ContainerManagerException.Unknown(t));
                }
            }
        });
    }

    /**
     * Appends without any duplicate check; addContainer and syncContainers do their identifier
     * checks before calling this.
     */
    private void unsafeAddContainer(Container container) {
        containers.add(container);
    }

    private void unsafeRemoveContainer(Container container) {
        // Removes the first element equal by Container.equals; nothing happens when the container
        // is absent.
        containers.remove(container);
    }

    void resetContainers() {
        // The in-memory list is emptied and the file is overwritten at once with the empty list.
        containers.clear();
        saveContainers();
    }

    @SuppressWarnings("unchecked")
    void loadContainers() {
        List<Container> loaded = null;
        try {
            // Reads a single serialized List from getDataPath; a missing file, unreadable data or
            // an unknown class lands in the catch blocks and leaves loaded null.
            FileInputStream fis = new FileInputStream(getDataPath());
            ObjectInputStream ois = new ObjectInputStream(fis);
            loaded = (List<Container>) ois.readObject();
            ois.close();
            fis.close();
        } catch (IOException e) {
            if (e.getMessage() != null) {
                Log.BSLog(e.getMessage());
            }
        } catch (ClassNotFoundException e) {
            if (e.getMessage() != null) {
                Log.BSLog(e.getMessage());
            }
        }

        // On any failure the current in-memory list is kept as it is rather than cleared.
        if (loaded != null) {
            for (Container container : loaded) {
                // the image sync timestamp is cleared if the container's image fails to load
                if (!container.loadImage()) {
                    container.setImageLastSynced(null);
                }
            }
            // The deserialized list replaces the field outright, so lists obtained from
            // getContainers earlier no longer see later changes.
            containers = loaded;
        } else {
            Log.BSLog("Failed to load containers!");
        }
    }

    void saveContainers() {
        // Prevent multiple saves from happening at once, otherwise
        // we'll end up with corrupt files if more than one save runs at the same time.
        synchronized (savingContainersLock) {
            try {
                // The file is truncated and rewritten in full each time, with the current list
                // serialized as one object. Any exception, such as an element that cannot be
                // serialized, is only logged, so callers cannot tell a save failed.
                FileOutputStream fileOutputStream = new FileOutputStream(getDataPath());
                ObjectOutputStream oos = new ObjectOutputStream(fileOutputStream);
                oos.writeObject(getContainers());
                oos.close();
                fileOutputStream.close();
            } catch (Exception e) {
                Log.BSLog("Failed to save containers!");
            }
        }
    }

    File getDataPath() {
        // Load and save both resolve this same file named "containers" in the directory
        // SystemManager reports, so changing the name leaves existing saved data unread.
        File documentsDirectory = SystemManager.applicationHiddenDocumentsDirectory();
        return new File(documentsDirectory, "containers");
    }

    /**
     * Fetches the latest data points of the given container from the cloud, unless its device is currently connected
     *
     * @param containerId Container to be used
     */
    public void syncContainerData(final String containerId) {
        // Lookup by identifier in this list; an unknown id makes the call do nothing.
        final Container container = getContainerById(containerId);

        if (container != null) {
            // only pull from the cloud when the device is not connected
            if (container.getDevice() == null || container.getDevice().getBLEState() != Device.BLEState.BLE_STATE_CONNECTED) {
                // Requests the last entry only (limit 1, LAST paging) with no start or end bound;
                // each processor below then looks at just the final point of its own list.
                container.getPagingController().getContainerData(null, null, 1, PagingController.PagingType.PAGING_TYPE_LAST, new PagingController.PagingCallback() {
                    @Override
                    public void onSuccess(PagingController.PagingResponse response) {

                        // The generic paging response is cast to the container-specific type that
                        // this request returns.
                        PagingController.ContainerPagingResponse containerPagingResponse = (PagingController.ContainerPagingResponse)response;

                        // Each processor handles one data kind independently and saves the file on
                        // its own when it appends, so one sync can write the file up to six times;
                        // this order sets the order of the broadcasts.
                        processEnvironmentalData(container, containerPagingResponse);
                        processConnectionData(container, containerPagingResponse);
                        processBatteryData(container, containerPagingResponse);
                        processAccelerometerData(container, containerPagingResponse);
                        processMovingActivityData(container, containerPagingResponse);
                        processErrorCodeData(container, containerPagingResponse);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // Failures are only logged; the container is left unchanged and nothing is
                        // retried.
                        Log.BSLog("Failed to load container data from cloud for container " + container.getName(), throwable);
                    }
                });
            }
        }
    }

    void syncContainerData() {
        // Starts one independent asynchronous cloud request per container and does not wait for
        // any of them.
        for (Container container : getContainers()) {
            syncContainerData(container.getIdentifier());
        }
    }

    private void processErrorCodeData(Container container, PagingController.ContainerPagingResponse containerPagingResponse) {
        PagingController.ErrorCodePagingResponse errorCodePagingResponse = containerPagingResponse.getErrorCodePagingResponse();

        //grab last data point
        DataPoint.ErrorCodeDataPoint lastSavedDataPoint = null;
        // The container's last stored point is the high-water mark; an absent or empty list means
        // any response point counts as new.
        if (container.getErrorCodeData() != null && container.getErrorCodeData().size() != 0) {
            lastSavedDataPoint = (DataPoint.ErrorCodeDataPoint) container.getErrorCodeData().get(container.getErrorCodeData().size() - 1);
        }

        //grab last datapoint of response
        if ((errorCodePagingResponse.getErrorCodeDataPoints() != null) && (errorCodePagingResponse.getErrorCodeDataPoints().size() != 0)) {
            DataPoint.ErrorCodeDataPoint lastDP = errorCodePagingResponse.getErrorCodeDataPoints().get(errorCodePagingResponse.getErrorCodeDataPoints().size() - 1);

            //compare last datapoint of response to the last saved datapoint
            if (lastDP != null) {
                // Only strictly later dates pass: a stored last point at 10:00 and a response
                // point at 10:05 give compareTo > 0 and it is appended, while a response point
                // also at 10:00 is skipped, so resyncing the same point never duplicates it.
                if (lastSavedDataPoint == null || lastDP.getDate().compareTo(lastSavedDataPoint.getDate()) > 0) {
                    Log.BSLog("Received Error code data from cloud for container " + container.getName());
                    container.addErrorCodeDataPoint(lastDP);
                    // Error codes raise their own broadcast action rather than the generic synced
                    // action used for environmental, connection and battery data.
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_ERROR_CODE_DETECTED, container, null);
                    saveContainers(); // save changes
                }
            }
        }
    }

    private void processAccelerometerData(Container container, PagingController.ContainerPagingResponse containerPagingResponse) {
        PagingController.AccelerometerPagingResponse accelerometerPagingResponse = containerPagingResponse.getAccelerometerPagingResponse();

        //grab last data point
        DataPoint.AccelerometerDataPoint lastSavedDataPoint = null;
        if (container.getAccelerometerData() != null && container.getAccelerometerData().size() != 0) {
            // The cast assumes every element of the stored accelerometer list is an
            // AccelerometerDataPoint.
            lastSavedDataPoint = (DataPoint.AccelerometerDataPoint) container.getAccelerometerData().get(container.getAccelerometerData().size() - 1);
        }

        //grab last datapoint of response
        if ((accelerometerPagingResponse.getAccelerometerDataPoints() != null) && (accelerometerPagingResponse.getAccelerometerDataPoints().size() != 0)) {
            DataPoint.AccelerometerDataPoint lastDP = accelerometerPagingResponse.getAccelerometerDataPoints().get(accelerometerPagingResponse.getAccelerometerDataPoints().size() - 1);

            //compare last datapoint of response to the last saved datapoint
            if (lastDP != null) {
                if (lastSavedDataPoint == null || lastDP.getDate().compareTo(lastSavedDataPoint.getDate()) > 0) {
                    Log.BSLog("Received Impact data from cloud for container " + container.getName());
                    container.addAccelerometerDataPoint(lastDP);
                    // A new impact point from the cloud raises CONTAINER_CLOUD_IMPACT_DETECTED,
                    // separate from impacts reported any other way.
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_CLOUD_IMPACT_DETECTED, container, null);
                    saveContainers(); // save changes
                }
            }
        }
    }

    private void processMovingActivityData(Container container, PagingController.ContainerPagingResponse containerPagingResponse) {
        PagingController.MovingDataPagingResponse movingDataPagingResponse = containerPagingResponse.getMovingDataPagingResponse();

        //grab last data point
        DataPoint.MovingActivityDataPoint lastSavedDataPoint = null;
        if (container.getMovingActivityData() != null && container.getMovingActivityData().size() != 0) {
            lastSavedDataPoint = (DataPoint.MovingActivityDataPoint) container.getMovingActivityData().get(container.getMovingActivityData().size() - 1);
        }

        //grab last datapoint of response
        if ((movingDataPagingResponse.getMovingActivityDataPoints() != null) && (movingDataPagingResponse.getMovingActivityDataPoints().size() != 0)) {
            DataPoint.MovingActivityDataPoint lastDP = movingDataPagingResponse.getMovingActivityDataPoints().get(movingDataPagingResponse.getMovingActivityDataPoints().size() - 1);

            //compare last datapoint of response to the last saved datapoint
            if (lastDP != null) {
                if (lastSavedDataPoint == null || lastDP.getDate().compareTo(lastSavedDataPoint.getDate()) > 0) {
                    // Moving activity follows the same newest-point rule; unlike the other kinds
                    // it appends without a log line.
                    container.addMovingActivityDataPoint(lastDP);
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_CLOUD_MOVING_DETECTED, container, null);
                    saveContainers(); // save changes
                }
            }
        }
    }

    private void processBatteryData(Container container, PagingController.ContainerPagingResponse containerPagingResponse) {
        PagingController.BatteryPagingResponse batteryPagingResponse = containerPagingResponse.getBatteryPagingResponse();

        //grab last data point
        DataPoint.BatteryDataPoint lastSavedDataPoint = null;
        if (container.getBatteryData() != null && container.getBatteryData().size() != 0) {
            lastSavedDataPoint = (DataPoint.BatteryDataPoint) container.getBatteryData().get(container.getBatteryData().size() - 1);
        }


        //grab last datapoint of response
        if ((batteryPagingResponse.getBatteryDataPoints() != null) && (batteryPagingResponse.getBatteryDataPoints().size() != 0)) {
            DataPoint.BatteryDataPoint lastDP = batteryPagingResponse.getBatteryDataPoints().get(batteryPagingResponse.getBatteryDataPoints().size() - 1);

            //compare last datapoint of response to the last saved datapoint
            if (lastDP != null) {
                if (lastSavedDataPoint == null || lastDP.getDate().compareTo(lastSavedDataPoint.getDate()) > 0) {
                    Log.BSLog("Received Battery data from cloud for container " + container.getName());
                    container.addBatteryPoint(lastDP);
                    // Battery, environmental and connection updates all send
                    // CONTAINER_SYNCED_ACTION, so a listener cannot tell from the action alone
                    // which kind changed.
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_SYNCED_ACTION, container, null);
                    saveContainers(); // save changes
                }
            }
        }
    }

    private void processEnvironmentalData(Container container, PagingController.ContainerPagingResponse containerPagingResponse) {
        PagingController.EnvironmentalPagingResponse environmentalPagingResponse = containerPagingResponse.getEnvironmentalPagingResponse();

        //grab last data point
        DataPoint.EnvironmentalDataPoint lastSavedDataPoint = null;
        if (container.getEnvironmentalData() != null && container.getEnvironmentalData().size() != 0) {
            lastSavedDataPoint = (DataPoint.EnvironmentalDataPoint) container.getEnvironmentalData().get(container.getEnvironmentalData().size() - 1);
        }


        //grab last datapoint of response
        if ((environmentalPagingResponse.getEnvData() != null) && (environmentalPagingResponse.getEnvData().size() != 0)) {
            // The environmental list is read through getEnvData, and again only its final element
            // is compared.
            DataPoint.EnvironmentalDataPoint lastDP = environmentalPagingResponse.getEnvData().get(environmentalPagingResponse.getEnvData().size() - 1);

            //compare last datapoint of response to the last saved datapoint
            if (lastDP != null) {
                if (lastSavedDataPoint == null || lastDP.getDate().compareTo(lastSavedDataPoint.getDate()) > 0) {
                    Log.BSLog("Received Environmental data from cloud for container " + container.getName());
                    container.addEnvironmentalDataPoint(lastDP);
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_SYNCED_ACTION, container, null);
                    saveContainers(); // save changes
                }
            }
        }
    }

    private void processConnectionData(Container container, PagingController.ContainerPagingResponse containerPagingResponse) {
        PagingController.ConnectionPagingResponse connectionPagingResponse = containerPagingResponse.getConnectionPagingResponse();

        //grab last data point
        DataPoint.ConnectionDataPoint lastSavedDataPoint = null;
        if (container.getConnectionData() != null && container.getConnectionData().size() != 0) {
            lastSavedDataPoint = (DataPoint.ConnectionDataPoint) container.getConnectionData().get(container.getConnectionData().size() - 1);
        }


        //grab last datapoint of response
        if ((connectionPagingResponse.getConnectionDataPoints() != null) && (connectionPagingResponse.getConnectionDataPoints().size() != 0)) {
            DataPoint.ConnectionDataPoint lastDP = connectionPagingResponse.getConnectionDataPoints().get(connectionPagingResponse.getConnectionDataPoints().size() - 1);

            //compare last datapoint of response to the last saved datapoint
            if (lastDP != null) {
                if (lastSavedDataPoint == null || lastDP.getDate().compareTo(lastSavedDataPoint.getDate()) > 0) {
                    Log.BSLog("Received Connection data from cloud for container " + container.getName());
                    // As with the other kinds, at most one connection point is added per sync,
                    // even if the cloud holds several newer ones.
                    container.addConnectionDataPoint(lastDP);
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_SYNCED_ACTION, container, null);
                    saveContainers(); // save changes
                }
            }
        }
    }

    /**
     * Attempts to find and return the container with the associated identifier (if it exists).
     *
     * @param identifier Desired identifier
     * @return Resulting container
     */
    public Container getContainerById(String identifier) {
        // attempt to find via id
        for (Container container : containers) {
            // Linear scan returning the first match or null; a null argument never matches because
            // equals is called on the stored identifier.
            if (container.getIdentifier().equals(identifier)) {
                return container;
            }
        }
        return null;
    }

    public Container getContainerBySerialNumber(String serialNumber) {
        // attempt to find via serial number
        for (Container container : containers) {
            // Containers with no device are skipped; the first device whose serial number equals
            // the argument exactly wins, and handleOTAUDeepLinkRecovery prepends a prefix before
            // calling.
            if (container.getDevice() != null) {
                if (container.getDevice().getSerialNumber().equals(serialNumber)) {
                    return container;
                }
            }
        }
        return null;
    }

    /**
     * Reconciles the local list with the server's: matched containers are updated in place, new
     * compatible ones appended, and local ones the server did not return removed.
     * metadataContainers is used directly, not copied, so each container added to
     * changedContainers shows up in the caller's list. Returns true when anything was added,
     * updated or removed; nothing is saved here.
     */
    boolean syncContainers(List<Container> serverContainers, List<Container> metadataContainers) {
        // Starts as a copy of every local container; each one matched by a server entry is struck
        // off, and whatever remains at the end is removed locally. Containers added during the
        // loop are not in this copy, so they are never removed here.
        List<Container> removedContainers = new ArrayList<>(getContainers());
        List<Container> changedContainers = metadataContainers;
        boolean changed = false;

        for (final Container serverContainer : serverContainers) {
            final Container container;

            // server container metadata needs to be parsed from the metadata string
            try {
                // A parse failure is only logged, and the entry is still processed with whatever
                // metadata it already had.
                serverContainer.updateMetadataFromMetadataString();
            } catch (JSONException e) {
                Log.BSLog("Could not update metadata string from server!", e);
            }

            // Containers with a null id from the server are logged and skipped, so no
            // temporary containers are created and no null ids are saved off.
            if (serverContainer.getIdentifier() == null) {
                Log.BSLog("Container Array Sync Error: Bad container ID from server");
                continue;
            }

            // Matching runs against the live list, which already holds containers added earlier in
            // this loop, so a repeated server id updates the container created by its first
            // occurrence.
            int index = Utils.indexOfIdentifier(getContainers(), serverContainer.getIdentifier());
            if (index == -1) {
                // An unknown id becomes a new Container built from the server copy; an
                // incompatible one is dropped without being added or counted as a change.
                final Container newContainer = new Container(serverContainer);

                if (newContainer.isCompatible()) {
                    changedContainers.add(newContainer);
                    unsafeAddContainer(newContainer);
                    newContainer.syncImageViewFromServerContainer(serverContainer, new Callback() {
                        @Override
                        public void onSuccess() {
                            BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_IMAGE_SYNCED_ACTION, newContainer, null);
                        }
                    });
                    changed = true;
                }
                continue;
            } else {
                container = getContainers().get(index);
            }

            // With one candidate left the copy is emptied outright; otherwise the matched
            // container is removed by equals.
            if (removedContainers.size() == 1) {
                removedContainers.clear();
            } else {
                removedContainers.remove(container);
            }

            // Only a real update from the server marks the container changed; the image sync runs
            // for every matched container and broadcasts when its callback reports success.
            if (container.syncFromServerContainer(serverContainer)) {
                changedContainers.add(container);
                changed = true;
            }
            container.syncImageViewFromServerContainer(serverContainer, new Callback() {
                @Override
                public void onSuccess() {
                    BroadcastManager.sendBroadcast(BroadcastActions.CONTAINER_IMAGE_SYNCED_ACTION, container, null);
                }
            });

        }

        // Leftovers are containers the server did not return this time; they leave memory only,
        // and the caller must save to drop them from disk.
        for (Container oldContainer : removedContainers) {
            unsafeRemoveContainer(oldContainer);
            changed = true;
        }

        return changed;
    }

    /**
     * Logs diagnostic information for every container. Containers without an associated device are skipped.
     */
    public void auditContainers(Callback callback) {
        // The callback fires once per audited container: onSuccess after each log line, onFailure
        // for each container whose read throws. Containers without a device, or an empty list,
        // produce no callback at all.
        for (final Container container : getContainers()) {
            try {
                final Device device = container.getDevice();

                if (device == null) {
                    Log.BSLog("AUDIT[" + container.getName() + "]: device is null. Aborting audit. Check if container is configured properly.");
                    continue;
                }

                StringBuilder containerInfo = new StringBuilder();

                // The header shows connected or not from the BLE state; the other fields follow
                // with " | " separators in one log line.
                containerInfo
                        .append(String.format("AUDIT[%s]: Audit info (%s)", container.getName(),
                                (device.getBLEState() == Device.BLEState.BLE_STATE_CONNECTED) ? "CONNECTED" : "NOT CONNECTED"))
                        .append(" | ");
                containerInfo
                        .append("Container id: " + container.getIdentifier())
                        .append(" | ");
                containerInfo
                        .append("Device info: " + device.toString())
                        .append(" | ");
                containerInfo
                        .append("BLE state: " + device.getBLEState().toString())
                        .append(" | ");
                containerInfo
                        .append("device RSSI: " + device.getRSSI())
                        .append(" | ");
                containerInfo
                        .append("device connection mode: " + device.getConnectionMode())
                        .append(" | ");
                containerInfo
                        .append("Device MAC Address: " + device.getMACAddress())
                        .append(" | ");
                // A null readiness value prints as "Ready for upgrade"; any other value is printed
                // as returned.
                containerInfo
                        .append("Upgrade status: " + (device.isReadyForUpgrade() == null ? "Ready for upgrade" : device.isReadyForUpgrade()))
                        .append(" | ");


                Log.BSLog(containerInfo.toString());

                if (callback != null) {
                    callback.onSuccess();
                }
            } catch (Throwable t) {
                // Catching Throwable per container keeps one failing container from stopping the
                // audit of the rest.
                Log.BSLog("AUDIT[" + container.getName() + "]: Error reading container information.", t);
                if (callback != null) {
                    callback.onFailure(t);
                }
            }
        }
    }

    private void auditTestDeviceWrite(final Container container, final StringBuilder auditLogMessage) {
        // The read completes asynchronously, so the PASS or FAILED text is appended to the builder
        // after this method has returned.
        container.getDevice().getReadController().readCharacteristic(BLEDefinitions.ASBatteryServiceUUID, new Callback() {
            @Override
            public void onSuccess(byte[] value) {
                auditLogMessage
                        .append("Test write: PASS")
                        .append(System.getProperty("line.separator"));
            }

            @Override
            public void onFailure(Throwable throwable) {
                auditLogMessage
                        .append("Test write: FAILED")
                        .append(System.getProperty("line.separator"));
            }
        });
    }

    private String auditTestDeviceRead(Container container) {
        return "NOT IMPLEMENTED";
    }

    public void handleOTAUDeepLinkRecovery(String deviceAuthenticationKeyEncodedList) {
        // A null or empty payload is logged and ignored.
        if (deviceAuthenticationKeyEncodedList == null || deviceAuthenticationKeyEncodedList.isEmpty()) {
            Log.BSLog("Deep link detected but is empty");
            return;
        }

        try {
            // The payload is Base64 text; once decoded it is split into CRLF-separated lines, each
            // holding a serial number and a key separated by a comma.
            String decodedList = decode(deviceAuthenticationKeyEncodedList);
            for (String deviceAuthKeyLine : decodedList.split("\r\n")) {
                String[] split = deviceAuthKeyLine.split(",");
                String serialNumber = split[0];
                // The lookup uses the serial with "00" prepended, while the unprefixed serial is
                // what is passed on to the container.
                Container container = getContainerBySerialNumber("00" + serialNumber);
                if (container != null) {
                    Log.BSLog("Found container for deep link. device: " + serialNumber);
                    container.handleOTAUDeepLinkRecovery(serialNumber, split[1]);
                } else {
                    Log.BSLog("Device encoded in deep link cannot be found. device: " + serialNumber);
                }
            }
        } catch (Exception e) {
            // A malformed line, such as one without a comma so that split[1] throws, ends the
            // whole loop here, so later lines are not processed.
            Log.BSLog("Error processing deep link", e);
        }
    }

    public static String decode(String encodedString) throws Exception {
        // Bad Base64 input throws, which the caller above catches; the decoded bytes become a
        // String in the platform default charset.
        byte[] decode = Base64.decode(encodedString, Base64.DEFAULT);
        return new String(decode);
    }
}
