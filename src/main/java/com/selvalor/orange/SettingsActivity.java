/*
 * Inflates the preference screen from an XML resource into the older PreferenceActivity, which
 * writes each change straight to shared preferences with no save step of its own.
 */
package com.selvalor.orange;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen over the default shared preferences: the background, a fruit for each person
 * and the preview option. FruitsActivity listens to those preferences and applies each change.
 */
public class SettingsActivity extends PreferenceActivity {

	/**
	 * The suppression covers addPreferencesFromResource, which PreferenceActivity marks
	 * deprecated.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the preferences, which are saved as they are chosen
		addPreferencesFromResource(R.xml.settings);
	}
}
