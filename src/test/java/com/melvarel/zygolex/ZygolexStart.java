/*
 * Launches the app as the manifest's launcher would, waits until the splash screen has started the
 * next screen and until a device UID exists and no product-list download is due, then builds the
 * main menu from the intent the splash screen started. It prints each stored pack with its level
 * and whether it is purchased, then clicks every Button beside Play Puzzles and prints the screen
 * that click opens.
 */
package com.melvarel.zygolex;

import static com.melvarel.zygolex.Host.app;
import static com.melvarel.zygolex.Host.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melvarel.lib.SiriusIAPHelper;
import com.melvarel.zygolex.datamodel.Pack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, run by the README's start command (not a test): launches the app as a phone would,
 * with the host's part from HostZygolex, follows the first start to the main menu and prints
 * what the menu shows and which screen each of its buttons opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ZygolexStart {

	@SuppressWarnings("unchecked")
	@Test
	public void start() throws ClassNotFoundException {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		// The launcher activity's class is read from the launch intent's component rather than
		// named here.
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
		idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent menuIntent = shadowOf(splash).getNextStartedActivity();
		idleUntil(() -> !SiriusIAPHelper.GetUID(app()).isEmpty() && !Zygolex.shouldDownloadProductList(app()));

		Activity menu = Robolectric.buildActivity(MainMenuActivity.class, menuIntent).setup().get();
		System.out.println();
		System.out.println(launcher.getSimpleName() + " imported the starter packs and opened " + menu.getClass().getSimpleName());
		for (Pack pack : Zygolex.datasource.findAllPacks())
			System.out.println("  pack " + pack.getName() + " (" + pack.getLevelDescription() + "), "
					+ (pack.getStatus() == Pack.kPackStatusPurchaseComplete ? "purchased" : "for sale"));
		System.out.println("Main menu \"" + menu.getTitle() + "\":");
		// The menu's buttons are taken as all Button children of the Play Puzzles button's parent;
		// other views there are skipped.
		ViewGroup buttons = (ViewGroup) menu.findViewById(R.id.buttonPlayPuzzles).getParent();
		for (int i = 0; i < buttons.getChildCount(); i++) {
			View view = buttons.getChildAt(i);
			if (!(view instanceof Button))
				continue;
			view.performClick();
			Intent opened = shadowOf(menu).getNextStartedActivity();
			// A button that opens a chooser is reported by the MIME type of the intent the chooser
			// wraps; any other button is reported by the short class name of the screen it starts.
			String screen = Intent.ACTION_CHOOSER.equals(opened.getAction())
					? "a chooser for " + ((Intent) opened.getParcelableExtra(Intent.EXTRA_INTENT)).getType()
					: opened.getComponent().getShortClassName();
			System.out.println("  [" + ((Button) view).getText() + "] opens " + screen);
		}
		System.out.println();
	}
}
