// Stand-in for the Amazon In-App Purchasing SDK: not the real SDK; the answer to PurchasingService.getPurchaseUpdates.
package com.amazon.device.iap.model;

import java.util.List;

public class PurchaseUpdatesResponse {

    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestStatus requestStatus;
    private final UserData userData;
    private final List<Receipt> receipts;
    private final boolean hasMore;

    public PurchaseUpdatesResponse(RequestStatus requestStatus, UserData userData,
                                   List<Receipt> receipts, boolean hasMore) {
        this.requestStatus = requestStatus;
        this.userData = userData;
        this.receipts = receipts;
        this.hasMore = hasMore;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }

    /** The user's purchases in this page of the answer. */
    public List<Receipt> getReceipts() {
        return receipts;
    }

    /** True when another page follows. */
    public boolean hasMore() {
        return hasMore;
    }
}
