package com.calravio.pickit.other;

import android.app.IntentService;
import android.content.Intent;

/**
 * The sales report service P2PService names. Nothing starts it (P2PService.sendYupixSalesTrack
 * stays false) and it is not in the manifest, so it sends nothing.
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
	}
}
