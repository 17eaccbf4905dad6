// Stand-in for the SDK's remote logger: a(text) writes one line to android.util.Log under the logger's name.
package d.c;

import android.util.Log;

public class b_2 {

    private final String name;

    b_2(String name) {
        this.name = name;
    }

    public void a(String text) {
        Log.i(name, text);
    }
}
