package com.google.android.gms.ads;

/* AdRequest.java - Stand-in for the ad service's request. It carries nothing. */

public class AdRequest {
	public static class Builder {
		/**
		 * Returns an empty request here; the library's builder can first add keywords.
		 */
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
