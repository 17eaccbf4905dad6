// Stand-in for the Crashlytics kit: registered with Fabric at start-up; it reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
