// Stand-in for the Answers analytics kit: events go to android.util.Log, not to a server.
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {

    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logLogin(LoginEvent event) {
        Log.i("Answers", String.valueOf(event));
    }
}
