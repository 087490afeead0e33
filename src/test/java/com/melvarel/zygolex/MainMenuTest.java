/*
 * Checks that each main menu button starts its screen and that feedback opens a mail chooser. It
 * also checks that the how-to-play and about screens load their bundled page and finish when the
 * home item is selected.
 */
package com.melvarel.zygolex;

import static com.melvarel.zygolex.Host.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/**
	 * JUnit builds a new instance for each test, so each test gets a freshly set-up menu.
	 */
	private final MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

	/**
	 * Clicks the button and returns the class name of the activity it started, or null if none was
	 * started.
	 */
	private String open(int button) {
		menu.findViewById(button).performClick();
		return nextStarted(menu);
	}

	private static void showsPage(Class<? extends Activity> screen, int webView, String page) {
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		assertEquals(page, shadowOf((WebView) activity.findViewById(webView)).getLastLoadedUrl());

		// android.R.id.home is the item the action bar's up arrow sends; handling it must finish
		// the activity.
		MenuItem up = new RoboMenuItem(android.R.id.home);
		activity.onOptionsItemSelected(up);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void eachButtonOpensItsScreen() {
		assertEquals(PuzzleListActivity.class.getName(), open(R.id.buttonPlayPuzzles));
		assertEquals(HowToPlayActivity.class.getName(), open(R.id.buttonHowToPlay));
		assertEquals(PreferencesActivity.class.getName(), open(R.id.buttonOptions));
		assertEquals(AboutActivity.class.getName(), open(R.id.buttonAbout));

		menu.findViewById(R.id.buttonFeedback).performClick();
		// The feedback button wraps its mail intent in a chooser. The mail intent is read back
		// from EXTRA_INTENT and must be a send of type message/rfc822.
		Intent chooser = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
	}

	@Test
	public void howToPlayAndAboutShowTheirPagesAndUpClosesThem() {
		showsPage(HowToPlayActivity.class, R.id.webViewHowToPlay, "file:///android_asset/howtoplay.html");
		showsPage(AboutActivity.class, R.id.webViewAbout, "file:///android_asset/about.html");
	}
}
