/*
 * Carries the remaining try count into a retried piece of work and takes back its outcome through
 * executeComplete, which retryOnFailure overrides to decide whether to run again.
 */
package ralrovo;

public class ThreadServicesCallbackRetryResult {

    public int numberOfTries;

    public ThreadServicesCallbackRetryResult(int numberOfTries){
        this.numberOfTries = numberOfTries;
    }

    /**
     * True on the last allowed attempt, after which a failure brings no retry.
     */
    public boolean retryLimitReached() {
       return numberOfTries == 0;
    }

    public void executeComplete(boolean workComplete) {
        // Implemented on the call site
    }
}
