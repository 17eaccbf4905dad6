/*
 * Base callback with empty hooks; subclasses override only the ones that the chosen ThreadServices
 * method calls.
 */
package ralrovo;

public class ThreadServicesCallback {

    public void execute(ThreadServicesCallbackRetryResult retryResult) {

    }

    public void execute() {

    }

    public void onDelayExpired() {

    }
}
