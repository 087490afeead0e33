package com.melvarel.lib;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AmazonHelper implements PurchasingListener
{

	private static final String LOGTAG = "ZYGOLEX AmazonHelper";
    public static final int kPlatformAmazon = 3;
    private AmazonListener _amazonListener;

	private List<SiriusIAP> 	_iaps;
	private String 				_currentUserId 		= null;
	private String 				_currentMarketplace = null;
	private boolean				_restoring			= false;
	private String				_productCode		= "";
    public  TransactionType     Transaction         = TransactionType.NONE;

	public interface AmazonListener 
	{
		public void onQueryUserFinished(String userId, String marketplace, String productCode);
		public void onQueryUserFailed(String errorMessage);

		public void onQueryStoreFinished(final List<SiriusIAP> iaps);
		public void onQueryStoreFailed(String errorMessage);
		
		public void onQueryPurchasesFinished(final List<SiriusIAP> iaps);
		public void onQueryPurchasesContinuing(List<SiriusIAP> iaps);
		public void onQueryPurchasesFailed(String errorMessage);
		
		public void onRestorePurchasesFinished(final List<SiriusIAP> iaps);
		public void onRestorePurchasesContinuing(List<SiriusIAP> iaps);
		public void onRestorePurchasesFailed(String errorMessage);
		
		public void onMakePurchaseFinished(SiriusIAP iapInfo);
		public void onMakePurchaseFailed(String errorMessage);
		
		public void onCompletePurchaseFinished(SiriusIAP iap);
		public void onCompletePurchaseFailed(String errorMessage);
	}

	private Context _context;
	private boolean _cancelRestore;
	private int _packsRestored = 0;

    public enum TransactionType {
        NONE,
        QUERY_STORE,
        MAKE_PURCHASE,
        RESTORE_IAPS
    }


	public AmazonHelper(Context context, AmazonListener listener, int buildType)
	{
		_amazonListener = listener;
		_context 		= context;
		_cancelRestore	= false;
	}

	private boolean _loggedIn = false;
	
	public boolean canPurchase()
	{
		return _currentUserId != null;
	}
	
	public void setCancelRestore(boolean value)
	{
		_cancelRestore	= value;
	}
	


	private String UserStatusDescription(UserData userData)
	{
		String msg = "";
		if (userData == null)
		{
			msg = "Amazon User not logged in";
		} 
		return msg;
	}

   /*
    * Query user
    */
    public boolean QueryUser(TransactionType transaction, String productCode) {
        Transaction     = transaction;
        _productCode    = productCode;
        PurchasingService.getUserData();

        return _loggedIn;
    }

    public boolean QueryUser(TransactionType transaction) {
        return QueryUser(transaction, "");
    }

	public void onUserDataResponse(final UserDataResponse response)
	{
		switch (response.getRequestStatus())
		{
		    case SUCCESSFUL:
			    _loggedIn = true;
			    _currentUserId = response.getUserData().getUserId();
			    _currentMarketplace = response.getUserData().getMarketplace();
			    _amazonListener.onQueryUserFinished(_currentUserId,_currentMarketplace, _productCode);
			    break;

		    case FAILED:
		    case NOT_SUPPORTED:
			    _loggedIn = false;
                _amazonListener.onQueryUserFailed("Failed " + UserStatusDescription(response.getUserData()));
			    break;

            default:
                break;
		}
	}

   /*
    * Query store
    */

   public void QueryStore(List<SiriusIAP> iaps)
   {
	   try 
	   {
			new QueryIAPsAvailable().execute(iaps);
	   } catch (Exception exp) {
            _amazonListener.onQueryStoreFailed("Query store failed: " + exp.getMessage());
	   }

   }

	public void onProductDataResponse(final ProductDataResponse response)
	{
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                    List<SiriusIAP> iaps = new ArrayList<SiriusIAP>();
                /*
                 * If you query for a sku that does not exist in the system, it will go to
                 * the unavailableSku set on the ProductDataResponse.
                 */
                    for (final String s : response.getUnavailableSkus()) {
                        SiriusIAP iap = new SiriusIAP("", s, "");
                        iaps.add(iap);
                    }

				/*
                 * Products that exist on the dev portal are returned in the product data map.
				 */
                    final Map<String, Product> products = response.getProductData();

                /*
                 * SKUs in this set are available for purchase.
				 */
                    for (final String key : products.keySet()) {
                        final Product product = products.get(key);
                        SiriusIAP iap = new SiriusIAP(product.getTitle(), product.getSku(), product.getPrice());
                        iap.setAvailable(true);
                        iaps.add(iap);
                    }

                    _amazonListener.onQueryStoreFinished(iaps);
                    break;

            case FAILED:
                _amazonListener.onQueryStoreFailed("Product data could not be fetched");
                break;

            default:
                break;
        }
	}

   /*
    * Query IAPS Owned
    */
   public void QueryPurchasesOwned(final List<SiriusIAP> iaps)
   {
	   try 
	   {
		   _restoring	= false;
		   _iaps		= iaps;
			new QueryIAPsOwned().execute();
			
	   } catch (Exception exp) {
            _amazonListener.onQueryPurchasesFailed("QueryPurchasesOwned failed: " + exp.getMessage());
	   }

   }


   /*
    * Purchase
    */

    public void MakePurchase(final String productCode)
    {
        PurchasingService.purchase(productCode);
    }
	
   /*
    * Restore purchases
    */

    public void RestorePurchases(final List<SiriusIAP> iaps)
    {
	    try
	    {
		    _restoring	= true;
		    _iaps		= iaps;
		    new QueryIAPsOwned().execute();
		
	    }
	    catch (Exception exp)
	    {
            _amazonListener.onQueryStoreFailed("RestorePurchases failed: " + exp.getMessage());
	    }
    }


   /*
    * Query IAPS Owned 
    */

	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response)
	{
		switch (response.getRequestStatus())
		{
		    case SUCCESSFUL:
		    	try 
		    	{
 					final List<Receipt> receipts = response.getReceipts();
 					for (final Receipt receipt : receipts) 
 					{
 	                   for (SiriusIAP iap : _iaps)
 	                   {
 	                	   String campaignCode = receipt.getSku();
 	                	   if (iap.getCode().contentEquals(campaignCode))
 	                	   {
 	                		   String key 		= receipt.getReceiptId();
 	                		   iap.setReceipt(key);
 	                		   iap.setLocale(_currentMarketplace);
 	                		   iap.setSignature(_currentUserId);
                               iap.setOwned(!receipt.isCanceled());
 	                	   }
 	                   }
 					}
 					
 					if (response.hasMore())
 					{
 						if (_restoring)
 						{
 							_amazonListener.onRestorePurchasesContinuing(_iaps);
 						}
	 					else
	 					{
	 						_amazonListener.onQueryPurchasesContinuing(_iaps);			
	 					}
 					} 
 					else
 					{
 						if (_restoring)
 						{
 							_amazonListener.onRestorePurchasesFinished(_iaps);
 						}
	 					else
	 					{
	 						_amazonListener.onQueryPurchasesFinished(_iaps);			
	 					}
 					}

		    	} catch (final Exception ex) {
		    		 Log.e(LOGTAG, "Error in PurchaseUpdatesResponse " + ex.getMessage());
		    	}

		    	break;

		    case FAILED:
		    	if (_restoring)
		    	{
                    _amazonListener.onRestorePurchasesFailed("Restore Failed " + UserStatusDescription(response.getUserData()));			
		    	}
	    		else
	    		{
                    _amazonListener.onQueryPurchasesFailed("Store Query Failed " + UserStatusDescription(response.getUserData()));			
	    		}
		    	break;
		    default:
		    	break;
		}
	}

   /*
    * Receive purchase
    */
	public void onPurchaseResponse(final PurchaseResponse response)
	{
        _productCode = "";

        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                final Receipt receipt = response.getReceipt();
                String key = receipt.getReceiptId();
                try {
                    SiriusIAP iap = new SiriusIAP("", receipt.getSku(), "");
                    iap.setReceipt(key);
                    iap.setLocale(_currentMarketplace);
                    iap.setSignature(_currentUserId);
                    iap.setOwned(!receipt.isCanceled());
                    _amazonListener.onMakePurchaseFinished(iap);
                } catch (Exception exp) {
                    Log.e(LOGTAG, exp.getMessage());
                }
                break;

            case FAILED:
                _amazonListener.onMakePurchaseFailed("Purchase cancelled or cannot be made at this time. Please try again later.");
                break;

            case NOT_SUPPORTED:
                _amazonListener.onMakePurchaseFailed("Purchasing for this item is not supported.");
                break;

            case INVALID_SKU:
                _amazonListener.onMakePurchaseFailed("Invalid item requested.");
                break;

            case ALREADY_PURCHASED:
                _amazonListener.onMakePurchaseFailed("Item already owned, please restore your purchases.");
                break;

            default:
                break;
        }
	}

   /*
    * Complete purchase
    */
   public void CompletePurchase(SiriusIAP iap)
   {
	   try
	   {
		   if (iap.isOwned())
           {
               if (iap.isAvailable())
                   PurchasingService.notifyFulfillment(iap.getReceipt(), FulfillmentResult.FULFILLED);
               else
                   PurchasingService.notifyFulfillment(iap.getReceipt(), FulfillmentResult.UNAVAILABLE);
           }

			_amazonListener.onCompletePurchaseFinished(iap);
	   }
	   catch (final Throwable ex)
	   {
            _amazonListener.onCompletePurchaseFailed("CompletePurchases failed: " + ex.getMessage());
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
	private class QueryIAPsOwned extends AsyncTask<Void, Integer, Void> 
	{

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... args) 
		{
			try 
			{
				PurchasingService.getPurchaseUpdates(true);
				
			} catch (Exception e) {
				
				if (_restoring)
				{
                    _amazonListener.onRestorePurchasesFailed("Query purchases failed: " + e.getMessage());
				}
				else
				{
	                _amazonListener.onQueryPurchasesFailed("Query purchases failed: " + e.getMessage());
				}
			}

			return null;
		}
		
		protected void onProgressUpdate(Integer... progress) 
		{
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
		}
	}

	
   /*
    * Query IAPS Available
    */
	private class QueryIAPsAvailable extends AsyncTask<List<SiriusIAP>, Integer, Void> 
	{

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(List<SiriusIAP>... args) 
		{
			final List<SiriusIAP> iaps	= args[0];
			try 
			{
                PurchasingService.getProductData(SiriusIAP.IAPsToStrings(iaps));
			} catch (Exception e) {
				_amazonListener.onQueryStoreFailed("Query store failed: " + e.getMessage());
			}

			return null;
		}
		
		protected void onProgressUpdate(Integer... progress) 
		{
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
		}
	}

	
	public void clearListener()
	{
		_amazonListener = null;
	}

}
