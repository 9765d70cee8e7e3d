package com.google.android.gms.ads;

import android.content.Context;

/* MobileAds.java - Stand-in for the ad service's entry point. It reaches no ad server. */

public class MobileAds {
	/**
	 * Does nothing here; the library's initialize starts its ads SDK before ads are requested.
	 */
	public static void initialize(Context context, String application_id) {
		// Nothing to initialise without an ad service.
	}
}
