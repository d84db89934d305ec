/*
 * Tracks, in static state shared by every caller, whether one of the app's activities is on screen
 * and when the last one paused. Activities call activityResumed when they resume and
 * activityPaused when they pause. stillActive then reports the app as active while an activity is
 * visible, or within activeTimeout milliseconds of the last pause. While an activity is visible, a
 * handler reposts timerRunnable every five seconds. startActivityWithGallery opens the landing
 * activity with a gallery extra set.
 */
package com.calravio.pickit.application;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.ppvp.DeviceButtonListener;

public class PickitApplication extends Application {

	public static PickitActivity currentActivity;
	private static boolean activityVisible;
	public static boolean applicationActive = false;
	static Handler timerHandler = new Handler();
	public static int activeTimeout = 60000;
	static long lastPauseTime = 0;
	static AlertDialog dialog = null;
	static boolean showingDialog = false;
	static DeviceButtonListener deviceButtonListener = null;

	public static void activityResumed(PickitActivity activity) {

		deviceButtonListener = DeviceButtonListener.getInstance(activity);
		currentActivity = activity;
		// Only the first resume after a pause restarts the timer. Removing pending callbacks first
		// keeps just one runnable queued.
		if (!activityVisible) {
			timerHandler.removeCallbacks(timerRunnable);
			timerHandler.postDelayed(timerRunnable, 5000);
		}
		activityVisible = true;
		Log.d("test", "resumed");
	}

	public static void activityPaused() {
		timerHandler.removeCallbacks(timerRunnable);
		activityVisible = false;
		currentActivity = null;
		// Recorded so that stillActive can measure the grace period from this moment.
		lastPauseTime = System.currentTimeMillis();
		Log.d("test", "paused");
	}

	/**
	 * The comparison is strictly greater. With activeTimeout 60000, a check 60000 ms after the
	 * pause still returns true, and a check at 60001 ms returns false. If no pause has happened
	 * yet, lastPauseTime is 0, so a check while not visible returns false.
	 */
	public static boolean stillActive() {
		if (activityVisible) {
			return true;
		} else {
			if ((System.currentTimeMillis() - lastPauseTime) > activeTimeout) {
				return false;
			} else {
				return true;
			}
		}
	}

	public static void startActivityWithGallery(Context context) {
		Intent i = new Intent();
		// REORDER_TO_FRONT brings an existing instance of the activity forward instead of stacking
		// a new one.
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		i.setAction(Intent.ACTION_VIEW);
		i.putExtra("ShowGallery", true);

		i.setComponent(ComponentName.unflattenFromString(context
				.getPackageName() + "/com.calravio.pickit.LandingActivity"));
		context.startActivity(i);
	}

	public static boolean getActivityVisible() {
		return activityVisible;
	}

	static Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			// The runnable reschedules itself only while visible, so the loop ends by itself once
			// an activity pauses.
			if (activityVisible) {
				timerHandler.postDelayed(timerRunnable, 5000);
			}
		}
	};
}
