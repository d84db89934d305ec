package com.gallanor.xprint.host;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.Collections;

/**
 * Stands in for the phone's task list (ActivityManager.getRunningTasks, which Robolectric leaves
 * empty): the top task's top activity is the activity resumed last.
 */
public class PhoneTasks implements Application.ActivityLifecycleCallbacks {

    public static void install(Application app) {
        app.registerActivityLifecycleCallbacks(new PhoneTasks());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = activity.getComponentName();
        top.baseActivity = activity.getComponentName();
        ShadowActivityManager shadow = Shadow.extract(activity.getSystemService(Context.ACTIVITY_SERVICE));
        shadow.setTasks(Collections.singletonList(top));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
