/*
 * Runs the jobs that talk to the local app server and the local store. Before each test the
 * starter data is imported, the tutorial is turned off and a product-list download time is
 * recorded; after each test, late replies are given time to land. The tests cover checking for new
 * packs from the puzzle list and from the pack list, sending a completed puzzle's play until the
 * server's reply clears it, the restore progress dialog and its cancel button, a restore asked for
 * on the pack list and handed back as a result, and a restore without a billing service.
 */
package com.melvarel.zygolex;

import static com.melvarel.zygolex.Host.alert;
import static com.melvarel.zygolex.Host.app;
import static com.melvarel.zygolex.Host.idleUntil;
import static com.melvarel.zygolex.Host.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.melvarel.lib.SiriusIAPHelper;
import com.melvarel.zygolex.datamodel.Puzzle;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The jobs that go through the stand-in app server and the stand-in Play store. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	/**
	 * The product code of the pack the server's catalogue adds; its icon and details files are
	 * named after "f1".
	 */
	static final String NEW_PACK = "com.melvarel.zygolex.f1";

	@Before
	public void starterDataJustSynced() {
		Host.importStarterData();
		PuzzleListTest.tutorial(false);
		Zygolex.updateLastProductListDownloadTime(app());
	}

	/** Lets the replies still on their way land before the next test starts. */
	@After
	public void settle() throws InterruptedException {
		// Ten rounds of a 50 ms sleep and an idle pass, about half a second, so that replies
		// coming from server threads are handled before the next test.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			idleUntil(() -> true);
		}
	}

	private static boolean forSale(String code) {
		// True only once the pack is in the database and has status 7.
		return Zygolex.datasource.findPack(code) != null && Zygolex.datasource.findPack(code).getStatus() == 7;
	}

	private static void checkForNewPacks(Activity screen) {
		screen.findViewById(R.id.buttonCheckPacks).performClick();
		assertEquals("Checking for new packs", title(alert(screen)));

		// Waits both for the pack to be recorded and for the checking alert to close, so that the
		// file checks below follow the whole job.
		idleUntil(() -> forSale(NEW_PACK) && alert(screen) == null);
		assertTrue(new File(app().getFilesDir(), "f1icon57x57.png").exists());
		assertTrue(new File(app().getFilesDir(), "f1details.html").exists());
	}

	@Test
	public void checkingForNewPacksFromThePuzzleListAddsTheServersNewPack() {
		checkForNewPacks(PuzzleListTest.open());
	}

	@Test
	public void checkingForNewPacksFromThePackListAddsAndListsTheServersNewPack() {
		PackListActivity packs = Robolectric.buildActivity(PackListActivity.class).setup().get();
		checkForNewPacks(packs);

		ListView list = (ListView) packs.findViewById(android.R.id.list);
		// Waits until the pack list's adapter has four rows, the new pack included.
		idleUntil(() -> list.getAdapter().getCount() == 4);
	}

	@Test
	public void aFinishedPuzzlesPlayIsSentAndOnceAcknowledgedNoLongerWaits() {
		Puzzle puzzle = Zygolex.datasource.findPuzzleByNumber("1E01");
		puzzle.setPlayState(Puzzle.kPlayStateCompleted);
		Zygolex.datasource.storePuzzle(puzzle);
		Zygolex.LogPuzzleGamePlay("1E01");
		assertTrue(SiriusIAPHelper.GetGamePlays(app()).contains("1E01"));

		// The server echoes each received play that has a PuzzleNumber back in GamePlaysLog; that
		// reply is what lets the local log drop 1E01 in the wait below.
		assertTrue(Zygolex.CheckAppServer(true));

		idleUntil(() -> !SiriusIAPHelper.GetGamePlays(app()).contains("1E01"));
	}

	private static ProgressDialog restore(PuzzleListActivity list) {
		list.findViewById(R.id.buttonRestorePacks).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
		return (ProgressDialog) dialog;
	}

	@Test
	public void restoreShowsItsProgressUntilTheServerAnswersWithNothingPaid() {
		PuzzleListActivity list = PuzzleListTest.open();
		ProgressDialog progress = restore(list);

		idleUntil(() -> !progress.isShowing());
		// The server owns nothing for this device, and after it answers exactly one pack has
		// status 9.
		assertEquals(1, Zygolex.datasource.findPacksWithStatus(9).size());
	}

	@Test
	public void restoreCanBeCancelled() {
		ProgressDialog progress = restore(PuzzleListTest.open());

		progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleUntil(() -> !progress.isShowing());
	}

	@Test
	public void restoreAskedForOnThePackListRunsOnThePuzzleList() {
		PuzzleListActivity list = PuzzleListTest.open();
		list.findViewById(R.id.buttonBuyPuzzles).performClick();
		Intent morePacks = shadowOf(list).getNextStartedActivity();
		PackListActivity packs = Robolectric.buildActivity(PackListActivity.class, morePacks).setup().get();

		packs.findViewById(R.id.buttonRestorePacks).performClick();
		// The pack list asks for the restore by finishing with a result; that result is passed to
		// the puzzle list by hand, as the test has no real activity stack to deliver it.
		assertTrue(packs.isFinishing());
		shadowOf(list).receiveResult(morePacks, shadowOf(packs).getResultCode(), shadowOf(packs).getResultIntent());

		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		idleUntil(() -> !progress.isShowing());
	}

	@Test
	@Config(application = Zygolex.class)
	public void withoutABillingServiceRestoreAsksToSignIn() {
		PuzzleListActivity list = PuzzleListTest.open();

		list.findViewById(R.id.buttonRestorePacks).performClick();

		assertEquals("Not signed in", title(alert(list)));
		// The sign-in alert replaces the restore progress dialog.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}
}
