// Stand-in for the Amazon In-App Purchasing SDK: not the real SDK; a local store that answers UNPAID.
// Every request is answered at once, on the calling thread, through the listener given to
// registerListener (nothing happens while none is registered): a signed-in local user, every SKU
// unavailable, nothing owned, and every purchase FAILED. There is no switch here to make it pay.
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class PurchasingService {

    /** The user this local store reports as signed in. */
    public static final String LOCAL_USER_ID = "local-user";
    public static final String LOCAL_MARKETPLACE = "US";

    private static volatile PurchasingListener listener;

    private PurchasingService() {
    }

    /** Hands the SDK the listener that hears every answer; null stops the answers. */
    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void getUserData() {
        PurchasingListener l = listener;
        if (l != null) {
            l.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL,
                    localUser()));
        }
    }

    public static void getProductData(Set<String> skus) {
        PurchasingListener l = listener;
        if (l != null) {
            Set<String> unavailable = skus == null ? new HashSet<String>() : new HashSet<String>(skus);
            l.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL,
                    unavailable, Collections.<String, Product>emptyMap()));
        }
    }

    public static void getPurchaseUpdates(boolean reset) {
        PurchasingListener l = listener;
        if (l != null) {
            l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
                    PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, localUser(),
                    Collections.<Receipt>emptyList(), false));
        }
    }

    public static void purchase(String sku) {
        PurchasingListener l = listener;
        if (l != null) {
            l.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null));
        }
    }

    /** Nothing was sold, so there is nothing to fulfil. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }

    private static UserData localUser() {
        return new UserData(LOCAL_USER_ID, LOCAL_MARKETPLACE);
    }
}
