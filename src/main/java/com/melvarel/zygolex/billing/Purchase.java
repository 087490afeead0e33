package com.melvarel.zygolex.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: the purchase JSON it signed, and that signature.
 */
public class Purchase {
	private final String _originalJson;
	private final String _signature;
	private final String _sku;
	private final String _developerPayload;

	/**
	 * itemType is the store's item type ("inapp"); the JSON must hold "productId".
	 */
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		_originalJson = jsonPurchaseInfo;
		_signature = signature;

		JSONObject o = new JSONObject(jsonPurchaseInfo);
		_sku = o.getString("productId");
		// A purchase made without a payload has none: read as "".
		_developerPayload = o.optString("developerPayload", "");
	}

	public String getSku() {
		return _sku;
	}

	public String getDeveloperPayload() {
		return _developerPayload;
	}

	public String getOriginalJson() {
		return _originalJson;
	}

	public String getSignature() {
		return _signature;
	}
}
