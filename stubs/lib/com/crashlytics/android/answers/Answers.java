// Stand-in for the Answers analytics kit: events go to android.util.Log (when Fabric was built
// debuggable), not to a server.
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Answers extends Kit {

    private static final Answers fallback = new Answers();

    /** The kit registered with Fabric; before that, a stand-by one, so callers never get null. */
    public static Answers getInstance() {
        Answers answers = Fabric.getKit(Answers.class);
        return answers != null ? answers : fallback;
    }

    public void logLogin(LoginEvent event) {
        if (Fabric.isDebuggable()) {
            Log.i("Answers", String.valueOf(event));
        }
    }
}
