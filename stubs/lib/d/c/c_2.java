// Stand-in for the SDK's remote logger factory: c_2.a(name) gives a logger that writes to android.util.Log.
package d.c;

public class c_2 {

    public static b_2 a(String name) {
        return new b_2(name);
    }
}
