package com.calravio.pickit.commonui;

import android.app.Activity;

import com.calravio.pickit.application.PickitApplication;

/**
 * Base activity of every screen: tells PickitApplication which activity is in front,
 * which keeps printer detection alive while the app is used.
 */
public class PickitActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		PickitApplication.activityResumed(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PickitApplication.activityPaused();
	}

	/**
	 * Called when the printer's button is pressed while this screen is in front.
	 */
	public void printButtonPressedEvent() {
	}
}
