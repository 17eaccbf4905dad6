// Stand-in for the support library's ViewCompat, under the obfuscated name the code uses:
// d(View) is postInvalidateOnAnimation.
package android.support.v4.j;

import android.view.View;

public class af {

    public static void d(View view) {
        view.postInvalidateOnAnimation();
    }
}
