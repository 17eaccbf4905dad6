// Stand-in for cookie-cutter's logger (obfuscated name kept): a(boolean) turns logging on or off,
// a(String) writes a line to android.util.Log while it is on.
package com.adamstyrc.cookiecutter;

import android.util.Log;

public class f {

    private static boolean enabled;

    public static void a(boolean enable) {
        enabled = enable;
    }

    public static void a(String message) {
        if (enabled) {
            Log.d("CookieCutter", String.valueOf(message));
        }
    }
}
