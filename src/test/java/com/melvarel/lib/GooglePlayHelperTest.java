/*
 * Drives GooglePlayHelper's purchase checks and activity-result handling, and records in order
 * what reaches its GooglePlayListener. The first test calls the purchase-finished listener
 * directly with four results: a store failure, a payload mismatch, a sku mismatch and a match.
 * Each check is therefore reached without any store. The second test binds a billing service that
 * answers a purchase with a buy intent, waits for setup, starts a purchase, and feeds back a paid
 * result that the app's key rejects. The payload that passes equals the UID stored before the
 * helper is built.
 */
package com.melvarel.lib;

import static com.melvarel.zygolex.Host.app;
import static com.melvarel.zygolex.Host.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.melvarel.zygolex.billing.IabResult;
import com.melvarel.zygolex.billing.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.PlayBillingService;

/** The rules behind a Play purchase: the store's answer, the payload and sku checks, and the signature check. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayHelperTest {

	/**
	 * Keeps setup and purchase callbacks as one ordered list of strings, with a failure stored as
	 * its message, so one assertion can compare the whole sequence; made holds the last SiriusIAP
	 * passed to onMakePurchaseFinished.
	 */
	static class Recorder implements GooglePlayHelper.GooglePlayListener {
		final List<String> calls = new ArrayList<String>();
		SiriusIAP made;

		public void onSetupFinished(String message) { calls.add("setup"); }
		public void onSetupFailed(String errorMessage) { calls.add("setup failed"); }
		public void onQueryStoreFinished(List<SiriusIAP> iaps) { }
		public void onQueryStoreFailed(String errorMessage) { }
		public void onRestorePurchasesFinished(List<SiriusIAP> iaps) { }
		public void onRestorePurchasesFailed(String errorMessage) { }
		public void onMakePurchaseFinished(SiriusIAP iap) { made = iap; calls.add("made " + iap.getCode()); }
		public void onMakePurchaseFailed(String errorMessage) { calls.add(errorMessage); }
	}

	/** The Play service answering a purchase as paid: for this test alone. */
	static class PaidBillingService extends PlayBillingService {
		/**
		 * Makes the buy request succeed with RESPONSE_OK and a PendingIntent. FLAG_IMMUTABLE is
		 * set because recent Android versions refuse a PendingIntent that has no mutability flag.
		 */
		@Override
		protected Bundle purchaseAnswer(String sku, String developerPayload) {
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", RESPONSE_OK);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}
	}

	/**
	 * Builds a Purchase whose JSON holds only productId and developerPayload, plus a fixed
	 * signature string. The sku and payload are spliced in unescaped, so they must not contain
	 * quotes.
	 */
	private static Purchase purchase(String sku, String payload) throws JSONException {
		return new Purchase("inapp", "{\"productId\":\"" + sku + "\",\"developerPayload\":\"" + payload + "\"}", "c2lnbmF0dXJl");
	}

	@Test
	public void aFinishedPurchaseIsCheckedForItsPayloadAndSku() throws JSONException {
		SiriusIAPHelper.StoreUID(app(), "uid-1");
		Recorder recorder = new Recorder();
		GooglePlayHelper helper = new GooglePlayHelper(app(), recorder, 3);
		// The sku a finished purchase must match; the p.hard purchase below is refused as
		// "Purchase not found" because it differs from this.
		helper._productToPurchaseCode = "p.easy";

		// Response 1 is a failure with no purchase. The listener reports it as "Purchase failed: "
		// followed by the result's message.
		helper._mIABPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(1, "User cancelled"), null);
		helper._mIABPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "OK"), purchase("p.easy", "someone-else"));
		helper._mIABPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "OK"), purchase("p.hard", "uid-1"));
		Purchase good = purchase("p.easy", "uid-1");
		helper._mIABPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "OK"), good);

		// The order shows each check in turn: the failure, the payload mismatch as "Purchase
		// corrupt", the sku mismatch as "Purchase not found", and only the matching purchase
		// reaching onMakePurchaseFinished.
		assertEquals(List.of("Purchase failed: User cancelled", "Purchase corrupt", "Purchase not found", "made p.easy"), recorder.calls);
		// The SiriusIAP handed on carries the purchase's original JSON as its receipt and its
		// signature unchanged.
		assertEquals(good.getOriginalJson(), recorder.made.getReceipt());
		assertEquals(good.getSignature(), recorder.made.getSignature());
	}

	@Test
	public void aPaidPurchaseThatTheAppsKeyCannotVerifyIsRefused() {
		// Registering PaidBillingService for this action and package makes a bindService with an
		// equal intent connect to it, in place of the service HostZygolex registers.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "Paid"), new PaidBillingService());
		Recorder recorder = new Recorder();
		GooglePlayHelper helper = new GooglePlayHelper(app(), recorder, 3);
		// Setup finishes through the service connection on the main looper, so the looper runs
		// until the store is available; by then the Recorder holds "setup".
		idleUntil(() -> helper.isStoreAvailable());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		assertTrue(helper.makePurchase(activity, "p.easy"));
		// The extras a buy result carries: a zero response code, purchase JSON with an empty
		// payload, and a signature.
		Intent paid = new Intent()
				.putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"p.easy\",\"developerPayload\":\"\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		// A request code other than RC_REQUEST is not handled and returns false, and no callback
		// is recorded.
		assertFalse(helper.handleActivityResult(1, Activity.RESULT_OK, paid));
		// With RC_REQUEST the result is handled, and the failure reported is the signature one,
		// naming the sku.
		assertTrue(helper.handleActivityResult(GooglePlayHelper.RC_REQUEST, Activity.RESULT_OK, paid));

		assertEquals(List.of("setup", "Purchase failed: Signature verification failed for sku p.easy"), recorder.calls);
	}
}
