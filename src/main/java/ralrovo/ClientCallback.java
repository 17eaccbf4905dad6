/*
 * Empty default hooks for sensor upgrade progress, completion and failure; override only those
 * needed.
 */
package ralrovo;

public class ClientCallback {

    public void updateUserInterface(SensorUpgradeOptions.SensorUpgradeStateEnum state, double percent) {
    }

    public void onComplete() {
    }

    public void onFailure(Throwable error, String message) {
    }
}
