package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/* AdView.java - Stand-in for the ad service's banner, placed by the layout. It loads no ad and
 * takes no room. */

public class AdView extends View {
	public AdView(Context context, AttributeSet attributes) {
		super(context, attributes);
	}

	/**
	 * Ignores the request here, while the library's AdView fetches and shows an ad from it.
	 */
	public void loadAd(AdRequest request) {
		// No ad is loaded.
	}
}
