package com.calravio.pickit.commonui;

import android.app.Activity;

import com.calravio.pickit.application.PickitApplication;
import com.calravio.ppvp.AccessoryHandler;

/**
 * Base activity of every screen: tells PickitApplication which activity is in front,
 * which keeps printer detection alive while the app is used. AccessoryHandler, which only asks
 * whether the app is in use, does not count as a screen of it.
 */
public class PickitActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		if (!(this instanceof AccessoryHandler))
			PickitApplication.activityResumed(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!(this instanceof AccessoryHandler))
			PickitApplication.activityPaused();
	}

	/**
	 * Called when the printer's button is pressed while this screen is in front.
	 */
	public void printButtonPressedEvent() {
	}
}
