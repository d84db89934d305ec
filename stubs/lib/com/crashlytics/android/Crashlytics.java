// Stand-in for Crashlytics' kit (com.crashlytics.android.Crashlytics), handed to Fabric.with.
// Crash reports stay with the app's own handler (CinnamonUncaughtExceptionHandler).
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {
}
