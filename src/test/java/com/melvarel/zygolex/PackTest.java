/*
 * Exercises the pack list and pack info screens with the starter packs. It checks the rows and
 * their buttons, the empty row, the info contents and each outcome of buying. Buying through the
 * billing service HostZygolex registers does not pay, so its failure alert is checked. Being
 * offline or running the plain Zygolex application each brings up a different alert. A
 * pack-purchased broadcast drives the success alert and the result handed back to the caller.
 */
package com.melvarel.zygolex;

import static com.melvarel.zygolex.Host.alert;
import static com.melvarel.zygolex.Host.app;
import static com.melvarel.zygolex.Host.idleUntil;
import static com.melvarel.zygolex.Host.message;
import static com.melvarel.zygolex.Host.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvarel.zygolex.datamodel.Pack;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PackTest {

	static final String EASY = "com.melvarel.zygolex.e1";

	/**
	 * Opens pack info for a code, then idles the looper once so that work posted during setup,
	 * such as an alert, has run.
	 */
	static PackInfoActivity packInfo(String code) {
		Intent intent = new Intent(app(), PackInfoActivity.class).putExtra("packCode", code);
		PackInfoActivity info = Robolectric.buildActivity(PackInfoActivity.class, intent).setup().get();
		idleUntil(() -> true);
		return info;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void thePackListShowsThePacksForSaleAndItsButtonsOpenPackInfo() {
		Host.offline();
		Host.importStarterData();
		PackListActivity packs = Robolectric.buildActivity(PackListActivity.class).setup().get();
		// A condition that already holds still idles the looper once for 100 ms before returning.
		idleUntil(() -> true);

		ListView list = (ListView) packs.findViewById(android.R.id.list);
		// Only the three starter packs for sale are listed; the free pack with status 9 is not.
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		assertEquals("Easy Pack 1 - Easy", ((TextView) row.findViewById(R.id.textPackTitle)).getText().toString());
		assertEquals("20 puzzles", ((TextView) row.findViewById(R.id.textPackPuzzleCount)).getText().toString());

		// Both the info button and the buy button of a row open PackInfoActivity with that row's
		// pack code; buying happens there.
		for (int button : new int[] { R.id.buttonPackInfo, R.id.buttonBuyPack }) {
			row.findViewById(button).performClick();
			Intent intent = shadowOf(packs).getNextStartedActivity();
			assertEquals(PackInfoActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(EASY, intent.getStringExtra("packCode"));
		}
	}

	@Test
	public void withNoPackForSaleThePackListShowsTheEmptyRow() {
		Host.offline();
		PackListActivity packs = Robolectric.buildActivity(PackListActivity.class).setup().get();
		idleUntil(() -> true);

		ListView list = (ListView) packs.findViewById(android.R.id.list);
		// With nothing stored, the adapter reports one row, the empty row, rather than zero.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(packs.getString(R.string.label_packlist_packsempty), ((TextView) list.getChildAt(0)).getText().toString());
	}

	@Test
	public void aPacksPuzzlesAddNoRowsAndARecycledEmptyRowShowsAPack() {
		Host.offline();
		Host.importStarterData();
		PackListActivity packs = Robolectric.buildActivity(PackListActivity.class).setup().get();
		ListView list = (ListView) packs.findViewById(android.R.id.list);
		Pack easy = Zygolex.datasource.findPack(EASY);
		// Giving the pack puzzles shows that the adapter counts packs only, so it still has one
		// row.
		easy.setPuzzles(Zygolex.datasource.findPuzzlesForPack("com.melvarel.zygolex.fp"));

		PackListAdapter adapter = new PackListAdapter(packs, Arrays.asList(easy), null);
		assertEquals(1, adapter.getCount());
		// A recycled view of the empty-row layout still yields a full pack row with the title.
		View empty = LayoutInflater.from(packs).inflate(R.layout.listitem_packempty, list, false);
		View row = adapter.getView(0, empty, list);
		assertEquals("Easy Pack 1 - Easy", ((TextView) row.findViewById(R.id.textPackTitle)).getText().toString());
	}

	@Test
	public void packInfoShowsThePack() {
		Host.importStarterData();
		PackInfoActivity info = packInfo(EASY);

		assertEquals("Easy Pack 1", text(info, R.id.textPackInfoTitle));
		assertEquals(info.getString(R.string.label_packinfo_puzzlecount) + " 20", text(info, R.id.textPackInfoPuzzleCount));
		assertEquals(info.getString(R.string.label_packinfo_level) + " Easy", text(info, R.id.textPackInfoLevel));
		assertNotNull(((ImageView) info.findViewById(R.id.imagePackInfoIcon)).getDrawable());
		assertNotNull(((ImageView) info.findViewById(R.id.imagePackInfoScreens)).getDrawable());
		// The details arrive as data through loadDataWithBaseURL; the check only needs them to
		// mention the level.
		String details = shadowOf((WebView) info.findViewById(R.id.webViewDetails)).getLastLoadDataWithBaseURL().data;
		assertTrue(details, details.contains("Easy"));
	}

	@Test
	public void buyingThroughThePlayStoreStandInIsNotPaid() {
		Host.importStarterData();
		PackInfoActivity info = packInfo(EASY);

		info.findViewById(R.id.buttonBuyPack).performClick();
		idleUntil(() -> alert(info) != null);

		assertEquals("Unable to Purchase", title(alert(info)));
		// The alert nests the store's message after "Unable to buy" and the pack code.
		assertEquals("Purchase failed: Unable to buy " + EASY + ": User cancelled", message(alert(info)));
	}

	@Test
	public void withoutANetworkPackInfoAndBuyShowTheNetworkAlert() {
		// Offline, opening pack info alone shows the network alert; after it is dismissed, the buy
		// button shows it again.
		Host.offline();
		Host.importStarterData();
		PackInfoActivity info = packInfo(EASY);
		assertEquals(info.getString(R.string.dialog_network_title), title(alert(info)));

		alert(info).dismiss();
		// Dismissing goes through the fragment manager, so the looper runs until the alert
		// fragment is gone before the click.
		idleUntil(() -> alert(info) == null);
		info.findViewById(R.id.buttonBuyPack).performClick();
		assertEquals(info.getString(R.string.dialog_network_message), message(alert(info)));
	}

	@Test
	@Config(application = Zygolex.class)
	public void withoutABillingServiceBuyAsksToSignIn() {
		Host.importStarterData();
		PackInfoActivity info = packInfo(EASY);

		info.findViewById(R.id.buttonBuyPack).performClick();

		assertEquals("Not signed in", title(alert(info)));
	}

	@Test
	public void okOnThePurchasedAlertClosesPackInfoWithThePurchase() {
		Host.importStarterData();
		PackInfoActivity info = packInfo(EASY);

		// The broadcast alone brings up the alert, even with an empty message extra.
		app().sendBroadcast(new Intent(Zygolex.BROADCAST_PACKPURCHASED).putExtra("message", ""));
		idleUntil(() -> alert(info) != null);
		assertEquals("Pack purchased", title(alert(info)));

		// OK finishes pack info with RESULT_OK and a command extra of "purchase" for the activity
		// that opened it.
		alert(info).getDialog().findViewById(R.id.buttonOkay).performClick();
		assertTrue(info.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
		assertEquals("purchase", shadowOf(info).getResultIntent().getStringExtra("command"));
	}
}
