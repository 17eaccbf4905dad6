package ralrovo.purchasing;

import ralrovo.Callback;

/**
 * Callback wrapper class for the purchase callbacks.
 *
 * @param <T> Any object that will be returned in onSuccess callback
 */
public class PurchasingCallback<T> extends Callback {
    /**
     * Callback with object returned
     *
     * @param result object
     */
    public void onSuccess(T result) {
        // Also fires the no-argument onSuccess, so listeners that override only that one are still
        // notified when a result arrives.
        onSuccess();
    }
}
