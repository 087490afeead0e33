package com.melvarel.lib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.melvarel.zygolex.billing.IabHelper;
import com.melvarel.zygolex.billing.IabResult;
import com.melvarel.zygolex.billing.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayHelper extends SiriusIAPHelper
{
	public static final String	LOGTAG = "ZYGOLEX GoogleHelper";
	static final int			RC_REQUEST = 10001;
	public static final int		kPlatformGoogle = 2;

	private GooglePlayListener _googleListener;
	private int _nextIndex;
	
	public interface GooglePlayListener
	{
		public void onSetupFinished(String message);
		public void onSetupFailed(String errorMessage);

		public void onQueryStoreFinished(final List<SiriusIAP> iaps);
		public void onQueryStoreFailed(String errorMessage);

		public void onRestorePurchasesFinished(final List<SiriusIAP> iaps);
		public void onRestorePurchasesFailed(String errorMessage);
		
		public void onMakePurchaseFinished(SiriusIAP iap);
		public void onMakePurchaseFailed(String errorMessage);
	}
	
//	KEY DECLARATIONS - do not modify these values
	private String 				base64EncodedPublicKey 				= "";
	private Context 			_context;

	IInAppBillingService 		_mService;
	ServiceConnection 			_mServiceConn;
	public IabHelper			_mHelper;
	
	private boolean				_cancelRestore;

	public GooglePlayHelper(Context context, GooglePlayListener listener, int buildType)
	{
		_context		= context;
		_googleListener	= listener;
		
		_mServiceConn = new ServiceConnection( )
		{
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				_mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				_mService = IInAppBillingService.Stub.asInterface(service);
			}
		};

		Intent serviceIntent = new Intent( "com.android.vending.billing.InAppBillingService.BIND" );
		serviceIntent.setPackage( "com.android.vending" );
		_context.bindService( serviceIntent, _mServiceConn, Context.BIND_AUTO_CREATE );

 	    String t_base64EncodedPublicKey = stringTransform(base64EncodedPublicKey, 8);
 	    
		_mHelper = new IabHelper(_context, t_base64EncodedPublicKey);
		_mHelper.enableDebugLogging(true);
        ConnectHelper();
	}
	
	public void setCancelRestore(boolean value)
	{
		_cancelRestore	= value;
	}

	private boolean _bStoreAvailable = false;
	public boolean isStoreAvailable()
	{
		return _bStoreAvailable;
	} 
	
	private static String stringTransform(String s, int factor) 
	{
	    char[] arr = s.toCharArray();
	    for (int i = 0; i < arr.length; i++) 
	    {
	        arr[i] =  (char) ((int)arr[i] ^ factor);
	    }

	    return String.valueOf(arr);
	}

	
	
	
	private void ConnectHelper()
	{
		_mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			
			public void onIabSetupFinished(IabResult response) 
			{

			   if (!response.isSuccess()) 
			   {
				    Log.e(LOGTAG, "Error setting up Google Play Helper." + response.getMessage() + ":" + response.getResponse());
				    _googleListener.onSetupFailed("Unable to set up Google Play connection");
			   } 
			   else if ( _mHelper == null ) 
			   {
			        Log.e(LOGTAG, "mHelper is null");
					_googleListener.onSetupFailed("mHelper is null");
			   } 
			   else 
			   {
				   	_bStoreAvailable	= true;
					_googleListener.onSetupFinished("Google Play connection setup");
			   }
			}
	    });
		
	}
	

	   /*
    	* Query IAPS Available
    	*/
	
   public void QueryStore(final List<SiriusIAP> skuList)
   {
        try
        {
            new QueryIAPsAvailable().execute(skuList);
        }
        catch (final Exception exp)
        {
            _googleListener.onQueryStoreFailed("Query store failed: " + exp.getMessage());
        }

   }

   private List<SiriusIAP> QueryIAPs(List<SiriusIAP> iaps)
   {
	   ArrayList<String> skuList 		= new ArrayList<String> ();
       List<String> codesToQuery = new ArrayList<String> ();


       for (SiriusIAP iap : iaps)
    	   codesToQuery.add(iap.getCode());
	   
  	   while (codesToQuery.size() > 0)
  	   {
  	   	   try 
  		   {
		 	   // Google Play is queried in chunks of at most 20 SKUs
			    final Bundle querySkus = new Bundle();
				skuList.clear();
				skuList.addAll(codesToQuery.subList(0, (codesToQuery.size() >= 20) ? 20 : codesToQuery.size()));
				querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
			    codesToQuery.removeAll(skuList);
		   
				final Bundle skuDetails = _mService.getSkuDetails(3, _context.getPackageName(), "inapp", querySkus);
	
				final int response 		= skuDetails.getInt("RESPONSE_CODE");
				if (response == 0)
				{
				    final ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
				    for (final String thisResponse : responseList) 
					{
				    	try
				    	{
					     final JSONObject object 	= new JSONObject(thisResponse);
					     final String sku 			= object.getString("productId");
					     final String price 		= object.getString("price");
					     // an entry without a title is skipped
					     object.getString("title");
					     final String IAPType		= object.getString("type");
					     
					     for (SiriusIAP iap : iaps)
					     {
					    	 if (iap.getCode().contentEquals(sku))
					    	 {
					    		 iap.setPrice(price);
					    		 iap.setIAPType(IAPType.contentEquals("inapp") ? SiriusIAP.kIAPTypeInApp : SiriusIAP.kIAPTypeSubscription);
					    		 iap.setAvailable(true);
					    	 }
					     }
				    	} catch (final JSONException ex2) {
				    		Log.e(LOGTAG, "JSON exception " + ex2.getMessage());
				    	}

					}
				}
	
		   } catch (final RemoteException ex) {
			   Log.e(LOGTAG, "Remote exception " + ex.getMessage());
		   }
       }

   return iaps;
   }

   private List<SiriusIAP> QueryIAPsOwned(List<SiriusIAP> iaps)
   {
	   // Load each IAP CODE - check for owned items
       String ct = null;
	   try 
	   {
           do {
    			// fetch the owned items
    			final Bundle ownedItems = _mService.getPurchases(3, _context.getPackageName(), "inapp", ct);
    			final int response 		= ownedItems.getInt("RESPONSE_CODE");
    			
    			if (response == 0)
    			{
    				// iterate through owned items
    				final ArrayList <String>ownedSkus 			= ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    				final ArrayList <String>purchaseDataList 	= ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    				final ArrayList <String>signatureList 		= ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
    				ct = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                    for (int i = 0; i < purchaseDataList.size(); ++i)
    				{
	    				final JSONObject object 	= new JSONObject();
	    				final String purchaseData 	= purchaseDataList.get(i);
	    				final String signature 		= signatureList.get(i);
	    				final String sku 			= ownedSkus.get(i);
	    				
	    				// check the local list for the sku
	                    for (SiriusIAP iap : iaps)
	                    {
	                   	   if (iap.getCode().contentEquals(sku))
	                   	   {
	                		   // locate and copy important details
	                		   iap.setReceipt(purchaseData);
	                		   iap.setSignature(signature);
	                		   iap.setOwned(true);
	                		   break;
	                   	   }
	                    }
    				}
    			}
           } while (ct != null);
		   
	   } catch (final RemoteException ex) {
		   Log.e(LOGTAG, "Remote exception " + ex.getMessage());
	   }

   return iaps;
   }
   

   public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // Pass on the activity result to the helper for handling
	    if (_mHelper != null && _mHelper.handleActivityResult(requestCode, resultCode, data))
	    {
	        // handled by the billing helper
	        return true;
	    }
	    else
	    {
	    	return false;
	    }
	}

	/* ================= PRIVATE TASKS SECTION ======================
	 * 
	 * The following Async tasks run each IAP feature in a background
	 * thread
	 * 
	 * ================================================================
	 */

   /*
    * Query IAPS Owned
    */

	
	private class RestoreIAPs extends AsyncTask<List<SiriusIAP>, Integer, List<SiriusIAP>> 
	{

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}
		
		@Override
		protected List<SiriusIAP> doInBackground(List<SiriusIAP>... args) 
		{
			List<SiriusIAP> iaps = new ArrayList<SiriusIAP>();
			
			try 
			{
				iaps	= args[0];
                if (_mHelper == null)
                    _googleListener.onRestorePurchasesFailed("IABHelper is null");
                else
				    iaps = QueryIAPsOwned(iaps);
			} catch (Exception exp) {
				Log.e(LOGTAG, "RestoreIAPs failed: " + exp.getMessage(), exp);
				_googleListener.onRestorePurchasesFailed("RestoreIAPs failed: " + exp.getMessage());
			}

			return iaps;
		}
		
		protected void onProgressUpdate(Integer... progress) 
		{
		}
		
		@Override
		protected void onPostExecute(final List<SiriusIAP> iapList) 
		{
			super.onPostExecute(iapList);
			_googleListener.onRestorePurchasesFinished(iapList);
		}
	}

	
   /*
    * Query IAPS Available
    */
	private class QueryIAPsAvailable extends AsyncTask<List<SiriusIAP>, Integer, List<SiriusIAP>> 
	{

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}
		
		@Override
		protected List<SiriusIAP> doInBackground(List<SiriusIAP>... args)
		{
			List<SiriusIAP> iaps = args[0];
			
			try 
			{
                if (_mHelper == null)
                    _googleListener.onQueryStoreFailed("IABHelper is null");
                else {
                    iaps = QueryIAPs(iaps);

                    iaps = QueryIAPsOwned(iaps);
                }
			} catch (Exception e) {
				_googleListener.onQueryStoreFailed("Query store failed: " + e.getMessage());
			}
			
			return iaps;
		}
		
		protected void onProgressUpdate(Integer... progress) 
		{
		}
		
		@Override
		protected void onPostExecute(List<SiriusIAP> iaps) 
		{
			super.onPostExecute(iaps);
			_googleListener.onQueryStoreFinished(iaps);
		}
	}
	
    String _productToPurchaseCode;
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener _mIABPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            if (_mHelper == null) {
                _googleListener.onMakePurchaseFailed("Purchase helper is null");
            }
            else {
                if (result.isFailure())
                {
                    _googleListener.onMakePurchaseFailed("Purchase failed: " + result.getMessage());
                }
                else
                {
                    if (purchase.getDeveloperPayload().equals(SiriusIAPHelper.GetUID(_context)) == false)
                    {
                        _googleListener.onMakePurchaseFailed("Purchase corrupt");
                    }
                    else if (purchase.getSku().equals(_productToPurchaseCode)) {
                        final SiriusIAP iap = new SiriusIAP("", _productToPurchaseCode, "0.00");
                        iap.setReceipt(purchase.getOriginalJson());
                        iap.setSignature(purchase.getSignature());
                        _googleListener.onMakePurchaseFinished(iap);
                    }
                    else
                    {
                        _googleListener.onMakePurchaseFailed("Purchase not found");
                    }
                }
            }
        }
    };

	public boolean makePurchase(final Activity activity, final String productCode)
	{
		
		boolean purchasing	= false;
		_productToPurchaseCode = productCode;
		if (_mHelper == null)
		{
            _googleListener.onMakePurchaseFailed("IABhelper is null");
        }
		else if (_bStoreAvailable == false)
		{
			// Set up Google Play again
			ConnectHelper();
		}
		else
		{
			_mHelper.launchPurchaseFlow(activity, _productToPurchaseCode, RC_REQUEST, _mIABPurchaseFinishedListener, SiriusIAPHelper.GetUID(_context));
			purchasing	= true;
		}

		return purchasing;
		
	}


	public boolean RestorePurchases(final List<SiriusIAP> iaps)
	{
		
		boolean restoring	= false;
		try
		{
			if (_bStoreAvailable == false)
			{
				// Set up Google Play again
				ConnectHelper();
			}
			else
			{
				new RestoreIAPs().execute(iaps);
				restoring	= true;
			}
		}
		catch (Exception exp)
		{
			_googleListener.onRestorePurchasesFailed("Restore Purchases failed: " + exp.getMessage());
		}
		return restoring;
	}

	public void clearListeners() { }


}
