// Stand-in for support-v13's FragmentCompat, under the obfuscated name the code uses: the
// permission calls hand on to the framework's android.app.Fragment.
package android.support.b.a;

import android.app.Fragment;

public class a_2 {

    /** shouldShowRequestPermissionRationale */
    public static boolean a(Fragment fragment, String permission) {
        return fragment.shouldShowRequestPermissionRationale(permission);
    }

    /** requestPermissions */
    public static void a(Fragment fragment, String[] permissions, int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }
}
