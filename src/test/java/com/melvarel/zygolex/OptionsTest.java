/*
 * Checks that changing options in PreferencesActivity writes the same shared preferences that the
 * sound volume and the puzzle list's tutorial read.
 */
package com.melvarel.zygolex;

import static com.melvarel.zygolex.Host.app;
import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

	@SuppressWarnings("deprecation")
	@Test
	public void optionsEditTheSharedPreferencesThatSoundAndTutorialRead() {
		PreferencesActivity options = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		SharedPreferences prefs = app().getSharedPreferences(Zygolex.kSharedPrefsCocos2dx, 0);
		// A stored sound level of 75 reads back as a volume of 0.75.
		prefs.edit().putInt(Zygolex.kSharedPrefSoundLevel, 75).commit();
		assertEquals(0.75f, Zygolex.SoundEffectsVolumeLevel(app()), 0.0001f);

		((CheckBoxPreference) options.findPreference("soundMuted")).setChecked(true);
		// Muting gives zero whatever level is stored.
		assertEquals(0f, Zygolex.SoundEffectsVolumeLevel(app()), 0f);

		((CheckBoxPreference) options.findPreference("showTutorial")).setChecked(false);
		// Offline keeps the puzzle list from server calls. With showTutorial unticked, the list
		// opened next shows no popup.
		Host.offline();
		assertEquals(null, PuzzleListTest.open().getFragmentManager().findFragmentByTag("popup"));
	}
}
