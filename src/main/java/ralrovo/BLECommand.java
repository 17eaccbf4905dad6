/*
 * Base for queued Bluetooth commands bound to one Device.
 */
package ralrovo;

abstract class BLECommand extends Callback {

    Device device = null;

    BLECommand(Device device) {
        super();
        this.device = device;
    }

    abstract void execute();

}
