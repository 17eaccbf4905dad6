package com.almero.humiditrak.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the app's services.
 */
public class ServiceUtil {

    /**
     * A service that already runs only gets the start again, which its onStartCommand may ignore.
     */
    public static void startService(Context context, Class<? extends Service> service) {
        // An explicit intent naming the class, so no intent filter is needed to reach the service.
        context.startService(new Intent(context, service));
    }
}
