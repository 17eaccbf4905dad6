/*
 * Sets up process-wide services when the application starts: crash and usage reporting, the
 * preference cache, the local database and foreground tracking. startSystem is separate and lets a
 * caller start the shared SystemManager with a Config, which is skipped while
 * SystemManager.shared() already returns an instance.
 */
package com.almero.humiditrak.app;

import android.app.Application;

import ralrovo.Config;
import ralrovo.Foreground;
import ralrovo.SystemManager;

import com.almero.humiditrak.utils.DatabaseUtil;
import com.almero.humiditrak.utils.SpCache;

public class AppContext extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Enable Crashlytics
        io.fabric.sdk.android.Fabric.with(new io.fabric.sdk.android.Fabric.Builder(this)
                .kits(new com.crashlytics.android.answers.Answers(), new com.crashlytics.android.Crashlytics())
                .debuggable(true).build());

        // Initialize SharedPreferences cache
        SpCache.init(this);
        // SpCache.init runs first so these removals act on a ready cache; any stored EMAIL and
        // PASSWORD entries are cleared on every launch.
        SpCache.remove("EMAIL");
        SpCache.remove("PASSWORD");

        // Initialize database
        DatabaseUtil.getInstance(getApplicationContext()).open();

        // Ensure that we can be queried for the application in foreground/background state
        Foreground.init(this);

    }

    public void startSystem(Config config) {
        // A null config starts nothing.
        if (config != null) {
            initSystemIfNeeded(config);
        }
    }

    protected void initSystemIfNeeded(Config config) {
        if (SystemManager.shared() == null) {
            SystemManager.startWithConfig(config);
        }
    }

}
