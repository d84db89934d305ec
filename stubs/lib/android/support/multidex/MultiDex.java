// Stand-in for android.support.multidex.MultiDex: on a JVM every class is already on the class
// path, so there are no secondary dex files to install.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
