package com.melvarel.zygolex.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;

/**
 * Talks to the Google Play billing service (in-app billing API version 3) for one-off in-app
 * items: startSetup binds the service and checks billing is supported, launchPurchaseFlow
 * starts the store's buy screen, and handleActivityResult reads what that screen returns. A
 * purchase is only reported as made when its signature verifies against the public key given
 * to the constructor: an empty or invalid key makes every purchase fail.
 */
public class IabHelper {
	public static final String LOGTAG = "ZYGOLEX";

	private static final int BILLING_API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	// Response codes of the billing service
	private static final int RESPONSE_OK = 0;
	private static final int RESPONSE_USER_CANCELED = 1;
	private static final int RESPONSE_BILLING_UNAVAILABLE = 3;

	// Failures found by this helper itself are negative, apart from the store's codes
	private static final int HELPER_NOT_SET_UP = -1;
	private static final int HELPER_REMOTE_ERROR = -2;
	private static final int HELPER_SEND_INTENT_FAILED = -3;
	private static final int HELPER_BAD_RESPONSE = -4;
	private static final int HELPER_VERIFICATION_FAILED = -5;
	private static final int HELPER_UNKNOWN_RESULT = -6;

	private final Context _context;
	private final String _publicKey;
	private boolean _debugLog = false;

	private IInAppBillingService _service;
	private ServiceConnection _serviceConn;
	private boolean _setupDone = false;

	// The purchase waiting for its activity result
	private int _requestCode;
	private String _purchasingSku;
	private OnIabPurchaseFinishedListener _purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		_context = ctx;
		_publicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		_debugLog = enable;
	}

	/**
	 * Binds the billing service and checks that it supports in-app items. The listener hears the
	 * outcome once: after the service connects, or at once when it cannot be bound. Calling it
	 * again drops the earlier connection first.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		unbindBillingService();
		_setupDone = false;

		_serviceConn = new ServiceConnection() {
			private boolean _reported = false;

			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected");
				_service = null;
				_setupDone = false;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				logDebug("Billing service connected");
				_service = IInAppBillingService.Stub.asInterface(service);

				IabResult result;
				if (_service == null) {
					result = new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable");
				} else {
					try {
						int response = _service.isBillingSupported(BILLING_API_VERSION,
								_context.getPackageName(), ITEM_TYPE_INAPP);
						if (response == RESPONSE_OK) {
							_setupDone = true;
							result = new IabResult(RESPONSE_OK, "Setup successful");
						} else {
							result = new IabResult(response, "In-app billing not supported: " + describe(response));
						}
					} catch (RemoteException ex) {
						result = new IabResult(HELPER_REMOTE_ERROR, "Remote exception while setting up billing: " + ex.getMessage());
					}
				}

				if (!result.isSuccess())
					Log.e(LOGTAG, result.toString());

				if (!_reported) {
					_reported = true;
					if (listener != null)
						listener.onIabSetupFinished(result);
				}
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");

		boolean bound = false;
		try {
			bound = _context.bindService(serviceIntent, _serviceConn, Context.BIND_AUTO_CREATE);
		} catch (SecurityException ex) {
			Log.e(LOGTAG, "Not allowed to bind the billing service: " + ex.getMessage());
		}

		if (!bound) {
			IabResult result = new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on this device");
			Log.e(LOGTAG, result.toString());
			if (listener != null)
				listener.onIabSetupFinished(result);
		}
	}

	/**
	 * Opens the store's buy screen for sku. Its answer comes back to the activity's
	 * onActivityResult, which must hand it to handleActivityResult; the listener then hears the
	 * outcome. Any failure before the screen opens goes to the listener straight away.
	 */
	@SuppressWarnings("deprecation")
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (!_setupDone || _service == null) {
			purchaseFailed(listener, HELPER_NOT_SET_UP, "Billing is not set up, cannot buy " + sku);
			return;
		}

		try {
			logDebug("Asking for a buy intent for " + sku);
			Bundle buyIntentBundle = _service.getBuyIntent(BILLING_API_VERSION,
					_context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			if (buyIntentBundle == null) {
				purchaseFailed(listener, HELPER_BAD_RESPONSE, "No buy intent for " + sku);
				return;
			}

			int response = getResponseCode(buyIntentBundle);
			if (response != RESPONSE_OK) {
				purchaseFailed(listener, response, "Unable to buy " + sku + ": " + describe(response));
				return;
			}

			PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
			if (pendingIntent == null) {
				purchaseFailed(listener, HELPER_BAD_RESPONSE, "No buy intent for " + sku);
				return;
			}

			_requestCode = requestCode;
			_purchasingSku = sku;
			_purchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
					new Intent(), 0, 0, 0);
		} catch (SendIntentException ex) {
			_purchaseListener = null;
			purchaseFailed(listener, HELPER_SEND_INTENT_FAILED, "Failed to open the buy screen for " + sku + ": " + ex.getMessage());
		} catch (RemoteException ex) {
			_purchaseListener = null;
			purchaseFailed(listener, HELPER_REMOTE_ERROR, "Remote exception while buying " + sku + ": " + ex.getMessage());
		}
	}

	/**
	 * Returns false when requestCode is not that of the purchase in progress. Otherwise it
	 * reads the store's answer, tells the purchase listener and returns true.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (_purchaseListener == null || requestCode != _requestCode)
			return false;

		OnIabPurchaseFinishedListener listener = _purchaseListener;
		String sku = _purchasingSku;
		_purchaseListener = null;
		_purchasingSku = null;

		if (data == null) {
			purchaseFailed(listener, HELPER_BAD_RESPONSE, "No data in the purchase result for " + sku);
			return true;
		}

		int response = getResponseCode(data.getExtras());
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		if (resultCode == Activity.RESULT_OK && response == RESPONSE_OK) {
			if (purchaseData == null || dataSignature == null) {
				purchaseFailed(listener, HELPER_BAD_RESPONSE, "Purchase data or signature missing for sku " + sku);
				return true;
			}

			if (!verifyPurchase(_publicKey, purchaseData, dataSignature)) {
				purchaseFailed(listener, HELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + sku);
				return true;
			}

			Purchase purchase;
			try {
				purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
			} catch (JSONException ex) {
				purchaseFailed(listener, HELPER_BAD_RESPONSE, "Unreadable purchase data for sku " + sku);
				return true;
			}

			logDebug("Purchase successful: " + purchase.getSku());
			if (listener != null)
				listener.onIabPurchaseFinished(new IabResult(RESPONSE_OK, "Purchase successful"), purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			purchaseFailed(listener, response, "Unable to buy " + sku + ": " + describe(response));
		} else if (resultCode == Activity.RESULT_CANCELED) {
			purchaseFailed(listener, RESPONSE_USER_CANCELED, "User canceled");
		} else {
			purchaseFailed(listener, HELPER_UNKNOWN_RESULT, "Unknown purchase result code " + resultCode + " for sku " + sku);
		}
		return true;
	}

	private void purchaseFailed(OnIabPurchaseFinishedListener listener, int response, String message) {
		IabResult result = new IabResult(response, message);
		Log.e(LOGTAG, result.toString());
		if (listener != null)
			listener.onIabPurchaseFinished(result, null);
	}

	private void unbindBillingService() {
		if (_serviceConn != null) {
			try {
				_context.unbindService(_serviceConn);
			} catch (IllegalArgumentException ex) {
				// It was never bound
			}
			_serviceConn = null;
		}
		_service = null;
	}

	/**
	 * The store sends RESPONSE_CODE as an int or a long; a missing one means success.
	 */
	@SuppressWarnings("deprecation")
	private static int getResponseCode(Bundle bundle) {
		Object code = (bundle != null) ? bundle.get("RESPONSE_CODE") : null;
		if (code == null)
			return RESPONSE_OK;
		if (code instanceof Integer)
			return ((Integer) code).intValue();
		if (code instanceof Long)
			return (int) ((Long) code).longValue();

		Log.e(LOGTAG, "Unexpected type for RESPONSE_CODE: " + code.getClass().getName());
		return HELPER_BAD_RESPONSE;
	}

	private static String describe(int response) {
		switch (response) {
		case 0:
			return "OK";
		case 1:
			return "User cancelled";
		case 2:
			return "Service unavailable";
		case 3:
			return "Billing unavailable";
		case 4:
			return "Item unavailable";
		case 5:
			return "Developer error";
		case 6:
			return "Error";
		case 7:
			return "Item already owned";
		case 8:
			return "Item not owned";
		default:
			return (response < 0) ? "Billing helper error" : "Unknown response " + response;
		}
	}

	/**
	 * True only when signature is a valid SHA1withRSA signature of signedData under the
	 * base64 X.509 RSA public key. An empty key, data or signature, or any failure, is false.
	 */
	private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (base64PublicKey == null || base64PublicKey.length() == 0
				|| signedData == null || signedData.length() == 0
				|| signature == null || signature.length() == 0) {
			Log.e(LOGTAG, "Purchase verification failed: missing key, data or signature");
			return false;
		}

		try {
			byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));

			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception ex) {
			Log.e(LOGTAG, "Purchase verification failed: " + ex.getMessage());
			return false;
		}
	}

	private void logDebug(String message) {
		if (_debugLog)
			Log.d(LOGTAG, message);
	}
}
