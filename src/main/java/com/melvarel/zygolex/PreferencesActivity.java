package com.melvarel.zygolex;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Options screen. It edits the shared Cocos2dxPrefsFile preferences ("soundMuted",
 * "showTutorial"), which the rest of the game reads.
 */
public class PreferencesActivity extends PreferenceActivity {
	public static final String LOGTAG = "ZYGOLEX";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The file must be named before the preferences are added, or they bind to the default
		// preferences file.
		getPreferenceManager().setSharedPreferencesName(Zygolex.kSharedPrefsCocos2dx);
		addPreferencesFromResource(R.xml.preferences);

	}

}
