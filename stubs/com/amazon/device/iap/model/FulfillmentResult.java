// Stand-in for the Amazon In-App Purchasing SDK: not the real SDK; how an app reports a sold item's delivery.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
