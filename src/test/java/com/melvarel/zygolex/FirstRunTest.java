/*
 * Runs SplashActivity for a first run and for a returning user. On the first run it imports the
 * starter packs and sets the lastRun and showTutorial preferences. It then starts MainMenuActivity
 * and, afterwards, reaches the app server, which stores a UID and syncs a new pack into the packs
 * for sale. With lastRun already set and no network, the splash starts the menu directly and
 * imports nothing.
 */
package com.melvarel.zygolex;

import static com.melvarel.zygolex.Host.app;
import static com.melvarel.zygolex.Host.idleUntil;
import static com.melvarel.zygolex.Host.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import com.melvarel.lib.SiriusIAPHelper;
import com.melvarel.zygolex.datamodel.Pack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	/**
	 * Reduces packs to their codes so results can be compared with plain string lists.
	 */
	private static List<String> codes(List<Pack> packs) {
		List<String> codes = new ArrayList<String>();
		for (Pack pack : packs)
			codes.add(pack.getCode());
		return codes;
	}

	@Test
	public void firstRunImportsStarterDataLogsTheOpenAndOpensTheMenu() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// On a first run the menu is not started during setup, so the looper runs until a started
		// activity appears.
		idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(MainMenuActivity.class.getName(), nextStarted(splash));

		// containsAll is used because the server sync that follows may add f1 to the packs with
		// this status.
		assertTrue(codes(Zygolex.datasource.findPacksWithStatus(7)).containsAll(Arrays.asList(
				"com.melvarel.zygolex.e1", "com.melvarel.zygolex.m1", "com.melvarel.zygolex.h1")));
		List<Pack> purchased = Zygolex.datasource.findPacksWithStatus(9);
		assertEquals(Arrays.asList("com.melvarel.zygolex.fp"), codes(purchased));
		assertEquals(3, Zygolex.datasource.findPuzzlesForPack("com.melvarel.zygolex.fp").size());

		SharedPreferences prefs = app().getSharedPreferences(Zygolex.kSharedPrefsCocos2dx, 0);
		assertTrue(prefs.getBoolean("lastRun", false));
		assertTrue(prefs.getBoolean("showTutorial", false));

		// The open is logged and the server's UID stored; the product list sync that follows
		// adds the server's new pack to the packs for sale.
		idleUntil(() -> !SiriusIAPHelper.GetUID(app()).isEmpty());
		idleUntil(() -> codes(Zygolex.datasource.findPacksWithStatus(7)).contains("com.melvarel.zygolex.f1"));
	}

	@Test
	public void returningUserGoesStraightToTheMenu() {
		// Going offline keeps the splash from any server call, so the empty datasource afterwards
		// shows that nothing was imported. Here the menu is already started when setup returns,
		// with no waiting.
		Host.offline();
		app().getSharedPreferences(Zygolex.kSharedPrefsCocos2dx, 0).edit().putBoolean("lastRun", true).commit();

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

		assertEquals(MainMenuActivity.class.getName(), nextStarted(splash));
		assertTrue(Zygolex.datasource.findAllPacks().isEmpty());
	}
}
