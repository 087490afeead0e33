/*
 * Talks to one remote service endpoint to fetch in-app product lists, validate and restore
 * purchases, and log app opens, gameplays and purchases, and downloads resource files into the
 * app's files folder. Each public request method starts a background thread that wraps its payload
 * in a requestData parameter and calls ServerTransaction. It then posts the response string
 * through a Handler to the matching TransactionFinishedListener callback. ServerTransaction adds
 * the device metrics passed to the constructor, POSTs a form-encoded body and stores the UID from
 * each successful reply. The constructor sets the static server address, so the most recently
 * built instance decides it for all.
 */
package com.melvarel.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerHelper {

    static String LOGTAG = "ZYGOLEX";
    private boolean _isSandbox = false;
    private int _platformOS = 0;
    public static int kProductPurchase = 1;
    public static int kProductRestore = 2;
    /**
     * Static and rewritten by every constructor call, so it is shared by all instances and also
     * used by downloadPackResources.
     */
    public static String kURLServer = "";
    public static String kDownloadProductList ="IAPList";
    public static String kDownloadProduct = "IAPDownload";
    public static String kPurchaseProduct = "IAPPurchase";
    public static String kRestoreProduct = "IAPRestore";
    public static String kAppOpen = "Opened";
    public static String kLogGamePlay = "LogGamePlay";
    public static String kLogPurchases = "LogPurchases";

    //Request JSON Parameters
    public static String kJSONParamIAPList= "IAPsList";
    public static String kJSONParamIAPsOwned= "IAPsOwned";

    Context _context;

    /**
     * Looked up by the keys locale, appversion, osversion, display, devicename and appcode when
     * building each request.
     */
    private HashMap<String, String> _metrics;

    /**
     * Each callback receives the raw response body, or an empty string when the request failed or
     * returned a status other than 200. Callbacks run on the thread that started the request.
     */
    public interface TransactionFinishedListener {
        public void onDownloadProductListFinished(String result);
        public void onLogAppOpenedFinished(String result);
        public void onRestorePurchasesFinished(String result);
        public void onLogGamePlayFinished(String result);
        public void onLogPurchasesFinished(String result);
        public void onValidatePurchaseFinished(String result);
    }

    /**
     * allowSandbox picks the development or production host and is also sent with every request as
     * isSandbox; platform is sent as deviceOS.
     */
    public ServerHelper(boolean allowSandbox, int platform, HashMap<String,String> metrics) {
        _platformOS=platform;
        _metrics = metrics;

        _isSandbox = allowSandbox;
        if (_isSandbox) kURLServer = "http://appsdev.example";
         else kURLServer = "http://apps.example";
    }

    /**
     * Expects the body to hold an object named jdata that contains an array under key, and returns
     * that array as JSON text. Empty input, a missing jdata object, a missing key or a non-array
     * value each give an empty string.
     */
    public static String ExtractJSONString(String data, String key) {
        String ret="";
        try {
            if (data.length() == 0) return "";
            JSONObject jObject=new JSONObject(data);
            jObject=jObject.getJSONObject("jdata");
            if (data==null) return "";

            JSONArray IAPArray=jObject.getJSONArray(key);
            ret =IAPArray.toString();
        } catch (JSONException  e)  {
            Log.e(LOGTAG, "JSON exception in ExtractJSONString for key: " + key + " error: "+e.getMessage());
            return "";
        }

        return ret;
    }

    /**
     * Builds a form-encoded body by joining UTF-8 encoded name=value pairs with '&'. For example,
     * the pairs (a, "x y") and (b, 1) give a=x+y&b=1, and an empty list gives an empty string.
     */
    private String getQuery(List<Pair> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Pair pair : params)
        {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.first.toString(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.second.toString(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * The ten standard fields are appended to the caller's list itself, so the list is modified in
     * place; a null list starts a fresh one.
     */
    public String ServerTransaction(Context context, String transactionType, List<Pair> params)  {

        if (params==null) {
            params = new ArrayList<Pair>();
        }
        params.add(new Pair("regionCode", _metrics.get("locale")));
        params.add(new Pair("appverNum", _metrics.get("appversion")));
        params.add(new Pair("osverNum", _metrics.get("osversion")));
        params.add(new Pair("deviceScreenSize", _metrics.get("display")));
        params.add(new Pair("deviceName", _metrics.get("devicename")));
        params.add(new Pair("deviceOS", _platformOS));
        params.add(new Pair("isSandbox", _isSandbox));
        // The device UID comes from SiriusIAPHelper and is replaced with the UID from each
        // successful reply below.
        params.add(new Pair("deviceUID", SiriusIAPHelper.GetUID(context)));
        params.add(new Pair("appCode", _metrics.get("appcode")));
        params.add(new Pair("requestType", transactionType));

        HttpURLConnection conn = null;
        OutputStream os = null;
        BufferedWriter writer = null;
        InputStream in = null;
        try {
            //Single server endpoint for all transactions
            URL url=new URL(kURLServer+"/service.php");

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Waits up to 30 seconds to connect and 60 seconds for each read; a timeout surfaces
            // as an IOException and the call returns an empty string.
            conn.setReadTimeout(60 * 1000);
            conn.setConnectTimeout(30 * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // The whole form body is written and closed before the response code is requested,
            // which is the point where the exchange completes.
            os = conn.getOutputStream();
            writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(getQuery(params));
            writer.flush();
            writer.close();
            os.close();

            conn.connect();

            String result="";
            Log.d(LOGTAG, "Server Response Code: " + conn.getResponseCode());
            // Only status 200 produces a result; 404 and every other status return an empty
            // string.
            switch (conn.getResponseCode()) {
                case 200: {
                    in = new BufferedInputStream(
                            conn.getInputStream());

                    String serverResponse=IOUtils.toString(in, "UTF-8");
                    // A 200 reply must be a JSON object with a string UID; otherwise the JSON
                    // exception is caught below and the caller gets an empty string instead of the
                    // body.
                    String UID=new JSONObject(serverResponse).getString("UID");
                    SiriusIAPHelper.StoreUID(context,UID);
                    result=serverResponse;

                    break;
                }
                case 404: {
                    break;
                }
            }
            return result;
        } catch (IOException e) {
            Log.e(LOGTAG, "IO Error in server transaction " + (e==null) + ":" + e.getLocalizedMessage()+":"+e.getMessage()+":"+e.getCause()+";"+e.getStackTrace());
        }
        catch (Exception ex)  {
            Log.e(LOGTAG, "Error in server transaction " + ex.getCause()+":"+ex.getMessage());
        } finally {
            // Runs on every path; the closes ignore null or already-closed streams, and the
            // connection is released whenever it was opened.
            IOUtils.closeQuietly(writer);
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(in);
            if (conn != null) conn.disconnect();
        }
        return "";
    }

    /**
     * otherJSON is sent unchanged as the requestData field. The Handler binds to the calling
     * thread's Looper, so the method must be called from a thread that has one, such as the main
     * thread, and the listener then runs there.
     */
    public void DownloadProductList(final Context context, int platform, final String otherJSON, final TransactionFinishedListener listener) {
        final Handler handler = new Handler();

            //Product list to retrieve is in extra JSON data, not array

        _context=context;

        new Thread(new Runnable() {
            public void run() {
                List<Pair> params = new ArrayList<Pair>();
                params.add(new Pair("requestData", otherJSON));

                String response = ServerTransaction(context, kDownloadProductList, params);
                final String result=response;
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadProductListFinished(result);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Sends only the purchase token, under receiptReceipt; any exception while sending leaves the
     * response empty before the callback.
     */
    public void DownloadProductData(final Context context, int platform, final String productCode, final String purchaseToken, final int applicationType, final HashMap<String,String> metrics, final TransactionFinishedListener listener) {
        final Handler handler = new Handler();
        _context = context;

        new Thread(new Runnable() {
            public void run() {
                String response="";
                try {
                    List<Pair> params = new ArrayList<Pair>();
                    params.add(new Pair("receiptReceipt", purchaseToken));
                    response=ServerTransaction(_context, kDownloadProduct, params);
                }
                catch (Exception ex)   {
                    Log.e(LOGTAG,"Error downloading "+ex.getMessage());
                }
                final String result=response;

                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadProductListFinished(result);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Builds the requestData object under the keys IAP, IAPsOwned and GamePlays, and puts an empty
     * object or array in place of each null argument. For example, LogGamePlay passes only
     * gamePlays, which gives an empty IAP object and an empty IAPsOwned array.
     */
    public static JSONObject RequestDataParamArray(SiriusIAP IAP, List<SiriusIAP> IAPsOwned, List<SiriusGamePlay> gamePlays) {
        JSONObject js=new JSONObject();
        try {
            js.put("IAP" ,  IAP==null ? new JSONObject() : IAP.ToJSON());
            js.put("IAPsOwned", IAPsOwned==null ? new JSONArray() : SiriusIAP.IAPsToJSON(IAPsOwned));
            js.put("GamePlays", gamePlays==null ? new JSONArray() : SiriusGamePlay.GamePlaysToJSON(gamePlays));
        }
        catch (JSONException e) {
            Log.e("", "RequestDataParamArray", e);
        }

        return js;
    }

    /**
     * Unlike the other request methods, this one builds the parameter list on the calling thread,
     * and the worker thread captures it.
     */
    public void LogAppOpened(final Context context, int platform, final String otherJSON, final TransactionFinishedListener listener) {
        final Handler handler = new Handler();
        _context=context;

        List<Pair> params = new ArrayList<Pair>();
        params.add(new Pair("requestData", otherJSON));

        //The call runs on a background thread, with or without a stored UID:
        //a network call on the main thread fails.
            new Thread(new Runnable() {
                public void run() {
                    String response="";
                    try {
                        response=ServerTransaction(context, kAppOpen, params);
                    }catch (Exception ex) {
                        Log.e(LOGTAG,"Error opening app "+ex.getMessage());
                    }
                    final String result = response;
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onLogAppOpenedFinished(result);
                            }
                        });
                    }
                }
            }).start();
    }

    /**
     * Wraps the gameplays as the GamePlays array of requestData; any exception while building or
     * sending leaves the response empty before the callback.
     */
    public void LogGamePlay(final Context context, int platform, final List<SiriusGamePlay> gamePlays, final TransactionFinishedListener listener) {
        final Handler handler = new Handler();
        _context = context;

        new Thread(new Runnable() {
            public void run() {
                String response="";
                try {
                    List<Pair> params = new ArrayList<Pair>();
                    params.add(new Pair("requestData", RequestDataParamArray(null, null, gamePlays).toString()));
                    response = ServerTransaction(context, kLogGamePlay, params);
                }catch (Exception ex) {
                    Log.e(LOGTAG,"Error logging gameplay "+ex.getMessage());
                }
                    final String result = response;
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onLogGamePlayFinished(result);
                            }
                        });
                    }
            }
        }).start();
    }

    /**
     * Sends the purchased items as the IAPsOwned array of requestData under the LogPurchases
     * request type.
     */
    public void LogPurchases(final Context context, int platform, final List<SiriusIAP> iaps,final TransactionFinishedListener listener) {
        final Handler handler = new Handler();
        _context=context;

        new Thread(new Runnable() {
            public void run() {
                String response="";
                try {
                    List<Pair> params = new ArrayList<Pair>();
                    params.add(new Pair("requestData", RequestDataParamArray(null, iaps, null).toString()));
                    response = ServerTransaction(context, kLogPurchases, params);
                }catch (Exception ex) {
                    Log.e(LOGTAG,"Error logging purchases "+ex.getMessage());
                }
                final String result = response;

                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLogPurchasesFinished(result);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Sends the single item as the IAP object of requestData under the IAPPurchase request type.
     */
    public void ValidatePurchase(final Context context, final int platform, final SiriusIAP iap, final TransactionFinishedListener listener) {
        final Handler handler = new Handler();
        _context=context;

        new Thread(new Runnable() {
            public void run() {
                String response="";
                try {
                    Log.d(LOGTAG, "Validate purchase");
                    List<Pair> params = new ArrayList<Pair>();
                    params.add(new Pair("requestData", RequestDataParamArray(iap, null, null).toString()));
                    response=ServerTransaction(_context, kPurchaseProduct, params);
                } catch (Exception ex) {
                    Log.e(LOGTAG,"Error validating "+ex.getMessage());
                }
                final String result = response;

                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onValidatePurchaseFinished(result);
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * Sends the same IAPsOwned payload as LogPurchases but under the IAPRestore request type, and
     * reports through onRestorePurchasesFinished.
     */
    public void RestorePurchases(final Context context, int platform, final List<SiriusIAP> iaps, final TransactionFinishedListener listener) {
        final Handler handler = new Handler();
        _context=context;

        new Thread(new Runnable() {
            public void run() {
                String response="";
                try {
                    Log.d(LOGTAG, "Restore product");
                    List<Pair> params = new ArrayList<Pair>();
                    params.add(new Pair("requestData", RequestDataParamArray(null, iaps, null).toString()));
                    response=ServerTransaction(_context, kRestoreProduct, params);
                }catch (Exception ex) {
                    Log.e(LOGTAG,"Error restoring "+ex.getMessage());
                }

                final String result = response;

                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRestorePurchasesFinished(result);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Each pair is (title, type). The file is fetched from the server at appcode/resources/title
     * and saved in the files folder with the title lowercased by the device locale. Only the types
     * Image and Text are handled; others are skipped. The method returns true after the loop
     * whatever the individual downloads or writes did.
     */
    public boolean downloadPackResources (Context context, List<Pair> resourceList) {

        File cacheFolder = context.getFilesDir();

        ServiceHandler sh = new ServiceHandler();
        Locale locale=context.getResources().getConfiguration().locale;

        //Attempt download of all resources listed in the resourceList
        for (Pair asset : resourceList) {
            String assetTitle = asset.first.toString();
            String assetType = asset.second.toString();
            String localPath = cacheFolder.getPath() + "/" + assetTitle.toLowerCase(locale);
            // Rejects titles that resolve outside the files folder; for example, ../shared_prefs/x
            // resolves to a sibling folder and is skipped.
            if (!isInsideFolder(cacheFolder, localPath)) {
                Log.e(LOGTAG, "Skipping resource outside files folder: " + assetTitle);
                continue;
            }
            switch(assetType) {
                case "Image":
                    // The download URL keeps the title's original case, while the saved file name
                    // is lowercased.
                    Bitmap imageFile = sh.DownloadImage(kURLServer + "/" + _metrics.get("appcode") + "/resources/" + assetTitle);
                    if (imageFile != null) {
                        LocalFileUtils.writeImageFile(context, localPath, imageFile);
                    }
                    break;
                case "Text":
                    String sText = sh.DownloadJSON(kURLServer + "/"+_metrics.get("appcode")+"/resources/" + assetTitle);
                    if (sText != null) {
                        LocalFileUtils.writeTextFile(context, localPath, sText);
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. A separator
     * is appended to the base so that a sibling whose name merely starts with the same text fails:
     * with base /d/files, the target /d/files2/a does not start with /d/files/. The folder itself
     * also fails, and any IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, String path) {
        try {
            String base = folder.getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

}
