/*
 * Checks the data rules behind sync and purchases against the app's datasource and
 * SiriusIAPHelper. It covers how a server product list and a store answer rewrite stored pack
 * statuses, versions and prices, and how the purchase and game-play logs filter what is sent. It
 * also checks that importing packs leaves no cursor open. Each test stores packs with pack(),
 * passes lists of SiriusIAP built by iap(), then reads statuses back by code with status().
 */
package com.melvarel.zygolex;

import static com.melvarel.zygolex.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvarel.lib.SiriusGamePlay;
import com.melvarel.lib.SiriusIAP;
import com.melvarel.lib.SiriusIAPHelper;
import com.melvarel.zygolex.datamodel.DataModelHelper;
import com.melvarel.zygolex.datamodel.Pack;
import com.melvarel.zygolex.datamodel.Puzzle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

/** The rules that the sync, store and play jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

	/**
	 * Stores a pack whose name and code are both the given code, and returns what storePack gives
	 * back; later lookups go by code.
	 */
	private static Pack pack(String code, int status, int version, String price) {
		Pack pack = new Pack();
		pack.setName(code);
		pack.setCode(code);
		pack.setStatus(status);
		pack.setVersion(version);
		pack.setPrice(price);
		return Zygolex.datasource.storePack(pack);
	}

	/**
	 * A server-side SiriusIAP named "Server " plus the code, priced 0.99, with a level and
	 * puzzle-count payload. Its name differs from the stored one, so a test can see whether a
	 * merge overwrote the name.
	 */
	private static SiriusIAP iap(String code, int status, int version) {
		SiriusIAP iap = new SiriusIAP("Server " + code, code, "0.99");
		iap.setStatus(status);
		iap.setVersion(version);
		iap.setPayload("{\"Level\":14,\"PuzzleCount\":20}");
		return iap;
	}

	private static int status(String code) {
		return Zygolex.datasource.findPack(code).getStatus();
	}

	@Test
	public void theServersPackListIsMergedIntoTheStoredPacks() {
		pack("p.testing", 7, 1, "");
		pack("p.owned", 9, 1, "");
		pack("p.same", 2, 1, "");
		pack("p.ownedsame", 9, 1, "");
		// p.gone and p.goneowned are left out of the server list below, so they exercise what
		// happens to packs the server no longer lists.
		pack("p.gone", 7, 1, "");
		pack("p.goneowned", 9, 1, "");
		SiriusIAP fresh = iap("p.new", 2, 1);
		// Only p.new carries puzzles in its payload, as a new pack from the server would.
		fresh.setPayload("{\"Level\":14,\"PuzzleCount\":20,\"Puzzles\":[{\"puzzle\":\"c\",\"solution\":\"a\",\"puzzleNumber\":\"9X01\"}]}");

		List<Pack> merged = Zygolex.datasource.processIAPPostAppServer(app(), Arrays.asList(
				iap("p.testing", 1, 1), iap("p.owned", 2, 1), iap("p.same", 2, 2),
				iap("p.ownedsame", 9, 2), fresh));

		// The merged list holds five packs, as many as the server sent, not every stored pack.
		assertEquals(5, merged.size());
		assertEquals(0, status("p.testing"));      // testing on the server: unavailable here
		assertEquals(9, status("p.owned"));        // another status: the stored one stays
		assertEquals("p.owned", Zygolex.datasource.findPack("p.owned").getName());
		assertEquals(2, status("p.same"));         // a newer version of an unowned pack
		assertEquals(2, Zygolex.datasource.findPack("p.same").getVersion());
		assertEquals(8, status("p.ownedsame"));    // a newer version of an owned pack is to download
		assertEquals(2, status("p.new"));          // a new pack as the server gave it
		assertEquals(0, status("p.gone"));         // no longer on the server
		assertEquals(9, status("p.goneowned"));    // ... unless owned
	}

	@Test
	public void importingThePacksLeavesNoCursorOpen() {
		// ShadowCloseGuard counts resources released without being closed; resetting it first
		// keeps errors from earlier work out of the count.
		ShadowCloseGuard.reset();
		Host.importStarterData();
		assertEquals(0, ShadowCloseGuard.getErrors().size());
	}

	@Test
	public void aPackFileWhosePackLacksAFieldGivesNoPack() {
		// The pack object lacks a field the parser needs, so the whole parse returns null rather
		// than a partial list.
		assertNull(DataModelHelper.parsePackJSON("[{\"title\":\"T\",\"packCode\":\"p.x\",\"status\":9,\"version\":1,\"puzzles\":[]}]"));
	}

	@Test
	public void theStoresAnswerSetsRestoreFlagsPricesAndStatuses() {
		pack("p.bought", 7, 1, "");
		pack("p.installed", 9, 1, "");
		pack("p.free", 9, 1, "0.00");
		pack("p.testing", 1, 1, "");
		pack("p.unavailable", 2, 1, "");

		// bought and installed are owned in the store and free is available. Their stored statuses
		// differ (7 and 9), and that decides which one is flagged for restore.
		SiriusIAP bought = iap("p.bought", 2, 1);
		bought.setOwned(true);
		SiriusIAP installed = iap("p.installed", 2, 1);
		installed.setOwned(true);
		SiriusIAP free = iap("p.free", 2, 1);
		free.setAvailable(true);
		List<SiriusIAP> answer = Arrays.asList(bought, installed, free, iap("p.testing", 2, 1), iap("p.unavailable", 2, 1));

		Zygolex.datasource.processIAPPostQueryStore(app(), answer);
		assertTrue(bought.shouldRestore());
		assertFalse(installed.shouldRestore());
		// The store's price replaces the empty stored price.
		assertEquals("0.99", Zygolex.datasource.findPack("p.bought").getPrice());
		assertEquals(7, status("p.free"));         // a free pack not owned goes back on sale
		assertEquals(0, status("p.testing"));
		assertEquals(0, status("p.unavailable"));

		Zygolex.datasource.processIAPPostQueryStore(app(), Arrays.asList(installed), true);
		assertTrue(installed.shouldRestore());     // a forced restore installs it again
	}

	@Test
	public void purchasesAreLoggedOnceAndOnlyWhenOwned() {
		// logged and relogged share the code p.logged and differ only in the restore flag.
		SiriusIAP logged = iap("p.logged", 2, 1);
		SiriusIAP relogged = iap("p.logged", 2, 1);
		relogged.setShouldRestore(true);
		SiriusIAP fresh = iap("p.fresh", 2, 1);
		fresh.setOwned(true);
		SiriusIAPHelper.StoreUID(app(), "uid-1");
		SiriusIAPHelper.RecordIAPsOwned(app(), Arrays.asList(logged));

		// Only logged is dropped: relogged stays because of its restore flag, and fresh stays
		// because it was never recorded.
		assertEquals(Arrays.asList(relogged, fresh),
				SiriusIAPHelper.RemoveIAPsAlreadyLogged(app(), Arrays.asList(logged, relogged, fresh)));
		// Filtering goes by each item's owned flag, not by the log: logged was recorded as owned
		// but never had the flag set, so it is removed.
		assertEquals(Arrays.asList(fresh), SiriusIAPHelper.RemoveIAPsNotOwned(app(), Arrays.asList(logged, fresh)));

		SiriusIAPHelper.RecordIAPsOwned(app(), Arrays.asList(fresh));
		// logged is still filtered out after fresh is recorded, so recording adds to the log
		// rather than replacing it.
		assertEquals(Arrays.asList(logged), SiriusIAPHelper.RemoveIAPsAlreadyLogged(app(), Arrays.asList(logged)));
		assertEquals("uid-1", SiriusIAPHelper.GetUID(app()));
	}

	@Test
	public void gamePlaysWaitToBeLoggedFromTheFirstCallUntilTheServerAcknowledgesThem() {
		Host.importStarterData();
		Puzzle played = Zygolex.datasource.findPuzzleByNumber("1M02");
		played.setPlayState(Puzzle.kPlayStatePlaying);
		Zygolex.datasource.storePuzzle(played);
		SiriusIAPHelper.StoreUID(app(), "uid-1");
		// Before the first call there is no log at all: GetGamePlays gives null, not an empty set.
		assertNull(SiriusIAPHelper.GetGamePlays(app()));

		// The first call seeds the log with every puzzle; only played ones are sent.
		List<SiriusGamePlay> toLog = Zygolex.GetGamePlaysToLog(app());
		assertEquals(new HashSet<String>(Arrays.asList("1E01", "1M02", "1H03")), SiriusIAPHelper.GetGamePlays(app()));
		assertEquals(1, toLog.size());
		assertEquals("1M02", toLog.get(0).getNumber());

		// What the server sends back as logged leaves the log, the rest stays, with the UID.
		List<SiriusGamePlay> acknowledged = SiriusGamePlay.FromJSON(SiriusGamePlay.GamePlaysToJSON(toLog).toString());
		assertEquals(Puzzle.kPlayStatePlaying, acknowledged.get(0).getOtherData().optInt("PlayState"));
		SiriusIAPHelper.RecordGamePlaysLogged(app(), acknowledged);
		assertEquals(new HashSet<String>(Arrays.asList("1E01", "1H03")), SiriusIAPHelper.GetGamePlays(app()));
		assertTrue(Zygolex.GetGamePlaysToLog(app()).isEmpty());
		assertEquals("uid-1", SiriusIAPHelper.GetUID(app()));
	}
}
