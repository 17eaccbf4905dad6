/*
 * Provides small blocking helpers that run a ThreadServicesCallback before or after a
 * Thread.sleep. A retry helper reruns the callback's work until the work reports success or the
 * tries run out. The delay methods block the calling thread for the whole sleep.
 */
package ralrovo;

public class ThreadServices {

    public void executeAfterDelay(long millisToSleep, ThreadServicesCallback callback) {
        try {
            // An interrupt ends the sleep early, and the callback still runs.
            Thread.sleep(millisToSleep);
        } catch (InterruptedException e) {

        }

        if (callback != null) {
            callback.execute();
        }
    }

    public void executeBeforeDelay(long millisToSleep, ThreadServicesCallback callback){

        if (callback != null) {
            callback.execute();
        }

        // onDelayExpired runs only when the full sleep ends without an interrupt.
        try {
            Thread.sleep(millisToSleep);

            if (callback != null) {
                callback.onDelayExpired();
            }

        } catch (InterruptedException e) {

        }

        return;
    }


    /**
     * The callback must call executeComplete on the result it receives. Each failure with tries
     * left recurses with one fewer, so numberOfTries 2 allows runs at 2, 1 and 0, three attempts
     * in all.
     */
    public void retryOnFailure(final int numberOfTries, final ThreadServicesCallback  threadServicesCallback) {

      if (threadServicesCallback != null) {

          threadServicesCallback.execute(new ThreadServicesCallbackRetryResult(numberOfTries) {
              @Override
              public void executeComplete(boolean workComplete) {
                  if (!workComplete && numberOfTries > 0) {
                      retryOnFailure(numberOfTries - 1, threadServicesCallback);
                  }
              }
          });
      }

     return;
    }
}
