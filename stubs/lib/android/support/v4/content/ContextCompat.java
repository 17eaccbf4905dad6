// Stand-in for the support library's ContextCompat: each call hands on to the framework's
// Context method of the same name.
package android.support.v4.content;

import android.content.Context;
import android.content.res.ColorStateList;

/**
 * Needs API 23, unlike ContextCompat.
 */
public class ContextCompat {

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    public static ColorStateList getColorStateList(Context context, int id) {
        return context.getColorStateList(id);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
