/*
 * Shows the podcast settings from the podcast_preferences resource and reads the chosen play mode
 * from the default shared preferences.
 */
package com.mivorio.dev137436.app252893;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * The podcast settings: play mode and the audio cache.
 */
public class PodcastPreferences extends Activity
{
	public static class SettingsFragment extends MivorioPreferencesFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.podcast_preferences);
		}
	}

	/**
	 * Returns STREAM when play_mode was never set; a stored value must be a PlayMode constant
	 * name.
	 */
	public static PlayMode getPlayMode(Context context) {
		return PlayMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("play_mode", PlayMode.STREAM.name()));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Adding the fragment only on a first create keeps a recreated activity from stacking a
		// second copy over the restored one.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}
}
