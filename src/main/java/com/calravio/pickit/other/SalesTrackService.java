package com.calravio.pickit.other;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.calravio.pickit.common.Utils;
import com.calravio.ppvp.R;

import java.net.URLEncoder;

/**
 * Sends the one-time sales report of the first printer used (its MacId) to the sales track URL.
 * A report that can't be sent is cached and sent again on the next start without a MacId.
 */
public class SalesTrackService extends IntentService {
	public static String sharedPrefsName = "SalesTrack";
	public static String salesTrackBoolean = "SalesTrackSent";
	public static String cachedSalesTrackString = "CachedSalesTrack";

	public SalesTrackService() {
		super("SalesTrackService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences prefs = getSharedPreferences(sharedPrefsName, MODE_PRIVATE);
		if (prefs.getBoolean(salesTrackBoolean, false))
			return;
		String track = prefs.getString(cachedSalesTrackString, null);
		String macId = intent == null ? null : intent.getStringExtra("MacId");
		try {
			if (macId != null)
				track = "mac=" + URLEncoder.encode(macId, "UTF-8") + "&time=" + System.currentTimeMillis() / 1000;
		} catch (Exception e) {
		}
		if (track == null)
			return;
		prefs.edit().putString(cachedSalesTrackString, track).commit();
		if (Utils.getStringFromUrl(getString(R.string.sales_track_url) + "?" + track) != null) {
			prefs.edit().putBoolean(salesTrackBoolean, true).remove(cachedSalesTrackString).commit();
		}
	}
}
