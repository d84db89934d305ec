// Stand-in for Fabric (io.fabric.sdk.android). Fabric's reporting service cannot be reached from
// this machine, so starting it with kits only makes the one instance; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric singleton;

    /** Starts Fabric once; later calls return the first instance, as the library does. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }
}
