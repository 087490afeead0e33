// Stand-in for the Amazon In-App Purchasing SDK: not the real SDK; the answer to PurchasingService.getProductData.
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

public class ProductDataResponse {

    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestStatus requestStatus;
    private final Set<String> unavailableSkus;
    private final Map<String, Product> productData;

    public ProductDataResponse(RequestStatus requestStatus, Set<String> unavailableSkus,
                               Map<String, Product> productData) {
        this.requestStatus = requestStatus;
        this.unavailableSkus = unavailableSkus;
        this.productData = productData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    /** The asked-for SKUs the store does not sell. */
    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }

    /** The products the store sells, by SKU. */
    public Map<String, Product> getProductData() {
        return productData;
    }
}
