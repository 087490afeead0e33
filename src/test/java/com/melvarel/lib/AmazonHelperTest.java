/*
 * Robolectric tests for AmazonHelper that record each listener callback as a string and compare
 * the lists. The first group drives the helper's public jobs through the purchasing service
 * registered before each test and cleared after. The second group detaches that service and calls
 * the helper's response callbacks directly with answers built in the test. Recorder stores the
 * calls and the last argument. describe turns IAPs into sorted strings, so the order the helper
 * keeps does not matter.
 */
package com.melvarel.lib;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.melvarel.lib.AmazonHelper.TransactionType;
import com.melvarel.zygolex.Host;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs AmazonHelper does through the unpaid stand-in store, then the branches only a store's own answers reach. */
@RunWith(RobolectricTestRunner.class)
public class AmazonHelperTest {

	private final Recorder rec = new Recorder();
	/**
	 * JUnit builds a new test instance per method, so each test gets a fresh helper and recorder.
	 */
	private final AmazonHelper helper = new AmazonHelper(Host.app(), rec, 0);

	@Before
	public void register() { PurchasingService.registerListener(Host.app(), helper); }

	@After
	public void unregister() { PurchasingService.registerListener(Host.app(), null); }

	// jobs through the stand-in store

	@Test
	public void queryUserReportsTheSignedInUserForEachTransaction() {
		// No purchase is allowed before a user query; after the queries, canPurchase turns true.
		assertFalse(helper.canPurchase());
		for (TransactionType type : TransactionType.values()) {
			rec.calls.clear();
			helper.QueryUser(type, "code-" + type);
			// Checked right after the call, so in this setup the user answer arrives before
			// QueryUser returns.
			assertEquals(asList("onQueryUserFinished:local-user,US,code-" + type), rec.calls);
			assertEquals(type, helper.Transaction);
		}
		assertTrue(helper.canPurchase());
	}

	@Test
	public void queryStoreReportsEverySkuUnavailable() {
		helper.QueryStore(iaps("a", "b"));
		// This answer is not there at once, so the test waits until at least one callback is
		// recorded.
		Host.idleUntil(() -> !rec.calls.isEmpty());
		// Neither SKU shows " available" or " owned": the store listed none of them.
		assertEquals(asList("onQueryStoreFinished:[a, b]"), rec.calls);
	}

	@Test
	public void queryAndRestorePurchasesFindNothingOwned() {
		helper.QueryPurchasesOwned(iaps("a", "b"));
		Host.idleUntil(() -> !rec.calls.isEmpty());
		assertEquals(asList("onQueryPurchasesFinished:[a, b]"), rec.calls);
		rec.calls.clear();
		helper.RestorePurchases(iaps("a", "b"));
		Host.idleUntil(() -> !rec.calls.isEmpty());
		assertEquals(asList("onRestorePurchasesFinished:[a, b]"), rec.calls);
	}

	@Test
	public void makePurchaseFailsInTheUnpaidStore() {
		// Asserted without waiting, so the failure is reported before MakePurchase returns.
		helper.MakePurchase("a");
		assertEquals(asList("onMakePurchaseFailed:Purchase cancelled or cannot be made at this time. Please try again later."),
				rec.calls);
	}

	@Test
	public void completePurchaseFinishesWithTheIap() {
		SiriusIAP iap = iaps("a").get(0);
		iap.setOwned(true);
		iap.setReceipt("r1");
		helper.CompletePurchase(iap);
		assertEquals(asList("onCompletePurchaseFinished:a owned"), rec.calls);
		// The listener gets the very IAP passed in, not a copy.
		assertSame(iap, rec.last);
	}

	// branches that only a store's answers reach, with answers built here

	/** The stand-in silenced, so only the answers the test builds arrive. */
	private void silenceStore() {
		PurchasingService.registerListener(Host.app(), null);
		// Also drops callbacks recorded while the service was registered, such as the QueryUser
		// result in the test below.
		rec.calls.clear();
	}

	@Test
	public void receiptsMarkTheirIapsOwnedUnlessCancelledAndMorePagesContinue() {
		// Stores the user later receipts carry: receipt r1 is stamped with "US" and "local-user".
		helper.QueryUser(TransactionType.RESTORE_IAPS);
		silenceStore();
		List<SiriusIAP> owned = iaps("a", "b", "c");
		helper.QueryPurchasesOwned(owned);
		// hasMore is true, so the helper reports Continuing rather than Finished. a is not
		// cancelled and becomes owned. b is cancelled, so it stays unowned but still gets receipt,
		// locale and user. c has no receipt and is untouched.
		helper.onPurchaseUpdatesResponse(updates(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, true,
				new Receipt("r1", "a", false), new Receipt("r2", "b", true)));
		assertEquals(asList("onQueryPurchasesContinuing:[a owned, b, c]"), rec.calls);
		assertEquals(asList("r1", "US", "local-user"), proof(owned.get(0)));
		assertEquals(asList("r2", "US", "local-user"), proof(owned.get(1)));
		assertNull(owned.get(2).getReceipt());
		rec.calls.clear();
		helper.RestorePurchases(iaps("a"));
		// Even an empty page with more to come reports Continuing for the restore.
		helper.onPurchaseUpdatesResponse(updates(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, true));
		assertEquals(asList("onRestorePurchasesContinuing:[a]"), rec.calls);
	}

	@Test
	public void failedReceiptAnswersFailTheQueryOrTheRestore() {
		silenceStore();
		helper.QueryPurchasesOwned(iaps("a"));
		helper.onPurchaseUpdatesResponse(updates(PurchaseUpdatesResponse.RequestStatus.FAILED, false));
		helper.RestorePurchases(iaps("a"));
		helper.onPurchaseUpdatesResponse(updates(PurchaseUpdatesResponse.RequestStatus.FAILED, false));
		// Each FAILED answer goes to the failure callback of whichever job was last started, query
		// then restore.
		assertEquals(asList("onQueryPurchasesFailed:Store Query Failed Amazon User not logged in",
				"onRestorePurchasesFailed:Restore Failed Amazon User not logged in"), rec.calls);
	}

	@Test
	public void successfulPurchaseReportsTheReceiptsItem() {
		// Starting a MAKE_PURCHASE for "a" gives the purchase response below an item to complete.
		helper.QueryUser(TransactionType.MAKE_PURCHASE, "a");
		rec.calls.clear();
		helper.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL,
				new Receipt("r1", "a", false)));
		assertEquals(asList("onMakePurchaseFinished:a owned"), rec.calls);
		// The reported item carries the receipt id plus the marketplace and user id from
		// QueryUser.
		assertEquals(asList("r1", "US", "local-user"), proof((SiriusIAP) rec.last));
	}

	/** FAILED is the stand-in's own answer, in makePurchaseFailsInTheUnpaidStore. */
	@Test
	public void refusedPurchasesSayWhy() {
		for (PurchaseResponse.RequestStatus status : asList(PurchaseResponse.RequestStatus.NOT_SUPPORTED,
				PurchaseResponse.RequestStatus.INVALID_SKU, PurchaseResponse.RequestStatus.ALREADY_PURCHASED))
			helper.onPurchaseResponse(new PurchaseResponse(status, null));
		assertEquals(asList("onMakePurchaseFailed:Purchasing for this item is not supported.",
				"onMakePurchaseFailed:Invalid item requested.",
				"onMakePurchaseFailed:Item already owned, please restore your purchases."), rec.calls);
	}

	@Test
	public void storeAnswerMarksListedProductsAvailable() {
		// "b" is listed as unavailable and "a" is the only product returned, so only a is marked
		// available and takes its title and price.
		helper.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL,
				Collections.singleton("b"), Collections.singletonMap("a", new Product("a", "Pack A", "$0.99"))));
		assertEquals(asList("onQueryStoreFinished:[a available, b]"), rec.calls);
		// rec.last holds the list the helper handed to onQueryStoreFinished.
		SiriusIAP a = ((List<SiriusIAP>) rec.last).stream().filter(i -> i.getCode().equals("a")).findFirst().get();
		assertEquals(asList("Pack A", "$0.99"), asList(a.getTitle(), a.getPrice()));
	}

	@Test
	public void failedUserAndStoreAnswersReportFailures() {
		// FAILED answers need no payload, so null user data and product maps are passed.
		helper.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.FAILED, null));
		helper.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.FAILED, null, null));
		assertEquals(asList("onQueryUserFailed:Failed Amazon User not logged in",
				"onQueryStoreFailed:Product data could not be fetched"), rec.calls);
	}

	private static List<SiriusIAP> iaps(String... codes) {
		// Each IAP is built with only a code; the other two string arguments are empty.
		return Stream.of(codes).map(code -> new SiriusIAP("", code, "")).collect(Collectors.toList());
	}

	private static PurchaseUpdatesResponse updates(PurchaseUpdatesResponse.RequestStatus status, boolean hasMore,
			Receipt... receipts) {
		// User data is left null; only status, receipts and the more-pages flag matter here.
		return new PurchaseUpdatesResponse(status, null, asList(receipts), hasMore);
	}

	private static List<String> proof(SiriusIAP iap) {
		return asList(iap.getReceipt(), iap.getLocale(), iap.getSignature());
	}

	private static String describe(SiriusIAP iap) {
		return iap.getCode() + (iap.isAvailable() ? " available" : "") + (iap.isOwned() ? " owned" : "");
	}

	private static String describe(List<SiriusIAP> iaps) {
		// Sorted so assertions don't depend on list order, giving for example "[a owned, b, c]".
		return iaps.stream().map(AmazonHelperTest::describe).sorted().collect(Collectors.toList()).toString();
	}

	/** Records each callback as "method:args"; answers may come on an AsyncTask thread. */
	static class Recorder implements AmazonHelper.AmazonListener {
		/**
		 * A CopyOnWriteArrayList and a volatile last let the test thread see writes made on a
		 * callback thread.
		 */
		final List<String> calls = new CopyOnWriteArrayList<>();
		volatile Object last;

		private void add(String call, Object arg) { last = arg; calls.add(call); }

		public void onQueryUserFinished(String userId, String marketplace, String productCode) {
			add("onQueryUserFinished:" + userId + "," + marketplace + "," + productCode, null);
		}
		public void onQueryUserFailed(String m) { add("onQueryUserFailed:" + m, null); }
		public void onQueryStoreFinished(List<SiriusIAP> iaps) { add("onQueryStoreFinished:" + describe(iaps), iaps); }
		public void onQueryStoreFailed(String m) { add("onQueryStoreFailed:" + m, null); }
		public void onQueryPurchasesFinished(List<SiriusIAP> iaps) { add("onQueryPurchasesFinished:" + describe(iaps), iaps); }
		public void onQueryPurchasesContinuing(List<SiriusIAP> iaps) { add("onQueryPurchasesContinuing:" + describe(iaps), iaps); }
		public void onQueryPurchasesFailed(String m) { add("onQueryPurchasesFailed:" + m, null); }
		public void onRestorePurchasesFinished(List<SiriusIAP> iaps) { add("onRestorePurchasesFinished:" + describe(iaps), iaps); }
		public void onRestorePurchasesContinuing(List<SiriusIAP> iaps) { add("onRestorePurchasesContinuing:" + describe(iaps), iaps); }
		public void onRestorePurchasesFailed(String m) { add("onRestorePurchasesFailed:" + m, null); }
		public void onMakePurchaseFinished(SiriusIAP iap) { add("onMakePurchaseFinished:" + describe(iap), iap); }
		public void onMakePurchaseFailed(String m) { add("onMakePurchaseFailed:" + m, null); }
		public void onCompletePurchaseFinished(SiriusIAP iap) { add("onCompletePurchaseFinished:" + describe(iap), iap); }
		public void onCompletePurchaseFailed(String m) { add("onCompletePurchaseFailed:" + m, null); }
	}
}
