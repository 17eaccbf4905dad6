// Stand-in for Fabric: with() keeps the built instance's kits so that a kit's getInstance() finds
// the one registered; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric current;

    private final Kit[] kits;
    private final boolean debuggable;

    private Fabric(Kit[] kits, boolean debuggable) {
        this.kits = kits;
        this.debuggable = debuggable;
    }

    public static Fabric with(Fabric fabric) {
        current = fabric;
        return fabric;
    }

    /** The registered kit of the given type, or null when Fabric.with has not registered one. */
    public static <T extends Kit> T getKit(Class<T> type) {
        if (current != null) {
            for (Kit kit : current.kits) {
                if (type.isInstance(kit)) {
                    return type.cast(kit);
                }
            }
        }
        return null;
    }

    public static boolean isDebuggable() {
        return current != null && current.debuggable;
    }

    public static class Builder {

        private Kit[] kits = new Kit[0];
        private boolean debuggable;

        public Builder(Context context) {
        }

        public Builder kits(Kit... kits) {
            this.kits = kits;
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Fabric build() {
            return new Fabric(kits, debuggable);
        }
    }
}
