// Stand-in for support-v13's FragmentCompat: the permission calls hand on to the framework's
// android.app.Fragment.
package android.support.v13.app;

import android.app.Fragment;

public class FragmentCompat {

    /**
     * Unlike the library, no fallback below API 23.
     */
    public static boolean shouldShowRequestPermissionRationale(Fragment fragment, String permission) {
        return fragment.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }
}
