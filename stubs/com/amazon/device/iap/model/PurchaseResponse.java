// Stand-in for the Amazon In-App Purchasing SDK: not the real SDK; the answer to PurchasingService.purchase.
package com.amazon.device.iap.model;

public class PurchaseResponse {

    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_PURCHASED,
        NOT_SUPPORTED
    }

    private final RequestStatus requestStatus;
    private final Receipt receipt;

    public PurchaseResponse(RequestStatus requestStatus, Receipt receipt) {
        this.requestStatus = requestStatus;
        this.receipt = receipt;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    /** The receipt of a SUCCESSFUL purchase; null otherwise. */
    public Receipt getReceipt() {
        return receipt;
    }
}
