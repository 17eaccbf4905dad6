// Stand-in for Fabric's Kit: the common type of the kits (Answers, Crashlytics) given to Fabric.
package io.fabric.sdk.android;

public abstract class Kit {
}
