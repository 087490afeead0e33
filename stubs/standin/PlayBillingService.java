// Stand-in for the Google Play billing service: not the real service; an in-process billing service
// that answers UNPAID. Billing is supported, it knows no product details, nothing is owned, and a
// purchase is never paid. There is no switch here to make it pay.
package standin;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class PlayBillingService extends IInAppBillingService.Stub {

    public static final int RESPONSE_OK = 0;
    /**
     * The code of the unpaid purchase answer. Billing is reported supported, so "billing unavailable"
     * (3) would contradict that; "user cancelled" (1) is what a store says when no one completes the
     * payment, which is the case here: no one pays.
     */
    public static final int RESPONSE_USER_CANCELED = 1;

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESPONSE_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESPONSE_OK);
        answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESPONSE_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        return purchaseAnswer(sku, developerPayload);
    }

    /** The answer to a purchase request: not paid (RESPONSE_USER_CANCELED and no "BUY_INTENT"). */
    protected Bundle purchaseAnswer(String sku, String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESPONSE_USER_CANCELED);
        return answer;
    }
}
