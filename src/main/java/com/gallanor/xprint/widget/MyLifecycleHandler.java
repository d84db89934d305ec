package com.gallanor.xprint.widget;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.gallanor.xprint.utils.LogUtil;

/**
 * Counts the started activities of the app and logs when the app goes to the background or comes
 * back to the foreground.
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    private int started;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (started++ == 0) {
            LogUtil.LogD("app in foreground: " + activity.getClass().getSimpleName());
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--started == 0) {
            LogUtil.LogD("app in background");
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
