/*
 * Sets up the app's shared services once at launch (local database, analytics, server helper,
 * sound pool and the Google Play store helper) and keeps them in static fields, so the rest of the
 * app works through static methods. At app open, RegisterOpen logs the open; its reply goes to
 * onLogAppOpenedFinished, which calls CheckAppServer, which may download the product list. The
 * ProcessProductList task handles that list and then calls queryStore. Store listeners save each
 * store result in the database and pass owned purchases to the server. The server listener parses
 * the JSON reply, records owned IAPs, stores packs and sends status broadcasts. Every static
 * helper assumes onCreate has already filled _appContext, datasource, _serverHelper and
 * _googlePlayHelper.
 */
package com.melvarel.zygolex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.melvarel.lib.AmazonHelper;
import com.melvarel.lib.GooglePlayHelper;
import com.melvarel.lib.ServerHelper;
import com.melvarel.lib.SiriusGamePlay;
import com.melvarel.lib.SiriusIAP;
import com.melvarel.lib.SiriusIAPHelper;
import com.melvarel.zygolex.datamodel.DataModelHelper;
import com.melvarel.zygolex.datamodel.Pack;
import com.melvarel.zygolex.datamodel.Puzzle;
import com.melvarel.zygolex.db.ZygolexDataSource;
import com.melvarel.zygolex.sound.SoundPools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Application subclass whose onCreate fills the static services used by the rest of the app; its
 * static methods and listeners pass store and server results between the database, the server and
 * broadcast receivers.
 */
public class Zygolex extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		
		// The datasource is opened first because the game-play, pack and listener code below reads
		// it with no null check.
		datasource = new ZygolexDataSource(this);
		datasource.open();
		
		// Initialize Flurry
		FlurryAgent.init(this, FLURRY_API_KEY);
		
		// Initialize Facebook
		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);
		
		// Initialize Google analytics
		// Setup for Adwords
		AdWordsConversionReporter.reportWithConversionId(getApplicationContext(),
														 "YOUR_ADWORDS_CONVERSION_ID", 
														 "YOUR_ADWORDS_CONVERSION_LABEL", 
														 "0.00", 
														 false);
		
		// Dispatch every 30 mins
		analytics = GoogleAnalytics.getInstance(this);
		analytics.setLocalDispatchPeriod(1800);
		tracker = analytics.newTracker("YOUR_GA_TRACKING_ID");
		tracker.enableExceptionReporting(true);			
		tracker.enableAutoActivityTracking(true);
		
		
		// Initialize Server Helper
		screenDensity = getResources().getDisplayMetrics().density;
		// _appContext must be set before the ServerHelper and store helper are built, because
		// appMetrics, playSound, broadcastStatus and every listener use this static context.
		_appContext = getApplicationContext();
		boolean debug = false;
		// The metrics map is built once here, so values such as display size or locale are taken
		// at launch and not updated later.
		_serverHelper = new ServerHelper(debug, Zygolex.PLATFORM, Zygolex.appMetrics(_appContext));
		
		// Initialize Sound effects
		_soundPool = new SoundPools();
		// The sound is registered under the key "screenchange", which playSound later passes back
		// to the pool.
		_soundPool.loadSound(_appContext, "screenchange", "screenchange.mp3");
		
		// Comes last because the store helper needs _appContext and the static Google Play
		// listener, which exists once the class is loaded.
		createStoreHelper();
	}
	
	/**
	 * Maps PLATFORM to the store name used in user-facing messages: with PLATFORM equal to
	 * kPlatformGoogle (2) it returns "Play". A value matching neither case returns the empty
	 * string.
	 */
	public static String PlatformName(){
		String platform = "";
		switch(Zygolex.PLATFORM){
			case kPlatformGoogle: platform = "Play";
			break; 
			case kPlatformAmazon: platform = "Amazon";
			break;
		}
		
		return platform;
	}
	
	public void onDestroy(){
		// Null check, so the call does nothing if the store helper was never created.
		if (_googlePlayHelper != null)
			_googlePlayHelper.clearListeners();
	}

	//--- Config values ----------------------------------
	public static final String LOGTAG = "ZYGOLEX";
	/**
	 * BUILD_TYPE is passed to GooglePlayHelper, and PLATFORM chooses the name returned by
	 * PlatformName.
	 */
	public static final int BUILD_TYPE = Zygolex.kBuildTypeRelease;
	public static final int PLATFORM = Zygolex.kPlatformGoogle;

	//--- Build types & platform -------------------------
	public static final int kBuildTypeInternalTesting = 1;
	public static final int kBuildTypeExternalTesting = 2;
	public static final int kBuildTypeRelease = 3;

	/**
	 * Platform codes start at 2, so they do not overlap the build-type value 1 but do share values
	 * 2 and 3 with the build types.
	 */
	public static final int kPlatformGoogle = 2;
	public static final int kPlatformAmazon = 3;
	
	//--- Shared data keys -------------------------------
	public static final String kSharedPrefLastRun = "lastRun";
	public static final String kSharedPrefShowTutorial = "showTutorial";
	/**
	 * Holds the last product-list fetch time as epoch milliseconds, stored in the
	 * kSharedPrefsCocos2dx file and not in the default preferences.
	 */
	public static final String kSharedPrefProductListFetchDate = "lastProductsFetchDate";



	//--- Bradcast intent filters ------------------------
	public static String BROADCAST_PACKDATAUPDATED  = "com.melvarel.zygolex.PackDataUpdateBroadcast";
	public static String BROADCAST_PACKDATAUPDATEFAILED = "com.melvarel.zygolex.PackDataUpdateFailedBroadcast";
	public static String BROADCAST_PACKPURCHASED  = "com.melvarel.zygolex.PackPurchasedBroadcast";
	public static String BROADCAST_PACKPURCHASEFAILED  = "com.melvarel.zygolex.PackPurchaseFailedBroadcast";
	public static String BROADCAST_PACKSRESTORED = "com.melvarel.zygolex.PacksRestoredBroadcast";
	public static String BROADCAST_PACKRESTOREUPDATED = "com.melvarel.zygolex.PackRestoreUpdateBroadcast";
	public static String BROADCAST_PACKSRESTOREFAILED  = "com.melvarel.zygolex.PacksRestoreFailedBroadcast";
	public static String BROADCAST_IAPQUERYDONE  = "com.melvarel.zygolex.IAPsOwnedQueryDoneBroadcast";
	public static String BROADCAST_QUERYUSERFAILED = "com.melvarel.zygolex.QueryUserFailedBroadcast";

	public static String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

	//--- Product list fetch timeout --------------------------------------
	public static int kProductListFetchIntervalHours = 1;

	//--- Platform specific publics --------------------------
	public static GoogleAnalytics analytics;
	public static Tracker tracker;
	
	public static float screenDensity;
	
	/**
	 * Preferences file shared by the volume reader and the product-list fetch timestamp.
	 */
	public static String kSharedPrefsCocos2dx = "Cocos2dxPrefsFile";
	public static final String kSharedPrefSoundLevel = "soundLevel";
	public static final String kSharedPrefMusicLevel = "musicLevel";
	private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
	
	public static final int kSoundScreenChange = R.raw.screenchange;

	private static String uniqueID = null;

	/**
	 * Reads a 0–100 sound level (default 100) and scales it to 0.0–1.0. The "soundMuted" flag
	 * overrides the level with 0. The cast comes before the division, so 75 gives 0.75 and not the
	 * integer result 0.
	 */
	public static float SoundEffectsVolumeLevel(Context context){
		SharedPreferences prefs = context.getSharedPreferences(Zygolex.kSharedPrefsCocos2dx, Context.MODE_PRIVATE);
		int soundLevel = prefs.getInt(Zygolex.kSharedPrefSoundLevel, 100);
		boolean soundMuted = prefs.getBoolean("soundMuted", false);
		
		soundLevel = (soundMuted)? 0 : soundLevel;
		float actualVolume = (float)soundLevel / 100;
		
		return actualVolume;
	}

	//--- Public utility methods ----------------------------------------

	public synchronized static String uniqueID(Context context) {
		// The method is synchronized and the value is cached, so concurrent first calls cannot
		// create two UUIDs. Once a UUID is committed it is reused from preferences on later
		// launches.
		if (uniqueID == null) {
			SharedPreferences sharedPrefs = context.getSharedPreferences(
					PREF_UNIQUE_ID, Context.MODE_PRIVATE);
			uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
			if (uniqueID == null) {
				uniqueID = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString(PREF_UNIQUE_ID, uniqueID);
				// commit writes synchronously, so the ID is on disk before it is returned.
				editor.commit();
			}
		}
		return uniqueID;
	}

	public Point getScreenSize(){
		Point size = new Point();

		return size;
	}

	
	public static void loadSounds(Context context){
		
		
	}
	
	public static void playSound(Context context, int sound){
		_soundPool.playSound(_appContext, "screenchange", "screenchange.mp3");

	}

	/**
	 * Gathers device and app details for the ServerHelper. If a call throws, the outer catch keeps
	 * the entries already added. For example, if the version lookup fails, "locale", "osversion"
	 * and "devicename" are left out. A missing package name skips only "appcode".
	 */
	public static HashMap<String, String> appMetrics(Context context) {
		
		HashMap<String, String> metrics = new HashMap<String, String>();
		try {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			metrics.put("uid", SiriusIAPHelper.GetUID(context));
			try {
				PackageManager manager = context.getPackageManager();
				metrics.put("appcode", manager.getPackageInfo(context.getPackageName(), 0).packageName);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(LOGTAG, "Couldn't get app name: = " + e.getMessage());
			}
			
			Display display = wm.getDefaultDisplay();
			DisplayMetrics metricsObj = new DisplayMetrics();
			display.getMetrics(metricsObj);
			// Gives a string such as "1080x1920" (width first) for the display's current
			// orientation.
			String resolution = metricsObj.widthPixels + "x" + metricsObj.heightPixels;
			metrics.put("display", resolution);
			
			metrics.put("appversion", Integer.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode).toString());
			metrics.put("locale", context.getResources().getConfiguration().locale.getCountry());
			metrics.put("osversion", Integer.valueOf(Build.VERSION.SDK_INT).toString());
			metrics.put("devicename", Build.MODEL);
		} catch (Exception e) {}
		
		return metrics;
	}
	
	/**
	 * Returns true once the fetch interval has passed since the last recorded download. With no
	 * stored time it compares against 0 + 3,600,000 ms, so the first call returns true. A fetch at
	 * time T checked at T+30 min gives a limit of T+60 min, so the method returns false.
	 */
	public static boolean shouldDownloadProductList(Context context){
		
		SharedPreferences prefs = context.getSharedPreferences(Zygolex.kSharedPrefsCocos2dx, Context.MODE_PRIVATE);
		
		Time lastFetchTime = new Time();
		Time now = new Time();
		now.setToNow();
		
		lastFetchTime.set(prefs.getLong(kSharedPrefProductListFetchDate, 0) 
							+ (kProductListFetchIntervalHours * 60 * 60 * 1000));
		
		boolean passedInterval = now.after(lastFetchTime);
		
		return passedInterval;
		
	}
	
	/**
	 * ProcessProductList calls this only after it has processed the list, so a failed run leaves
	 * the old time in place and the next check tries again.
	 */
	public static void updateLastProductListDownloadTime(Context context){
		Time now = new Time();
		now.setToNow();
		
		SharedPreferences prefs = context.getSharedPreferences(Zygolex.kSharedPrefsCocos2dx, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(kSharedPrefProductListFetchDate, now.toMillis(true)).commit();
	}

	public static boolean isNetworkAvailable(Context context){
		ConnectivityManager connectivityManager = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, so that case counts as
		// offline.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * A null listener means the alert has no callback.
	 */
	public static void showNoNetworkDialog(Activity parent){
		showAlertDialog(parent,
						parent.getString(R.string.dialog_network_title),
						parent.getString(R.string.dialog_network_message),
						null);
	}
	
	/**
	 * Shows the alert under the fragment tag "alert" and returns it, so callers can keep or
	 * dismiss it.
	 */
	public static AlertFragment showAlertDialog(Activity parent,
						   				 String title,
						   				 String message,
						   				 AlertFragment.AlertListener listener){
		AlertFragment alert = AlertFragment.newInstance(title, message, listener);
		alert.show(parent.getFragmentManager(), "alert");
		
		return alert;
	}

	
	//--- Database singleton ----------------------------------------
	public static ZygolexDataSource datasource;
	
	//--- Data model ------------------------------------------------
	private static Pack _pack;
	private static Context _appContext;
	private static SoundPools _soundPool;
	

	//--- Store singleton --------------------------------------------------------------------------
	private static GooglePlayHelper _googlePlayHelper;
	private static AmazonHelper _amazonHelper;
	private static ServerHelper _serverHelper;

	/**
	 * Only the Google Play helper is built here, with _mGooglePlayListener as its listener. The
	 * listener is a static field initialized when the class loads, so it is already set by the
	 * time onCreate reaches this call.
	 */
	private static void createStoreHelper(){
		
		_googlePlayHelper = new GooglePlayHelper(_appContext, _mGooglePlayListener, BUILD_TYPE);
		
	}
	
	public static boolean isStoreAvailable(){
		// Requires onCreate to have run; the helper is used with no null check.
		return _googlePlayHelper.isStoreAvailable();
	}

	
	//--- App Server -------------------------------------------------------------------------------
	
	//--- Products available in store -------------------------------------------
	private static boolean _productAvailable = false;

	public static void RegisterOpen(){
		// Runs only when online. The request sends the pending game-play log as JSON, and the
		// reply arrives in onLogAppOpenedFinished, which then runs CheckAppServer.
		if (isNetworkAvailable(_appContext)) {
			List<SiriusGamePlay> gamePlaysToLog = GetGamePlaysToLog(_appContext);
			String JSON = ServerHelper.RequestDataParamArray(null, null, gamePlaysToLog).toString();
			_serverHelper.LogAppOpened(_appContext, kPlatformAmazon, JSON, _serverHelperListener);
		}
		
	}
	
	/**
	 * Returns true only when a download request was sent. The force flag skips the interval check
	 * but not the network check, so an offline device with force set returns false.
	 */
	public static boolean CheckAppServer(boolean forceProductListDownload){

		boolean shouldDownload = false;
		if (isNetworkAvailable(_appContext) && (shouldDownloadProductList(_appContext) || forceProductListDownload)) {
			List<SiriusGamePlay> gamePlaysToLog = GetGamePlaysToLog(_appContext);
			String JSON = ServerHelper.RequestDataParamArray(null, null, gamePlaysToLog).toString();
			_serverHelper.DownloadProductList(_appContext, kPlatformGoogle, JSON, _serverHelperListener);
			
			shouldDownload = true;
		}
		
		return shouldDownload;
	}

	//--- Store methods ----------------------------------------------------------
	public static void queryStore(){
		// Sends every local pack as an IAP to the store. The result comes back in
		// onQueryStoreFinished or onQueryStoreFailed.
		List<Pack> packs = datasource.findAllPacks();
		_googlePlayHelper.QueryStore(DataModelHelper.PacksToIAPs(packs));
	}
	
	public static boolean makePurchase(Activity parent, String code){
		// The result arrives through the listener's purchase callbacks; the activity must pass its
		// activity results to googleHandled so the helper can finish the flow.
		return _googlePlayHelper.makePurchase(parent, code);
	}
	
	public static boolean restorePurchases(){
		// Asks the store about every known pack. The result is handled by
		// onRestorePurchasesFinished or onRestorePurchasesFailed.
		List<Pack> packs = datasource.findAllPacks();
		List<SiriusIAP> iaps = DataModelHelper.PacksToIAPs(packs);
		return _googlePlayHelper.RestorePurchases(iaps);
	}
	
	public static void setCancelRestore(boolean cancelRestore){
		
		// Can be called before the helper exists; it then does nothing.
		if (_googlePlayHelper != null)
			_googlePlayHelper.setCancelRestore(cancelRestore);
		
	}
	
	public static void LogPuzzleGamePlay(String puzzleNumber){
		SiriusIAPHelper.LogGamePlay(_appContext, puzzleNumber);
	}
	
	/**
	 * Builds the list of game plays to report to the server. A null set (nothing saved yet) is
	 * seeded and saved first. An empty but non-null set is passed on as it is.
	 */
	public static List<SiriusGamePlay> GetGamePlaysToLog(Context context){
		
		Set<String> gamePlays = SiriusIAPHelper.GetGamePlays(context);
		
		// If no game plays have been recorded yet, seed them with all puzzle numbers.
		if (gamePlays == null) {
			gamePlays = new HashSet<String>();
			List<Puzzle> puzzles = datasource.findAllPuzzles();
			for (Puzzle puzzle : puzzles) {
				gamePlays.add(puzzle.getNumber());
			}
			SiriusIAPHelper.SaveGamePlays(context, gamePlays);
		}
		
		// The datasource turns the puzzle numbers into game-play records for the JSON request.
		List<SiriusGamePlay> gamePlaysToLog = datasource.GetPuzzleGamePlays(gamePlays);
		
		return gamePlaysToLog;
	}
	
	//--- IAP listeners --------------------------------------------------------------
	private static GooglePlayHelper.GooglePlayListener _mGooglePlayListener = new GooglePlayHelper.GooglePlayListener() {
		
		@Override
		public void onSetupFinished(String result) {

		}
		
		@Override
		public void onSetupFailed(String result) {

		}
		
		
		// The order matters here. The store result is saved first, so receivers of the update
		// broadcast read fresh data. Then IAPs already logged or not owned are removed, and only
		// the rest go to the server. The reply is handled by onLogPurchasesFinished.
		@Override
		public void onQueryStoreFinished(List<SiriusIAP> iaps) {

			//Storing retrieved packs
			iaps = datasource.processIAPPostQueryStore(_appContext, iaps);

			broadcastStatus(BROADCAST_PACKDATAUPDATED, "");

			iaps = SiriusIAPHelper.RemoveIAPsAlreadyLogged(_appContext, iaps);
			iaps = SiriusIAPHelper.RemoveIAPsNotOwned(_appContext, iaps);
			
			
			_serverHelper.LogPurchases(_appContext, kPlatformGoogle, iaps, _serverHelperListener);
		}

		
		@Override
		public void onQueryStoreFailed(String error) {
			broadcastStatus(BROADCAST_PACKDATAUPDATEFAILED, error);
		}
		
		
		// The extra true argument selects the restore handling in the datasource. No
		// already-logged filter is applied, so every owned IAP is sent. The server reply goes to
		// onRestorePurchasesFinished.
		@Override
		public void onRestorePurchasesFinished(List<SiriusIAP> iaps) {
			//Storing retrieved packs
			iaps = datasource.processIAPPostQueryStore(_appContext, iaps, true);
			
			iaps = SiriusIAPHelper.RemoveIAPsNotOwned(_appContext, iaps);

			_serverHelper.RestorePurchases(_appContext, kPlatformGoogle, iaps, _serverHelperListener);

		}


		
		@Override
		public void onRestorePurchasesFailed(String error) {
			broadcastStatus(BROADCAST_PACKSRESTOREFAILED, error);
		}
		
		
		// The IAP is not recorded as owned here; that happens only after server validation in
		// onValidatePurchaseFinished.
		@Override
		public void onMakePurchaseFinished(SiriusIAP iap) {

			_serverHelper.ValidatePurchase(_appContext, kPlatformGoogle, iap, _serverHelperListener);
		}

		
		@Override
		public void onMakePurchaseFailed(String error) {
			broadcastStatus(BROADCAST_PACKPURCHASEFAILED, error);
		}
	};
	
	private static AmazonHelper.AmazonListener _mAmazonListener = new AmazonHelper.AmazonListener() {
		
		private List<SiriusIAP> iaps = new ArrayList<SiriusIAP>();
		
		@Override
		public void onQueryUserFinished(String userId, String marketplace, String productCode) {
			// After the user query succeeds, the helper's Transaction value chooses the next step.
			// productCode is used only for a purchase.
			switch (_amazonHelper.Transaction) {
				case QUERY_STORE:
					//Get all packs from datasource
					List<Pack> packs = datasource.findAllPacks();
					List<SiriusIAP> productsToPurchase = DataModelHelper.PacksToIAPs(packs);
					
					_amazonHelper.QueryStore(productsToPurchase);
					
					break;
				case MAKE_PURCHASE: _amazonHelper.MakePurchase(productCode);
					break;
				case RESTORE_IAPS: //Get all packs from datasource
					packs = datasource.findAllPacks();
					//Convert all Packs to IAPs
					List<SiriusIAP> productsOwned = DataModelHelper.PacksToIAPs(packs);
					
					_amazonHelper.RestorePurchases(productsOwned);
				
					break;
				default:
					break;
			}
		}

		@Override
		public void onQueryUserFailed(String error) {
			// The raw error is the default. For known transactions it is replaced by a login
			// message; with the Google platform the restore message reads "You must be logged into
			// your Play store account to restore your purchases".
			String message = error;
			
			switch (_amazonHelper.Transaction) {
				case QUERY_STORE: message = "You must be logged into your " + Zygolex.PlatformName() + " store account to retrieve new packs";
					break;
				case MAKE_PURCHASE: message = "You must be logged into your " + Zygolex.PlatformName() + " to make a purchase";
					break;
				case RESTORE_IAPS:	message = "You must be logged into your " + Zygolex.PlatformName() + " store account to restore your purchases";
					break;
				default:
					break;
			}
			broadcastStatus(BROADCAST_QUERYUSERFAILED, message);
		}
		
		@Override
		public void onQueryStoreFinished(List<SiriusIAP> iaps) {
			// The store result is not saved here. It goes to an owned-purchases query, and saving
			// happens in onQueryPurchasesFinished.
			_amazonHelper.QueryPurchasesOwned(iaps);
		}

		@Override
		public void onQueryStoreFailed(String error) {
			broadcastStatus(BROADCAST_PACKDATAUPDATEFAILED, error);
		}

		@Override
		public void onQueryPurchasesFinished(List<SiriusIAP> iaps) {
			//Storing retrieved packs
			iaps = datasource.processIAPPostQueryStore(_appContext, iaps);

			broadcastStatus(BROADCAST_PACKDATAUPDATED, "");

			iaps = SiriusIAPHelper.RemoveIAPsAlreadyLogged(_appContext, iaps);
			iaps = SiriusIAPHelper.RemoveIAPsNotOwned(_appContext, iaps);

			_serverHelper.LogPurchases(_appContext, kPlatformGoogle, iaps, _serverHelperListener);

		}

		@Override
		public void onQueryPurchasesContinuing(List<SiriusIAP> iaps) {
			// Sends the query again with the list it was handed, until the helper reports finished
			// or failed.
			_amazonHelper.QueryPurchasesOwned(iaps);
		}

		
		@Override
		public void onQueryPurchasesFailed(String error) {
			broadcastStatus(BROADCAST_PACKDATAUPDATEFAILED, error);

		}

		@Override
		public void onRestorePurchasesFinished(List<SiriusIAP> iaps) {
			//Storing retrieved packs
			iaps = datasource.processIAPPostQueryStore(_appContext, iaps, true);
			iaps = SiriusIAPHelper.RemoveIAPsNotOwned(_appContext, iaps);
			_serverHelper.RestorePurchases(_appContext, kPlatformGoogle, iaps, _serverHelperListener);

		}

		
		@Override
		public void onRestorePurchasesContinuing(List<SiriusIAP> iaps) {
			// Same continuation pattern as onQueryPurchasesContinuing, for restores.
			_amazonHelper.RestorePurchases(iaps);
		}
		
		@Override
		public void onRestorePurchasesFailed(String error) {
			broadcastStatus(BROADCAST_PACKSRESTOREFAILED, error);
		}
		
		
		@Override
		public void onMakePurchaseFinished(SiriusIAP iap) {
			//Complete purchase
			Pack pack = datasource.findPack(iap.getCode());
			SiriusIAP fromPack = pack.ToIAP();
			
			// The IAP takes its status and availability from the local pack, so CompletePurchase
			// sees local state and not the store's.
			iap.setStatus(fromPack.getStatus());
			iap.setAvailable(fromPack.isAvailable());
			
			_amazonHelper.CompletePurchase(iap);
		}

		@Override
		public void onCompletePurchaseFinished(SiriusIAP iap) {
			// Only IAPs that are both owned and available go to server validation. Others are only
			// written back to the database, and no broadcast is sent.
			if (iap.isOwned() && iap.isAvailable()) {
				_serverHelper.ValidatePurchase(_appContext, kPlatformGoogle, iap, _serverHelperListener);
			} else {
				List<SiriusIAP> iaps = new ArrayList<SiriusIAP>();
				iaps.add(iap);
				iaps = datasource.processIAPPostQueryStore(_appContext, iaps);
			}
		}
		
		@Override
		public void onCompletePurchaseFailed(String error) {
			broadcastStatus(BROADCAST_PACKPURCHASEFAILED, error);
		}
		
		
		@Override
		public void onMakePurchaseFailed(String error) {
			broadcastStatus(BROADCAST_PACKPURCHASEFAILED, error);
		}
	};
	
	
	
	
	
	/**
	 * Handles ServerHelper replies. Each method pulls named JSON arrays out of the reply string,
	 * records them, and for purchase results stores packs and sends a broadcast.
	 */
	private static ServerHelper.TransactionFinishedListener _serverHelperListener = new ServerHelper.TransactionFinishedListener() {
		
		// After saving what the server reports as owned and already logged, CheckAppServer(false)
		// fetches the product list only if the interval has passed.
		@Override
		public void onLogAppOpenedFinished(String result) {
			
			// Register IAPs 
			String jsonIAPs = ServerHelper.ExtractJSONString(result, "IAPsOwned");
			List<SiriusIAP> iaps = SiriusIAP.FromJSON(jsonIAPs);
			SiriusIAPHelper.RecordIAPsOwned(_appContext, iaps);
			
			// Register gameplays.
			String jsonGamePlays = ServerHelper.ExtractJSONString(result, "GamePlaysLog");
			List<SiriusGamePlay> gamePlays = SiriusGamePlay.FromJSON(jsonGamePlays);
			SiriusIAPHelper.RecordGamePlaysLogged(_appContext, gamePlays);
			
			CheckAppServer(false);
		}

		
		@Override
		public void onLogGamePlayFinished(String result) {
			
			// Register gameplays.
			String jsonGamePlays = ServerHelper.ExtractJSONString(result, "GamePlaysLog");
			List<SiriusGamePlay> gamePlays = SiriusGamePlay.FromJSON(jsonGamePlays);
			SiriusIAPHelper.RecordGamePlaysLogged(_appContext, gamePlays);
			
		}
		
		@Override
		public void onDownloadProductListFinished(String result) {
		
			// The reply is parsed and pack resources are downloaded in doInBackground, on a
			// background thread rather than the calling one.
			new ProcessProductList().execute(result);
		}

		
		// The reply holds two arrays. IAPsOwned updates the owned record, and IAPsPayload holds
		// the pack contents to store. A broadcast is sent only if the payload is not empty.
		@Override
		public void onLogPurchasesFinished(String result) {
			// Register success and fetch IAPsOwned list.
			List<SiriusIAP> iaps = SiriusIAP.IAPsFromJSON(ServerHelper.ExtractJSONString(result, "IAPsOwned"));
			SiriusIAPHelper.RecordIAPsOwned(_appContext, iaps);
			
			iaps = SiriusIAP.IAPsFromJSON(ServerHelper.ExtractJSONString(result, "IAPsPayload"));
			StorePacks(iaps);
			
			if (iaps.size() > 0 )
				broadcastStatus(BROADCAST_PACKDATAUPDATED, "");
			
		}
		
		// The purchase broadcast is sent after the packs are saved, so receivers can read the new
		// pack from the database.
		@Override
		public void onValidatePurchaseFinished(String result) {
			
			// Register the validated IAPs as owned.
			List<SiriusIAP> iaps = SiriusIAP.IAPsFromJSON(ServerHelper.ExtractJSONString(result, "IAPsPayload"));
			SiriusIAPHelper.RecordIAPsOwned(_appContext, iaps);
			
			StorePacks(iaps);
			
			broadcastStatus(BROADCAST_PACKPURCHASED, "");
		}

		
		// Same order as validation: record owned IAPs, store the packs, then send the broadcast.
		@Override
		public void onRestorePurchasesFinished(String result) {
			
			List<SiriusIAP> iaps = SiriusIAP.IAPsFromJSON(ServerHelper.ExtractJSONString(result, "IAPsPayload"));
			SiriusIAPHelper.RecordIAPsOwned(_appContext, iaps);
			
			StorePacks(iaps);
			
			broadcastStatus(BROADCAST_PACKSRESTORED, "");
		}
		
	};
	
	
	//--- Helpers --------------------------------------------------------------------------------
	private static List<Pack> StorePacks(List<SiriusIAP> iaps){
		//Storing retrieved packs	
		Log.d(LOGTAG, "IAPs to own = " + iaps.size());
		// Turns IAPs into packs and saves each pack's puzzles before the pack itself. The returned
		// list holds the packs with their status changed.
		List<Pack> packs = DataModelHelper.IAPsToPacks(iaps);
		
		for (Pack pack : packs) {
			Log.d(LOGTAG, "got = " + pack.getCode());
			datasource.storePuzzles(pack.getPuzzles());
			
			// Every stored pack is purchase complete, whatever status came in with the IAP.
			pack.setStatus(Pack.kPackStatusPurchaseComplete);
			datasource.storePack(pack);
		}
		
		return packs;
	}
	
	/**
	 * Package-private hook that an activity calls from onActivityResult. A true result means the
	 * store helper used the result.
	 */
	static boolean googleHandled(int requestCode, int resultCode, Intent data){
		
		return _googlePlayHelper.handleActivityResult(requestCode, resultCode, data);
		
	}
	
	/**
	 * Sends a broadcast with the given action through the application context. The message goes in
	 * the "message" extra; success calls pass an empty string.
	 */
	private static void broadcastStatus(String intent, String message){
		Intent statusIntent = new Intent();
		statusIntent.setAction(intent);
		statusIntent.putExtra("message", message);
		_appContext.sendBroadcast(statusIntent);
	}


	//----------------------------------------------------------------------------------
	private static class ProcessProductList extends AsyncTask<String, Void, Void>{
		
		public ProcessProductList(){
			
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}
		
		/**
		 * params[0] is the full server reply. Steps run in order: record the logged game plays,
		 * turn IAPsList into packs through the datasource, download each pack's missing resources,
		 * then stamp the fetch time. An exception before the stamp leaves the interval open, so
		 * the next check retries.
		 */
		@Override
		protected Void doInBackground(String... params) {
			String jsonGamePlays = ServerHelper.ExtractJSONString(params[0], "GamePlaysLog");
			List<SiriusGamePlay> gamePlays = SiriusGamePlay.FromJSON(jsonGamePlays);
			SiriusIAPHelper.RecordGamePlaysLogged(_appContext, gamePlays);
			
			List<SiriusIAP> iaps = SiriusIAP.IAPsFromJSON(ServerHelper.ExtractJSONString(params[0], "IAPsList"));
			
			List<Pack> packs  = datasource.processIAPPostAppServer(_appContext, iaps);
			
			for (Pack pack : packs) {
				// Resources are worked out against the app's private files directory, where the
				// downloads are saved.
				List<Pair> resources = pack.getResourcesNeeded(_appContext, _appContext.getFilesDir().getPath());

				_serverHelper.downloadPackResources(_appContext, resources);
			}
			
			updateLastProductListDownloadTime(_appContext);
			
			return null;
		}
		
		
		/**
		 * Runs on the main thread after the background work. Querying the store here updates
		 * ownership and store data for the packs just added, and is skipped when offline.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Query store for latest IAPs not Purchased.
			if (isNetworkAvailable(_appContext))
				queryStore();
			
		}
	}

}
