/*
 * Turns notifications on or off for one GATT characteristic at a time on a connected Device. Each
 * setter picks a characteristic UUID and hands it to the private setNotify, wrapping the caller's
 * Callback so that failures reach the caller as a DeviceNotifyException subclass: PIONotSupported
 * for the two PIO setters and Unknown for the rest. setNotify checks the connection and looks up
 * the characteristic synchronously, and fails the callback at once if either check fails.
 * Otherwise it queues a BLECommand on the shared BLE queue that enables local delivery and writes
 * the configuration descriptor. The queued command's result is mapped once in setNotify and then
 * again by the setter's wrapper before it reaches the caller.
 */
package ralrovo;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import ralrovo.exception.BLEQueueException;
import ralrovo.exception.DeviceNotifyException;

import java.util.List;
import java.util.UUID;

/**
 * This class controls Notify for different characteristics.
 */
public final class NotifyController {

    /*
     * Implementation Description
     *
     * Each supported characteristic has its own method on this NotifyController class.  The methods all exhibit the same behavior,
     * which is to queue a notification request (or disable a subscription) on the BLE queue and report the result through a Callback.
     * Failures are wrapped in DeviceNotifyException subclasses.
     */

    /**
     * The state of PIO notifications.
     */
    public static enum NotifyState {
        NOTIFY_STATE_UNKNOWN,
        NOTIFY_STATE_DISABLED,
        NOTIFY_STATE_ENABLED
    }

    /**
     * The device that every request reads for its BLE state, GATT client and version-3 flag. It is
     * set once by the package-private constructor, so only code inside ralrovo can create a
     * controller.
     */
    private Device device = null;

    NotifyController(Device device) {
        this.device = device;
    }

    /**
     * Returns the state of PIO notifications; currently always {@link NotifyState#NOTIFY_STATE_UNKNOWN}.
     * To enable or disable PIO notifications, use {@link #setPIONotify(boolean, Callback)}.
     * @return NotifyState
     */

    public NotifyState getPIONotifyState() {
        return NotifyState.NOTIFY_STATE_UNKNOWN;
    }

    /**
     * Enables or disables notifications for the Programmable I/O (PIO) state.  This method can be used to "subscribe" or "unsubscribe" from notifications regarding changes in PIO values.
     * @param isEnabled
     *      Enable or disable notifications
     * @param callback
     * - Called when the notify operation completes.
     *      Any failure is passed in the onFailure() callback as a {@link ralrovo.exception.DeviceNotifyException.PIONotSupported} wrapping the underlying cause.
     *
     */
    public void setPIONotify(boolean isEnabled, final Callback callback) {
        // The inner callback already receives a DeviceNotifyException from setNotify
        // (NotConnected, CharacteristicUndiscovered or Unknown), so the caller gets
        // PIONotSupported with that exception as its cause; for example, a disconnected device
        // yields PIONotSupported wrapping NotConnected.
        setNotify(isEnabled, BLEDefinitions.ASPIOCharactUUID, new Callback() {

            @Override
            public void onSuccess() {
                // A null callback is allowed: the request still runs, but its outcome is dropped.
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(new DeviceNotifyException.PIONotSupported(throwable));
                }
            }
        });
    }

    /**
     * Uses the same characteristic and the same failure mapping as setPIONotify, but is
     * package-private.
     */
    void setTaylorPIONotify(boolean isEnabled, final Callback callback)
    {
        setNotify(isEnabled, BLEDefinitions.ASPIOCharactUUID, new Callback() {

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(new DeviceNotifyException.PIONotSupported(throwable));
                }
            }
        });
    }

    /**
     * As in the other package-level setters, every failure from setNotify, including NotConnected,
     * is wrapped in DeviceNotifyException.Unknown, so the specific reason is carried only as the
     * wrapped throwable.
     */
    void setEnvDataNotify(boolean isEnabled, final Callback callback) {
        setNotify(isEnabled, BLEDefinitions.ASEnvDataCharactUUID, new Callback() {

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(new DeviceNotifyException.Unknown(throwable));
                }
            }
        });
    }

    void setAccDataNotify(boolean isEnabled, final Callback callback) {
        setNotify(isEnabled, BLEDefinitions.ASAccDataCharactUUID, new Callback() {

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(new DeviceNotifyException.Unknown(throwable));
                }
            }
        });
    }

    void setAccActivityNotify(boolean isEnabled, final Callback callback) {
        setNotify(isEnabled, BLEDefinitions.ASAccActivityCharactUUID, new Callback() {

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(new DeviceNotifyException.Unknown(throwable));
                }
            }
        });
    }

    void setBatteryNotify(boolean isEnabled, final Callback callback) {
        setNotify(isEnabled, BLEDefinitions.ASBatteryCharactUUID, new Callback() {

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(new DeviceNotifyException.Unknown(throwable));
                }
            }
        });
    }

    void setRegistrationNotify(boolean isEnabled, final Callback callback) {
        // The registration characteristic has a different UUID on version-3 devices, and the
        // choice is made from device.isVersion3() at call time.
        String uuid = device.isVersion3() ? BLEDefinitions.ASRegistrationCharacteristicUUIDv3 : BLEDefinitions.ASRegistrationCharactUUID;
        setNotify(isEnabled, uuid, new Callback() {

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(new DeviceNotifyException.Unknown(throwable));
                }
            }
        });
    }

    void setErrorByteNotify(boolean isEnabled, final Callback callback) {
        setNotify(isEnabled, BLEDefinitions.ASErrorCharactUUID, new Callback() {

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(new DeviceNotifyException.Unknown(throwable));
                }
            }
        });
    }

    void setErrorStateNotify(boolean isEnabled, final Callback callback) {
        // Always uses the version-3 error-state UUID regardless of device.isVersion3(); on a
        // device that lacks this characteristic, the lookup in setNotify fails with
        // CharacteristicUndiscovered.
        setNotify(isEnabled, BLEDefinitions.ASErrorStateCharacteristicUUIDv3, new Callback() {

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(new DeviceNotifyException.Unknown(throwable));
                }
            }
        });
    }

    void setDataTransferNotify(boolean isEnabled, final Callback callback) {
        // The UUID is written inline here; setNotify passes it to UUID.fromString, so it must stay
        // a well-formed lowercase UUID string.
        setNotify(isEnabled, "00001014-d102-11e1-9b23-00025b00a5a5", new Callback() {

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(new DeviceNotifyException.Unknown(throwable));
                }
            }
        });
    }

    // Performs the actual work of setting notify state.
    private void setNotify(final boolean enable, String characteristicUUID, final Callback callback) {

        // Fails fast without queuing anything unless the device is in BLE_STATE_CONNECTED; the
        // callback then gets NotConnected with no cause.
        if (device.getBLEState() != Device.BLEState.BLE_STATE_CONNECTED) {
            if (callback != null) {
                callback.onFailure(new DeviceNotifyException.NotConnected(null));
            }
            return;
        }

        // Only services that the GATT client has already discovered are searched, so before
        // discovery completes the loop finds nothing and the request fails as undiscovered.
        List<BluetoothGattService> services = device.getBluetoothGatt().getServices();

        boolean foundCharacteristic = false;
        BluetoothGattCharacteristic characteristic = null;
        // Stops at the first service that holds the UUID. The match also compares the string form,
        // and UUID.toString yields lowercase hex, so every characteristicUUID passed in must be
        // lowercase to be found.
        for (int i = 0; i < services.size(); i++) {
            characteristic = services.get(i).getCharacteristic(UUID.fromString(characteristicUUID));
            if (characteristic != null && characteristic.getUuid().toString().equals(characteristicUUID)) {
                foundCharacteristic = true;
                break;
            }
        }

        // With no matching characteristic, the request fails immediately with
        // CharacteristicUndiscovered instead of being queued.
        if (!foundCharacteristic) {
            if (callback != null) {
                callback.onFailure(new DeviceNotifyException.CharacteristicUndiscovered(null));
            }
            return;
        }

        // Copied into a final local so that the anonymous command can capture it, because the loop
        // variable is reassigned on each pass.
        final BluetoothGattCharacteristic finalCharacteristic = characteristic;
        // The command runs later, when the queue reaches it, so conditions are checked again
        // inside execute rather than relying on the checks above.
        SystemManager.shared().getBLEQueue().queueCommand(new BLECommand(device) {

            @Override
            void execute() {

                // When the cloud user is logged out, execute returns without touching the
                // characteristic or its descriptor.
                if (Cloud.UserState.USER_STATE_LOGGED_OUT == SystemManager.shared().getCloud().getUserStatus()) {
                    return;
                }
                // The GATT client may have been released between queuing and execution.
                if (device.getBluetoothGatt() == null) {
                    return;
                }
                // This only changes local delivery on the Android side; the peripheral starts or
                // stops sending after the configuration descriptor below is written.
                device.getBluetoothGatt().setCharacteristicNotification(finalCharacteristic, enable);

                for (BluetoothGattDescriptor descriptor : finalCharacteristic.getDescriptors()) {
                    // Only the client characteristic configuration descriptor controls the subscription.
                    if (!UUID.fromString("00002902-0000-1000-8000-00805f9b34fb").equals(descriptor.getUuid())) continue;

                    // Version-3 devices are subscribed with indications and other devices with
                    // notifications, while disabling writes the same value for both.
                    if (enable) {
                        if(device.isVersion3()) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        }
                        else {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        }
                    }
                    else {
                        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }

                    // A false return means the write could not be started and is only logged. The
                    // result of a write that did start arrives through a BLEHandler callback such
                    // as OTAUBLEHandler.onDescriptorWrite, which calls dequeueCommand.
                    if (device.getBluetoothGatt().writeDescriptor(descriptor) == false) Log.BSLog("Failed to write descriptor " + descriptor.getUuid());
                }
            }

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) {
                    // Maps queue failures: BLEQueueException.Disconnected becomes NotConnected,
                    // and anything else, including a null throwable, becomes Unknown; the setter's
                    // wrapper then wraps this exception again.
                    if (throwable == null) {
                        callback.onFailure(new DeviceNotifyException.Unknown(throwable));
                    }
                    else if (throwable instanceof BLEQueueException.Disconnected) {
                        callback.onFailure(new DeviceNotifyException.NotConnected(throwable));
                    }
                    else {
                        callback.onFailure(new DeviceNotifyException.Unknown(throwable));
                    }
                }
            }
        });
    }
}
