// Stand-in for Play services' LocationServices: API and SettingsApi.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api();
    public static final SettingsApi SettingsApi = new SettingsApi();

    /**
     * Chooses the status code the settings check answers with from now on: 0 (the default) is
     * satisfied, 6 resolution required, 8502 settings unavailable.
     */
    public static void setSettingsStatusCode(int statusCode) {
        SettingsApi.statusCode = statusCode;
    }
}
