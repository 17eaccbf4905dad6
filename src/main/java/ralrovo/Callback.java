package ralrovo;

/**
 * Use instances of this class to get results from various SDK functions.
 */
@SuppressWarnings("unused")
public class Callback {

    public void onSuccess() {
    }

    public void onSuccess(byte[] data) {
    }

    public void onFailure(Throwable error) {
    }
}
