// Stand-in for Fabric (crash reporting can't be had here): logs which kits were started.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {
    private final Kit[] kits;
    private final boolean debuggable;

    private Fabric(Builder b) {
        kits = b.kits;
        debuggable = b.debuggable;
    }

    /**
     * Starts no kit and keeps no shared instance, unlike the real Fabric.with, which initializes
     * each kit; this only logs them.
     */
    public static Fabric with(Fabric fabric) {
        for (Kit kit : fabric.kits) {
            Log.i("Fabric", "kit " + kit.getClass().getName() + (fabric.debuggable ? " (debuggable)" : ""));
        }
        return fabric;
    }

    public static class Builder {
        private Kit[] kits = new Kit[0];
        private boolean debuggable;

        public Builder(Context context) {
        }

        public Builder kits(Kit... kits) {
            this.kits = Arrays.copyOf(kits, kits.length);
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Fabric build() {
            return new Fabric(this);
        }
    }
}
