/*
 * Detail screen for one pack, chosen by the "packCode" intent extra. onStart fills the icon,
 * screenshot image, labels, price and HTML description. Each file is loaded from the app's files
 * directory when it exists, otherwise from a bundled asset whose name is built from the pack's
 * level description. Buying calls Zygolex.makePurchase and sets _purchasing, which blocks Back and
 * stops price refreshes. A receiver registered in onResume and removed in onPause reacts to
 * pack-data and purchase broadcasts. After a confirmed purchase, finishActivity(true) returns
 * RESULT_OK with command "purchase" to the caller.
 */
package com.melvarel.zygolex;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.melvarel.zygolex.billing.Purchase;
import com.melvarel.zygolex.datamodel.Pack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class PackInfoActivity extends Activity {
	public static final String LOGTAG = "ZYGOLEX";
	private static final String ACTIVITY_RESULT_PURCHASE = "purchase";
	private Context _context;
	private Activity _activity;
	private BroadcastReceiver _receiver;
	String _productCode = "";
	/**
	 * Stays null when there are no extras or the code matches no pack. onStart reads it without a
	 * check, so the launching intent must carry a known packCode.
	 */
	private Pack _pack;
	private WebView _browser;
	/**
	 * True from a successful makePurchase call until a handled broadcast clears it. While true,
	 * Back is ignored and pack-data updates do not touch the price.
	 */
	private boolean _purchasing = false;
	private AlertFragment _alertFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.packinfo_activity);

		_context = this.getApplicationContext();
		_activity = this;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getString yields null if the extra is absent, and findPack then receives that null.
			_productCode = extras.getString("packCode");
			_pack = Zygolex.datasource.findPack(_productCode);
		}

		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Check network connectivity
		if (!Zygolex.isNetworkAvailable(this)) {
			Zygolex.showNoNetworkDialog(this);
		}
	}

	/**
	 * Reuses the launching intent as result data and adds the command extra, which
	 * PackListActivity compares against "purchase". When embedded in a parent activity, the
	 * parent's result is set instead. With false, no result is set, so the caller gets the default
	 * RESULT_CANCELED.
	 */
	private void finishActivity(boolean didMakePurchase) {
		Intent intent;
		if (didMakePurchase) {
			intent = _activity.getIntent();
			intent.putExtra("command", ACTIVITY_RESULT_PURCHASE);

			// If no parent set result to us
			if (getParent() == null) {
				this.setResult(Activity.RESULT_OK, intent);
			} else {
				this.getParent().setResult(Activity.RESULT_OK, intent);
			}
		}

		this.finish();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Register broadcast receiver for app server messages
		if (_receiver == null) {
			_receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (Zygolex.BROADCAST_PACKDATAUPDATED.equals(intent.getAction())) {
						if (_alertFragment != null)
							_alertFragment.dismiss();

						// This return skips the reset at the end, so a pack-data update that
						// arrives mid-purchase leaves _purchasing true.
						if (_purchasing == true)
							return;

						// Re-reads the pack because the data source may have replaced it with
						// updated data.
						_pack = Zygolex.datasource.findPack(_productCode);
						if (_pack == null)
							return;

						// Update price
						updatePackPrice(_pack.getPrice());
					} else if (Zygolex.BROADCAST_QUERYUSERFAILED.equals(intent.getAction())) {
						Zygolex.showAlertDialog(
								_activity,
								"Unable to Purchase",
								"You must be logged into your "
										+ Zygolex.PlatformName()
										+ " store account to make a purchase",
								null);
					} else if (Zygolex.BROADCAST_PACKPURCHASED.equals(intent.getAction())) {
						// Passes _mAlertListener, so dismissing this alert finishes the screen and
						// reports the purchase.
						Zygolex.showAlertDialog(
								_activity,
								"Pack purchased",
								"You can find your purchased pack under the Packs Purchased list",
								_mAlertListener);
					} else if (Zygolex.BROADCAST_PACKPURCHASEFAILED.equals(intent.getAction())) {
						Bundle extras = intent.getExtras();
						// getExtras can be null, and the "message" extra is read from it without a
						// check.
						String message = extras.getString("message");

						if (_alertFragment != null)
							_alertFragment.dismiss();

						Zygolex.showAlertDialog(_activity,
								"Unable to Purchase", message, null);
					} else if (Zygolex.BROADCAST_PACKDATAUPDATEFAILED.equals(intent.getAction())) {
						final Bundle extras = intent.getExtras();
						final String message = extras.getString("message");

						if (_alertFragment != null)
							_alertFragment.updateMessage(message);
					}

					// Every branch that does not return early ends here, re-enabling Back after a
					// purchase attempt.
					_purchasing = false;
				}
			};

			// Register for all the broadcast messages we're interested in
			IntentFilter filter = new IntentFilter();
			filter.addAction(Zygolex.BROADCAST_PACKDATAUPDATED);
			filter.addAction(Zygolex.BROADCAST_PACKPURCHASED);
			filter.addAction(Zygolex.BROADCAST_PACKPURCHASEFAILED);
			filter.addAction(Zygolex.BROADCAST_PACKDATAUPDATEFAILED);
			filter.addAction(Zygolex.BROADCAST_QUERYUSERFAILED);

			this.registerReceiver(_receiver, filter);
		}
	}

	/**
	 * Ignores which button was pressed; any response finishes the activity as a purchase.
	 */
	AlertFragment.AlertListener _mAlertListener = new AlertFragment.AlertListener() {

		@Override
		public void onAlertListener(int whichbutton) {
			finishActivity(true);
		}
	};

	@Override
	protected void onStart() {
		super.onStart();

		// Get Flurry information
		FlurryAgent.onStartSession(this, Zygolex.FLURRY_API_KEY);

		// Lowercasing with the device locale makes the names match the lowercase files and assets.
		Locale locale = this.getResources().getConfiguration().locale;
		final String levelName = _pack.getLevelDescription()
				.toLowerCase(locale);

		// Set pack images
		try {
			ImageView image = (ImageView) this
					.findViewById(R.id.imagePackInfoIcon);

			String fileName;
			// A density of 1.5 or more selects HD variants; for example, 2.0 uses
			// getIconHDFilename114 while 1.0 uses getIconFilename114.
			if (Zygolex.screenDensity >= 1.5)
				fileName = _pack.getIconHDFilename114().toLowerCase(locale);
			else
				fileName = _pack.getIconFilename114().toLowerCase(locale);
			File file = new File(_context.getFilesDir(), fileName);
			InputStream ims;

			// Fallback asset name built from the level description: level "Easy" at density 2.0
			// gives "iconeasy114x114hd.png".
			if (!file.exists()) {
				if (Zygolex.screenDensity >= 1.5)
					fileName = "icon" + levelName + "114x114hd.png";
				else
					fileName = "icon" + levelName + "114x114.png";
				ims = getAssets().open(fileName);
			} else
				ims = new FileInputStream(file);

			Drawable d = Drawable.createFromStream(ims, null);
			// The stream is closed right after the Drawable has been decoded from it.
			ims.close();
			image.setImageDrawable(d);

			image = (ImageView) this.findViewById(R.id.imagePackInfoScreens);
			if (Zygolex.screenDensity >= 1.5)
				fileName = _pack.getScreenImagesHDFilename()
						.toLowerCase(locale);
			else
				fileName = _pack.getScreenImagesFilename().toLowerCase(locale);
			file = new File(_context.getFilesDir(), fileName);
			// Same lookup for the screenshots image. The HD fallback is a .jpg asset; the standard
			// one is a .png.
			if (!file.exists()) {
				if (Zygolex.screenDensity >= 1.5)
					fileName = "screens" + levelName + "hd.jpg";
				else
					fileName = "screens" + levelName + ".png";
				ims = getAssets().open(fileName);
			} else
				ims = new FileInputStream(file);

			d = Drawable.createFromStream(ims, null);
			ims.close();
			image.setImageDrawable(d);
		} catch (IOException ex) {
			Log.e(LOGTAG,
					"Failed to open asset file: "
							+ _pack.getIconFilename57().toLowerCase(locale), ex);
		}

		// Set labels
		TextView label = (TextView) this.findViewById(R.id.textPackInfoTitle);
		label.setText(_pack.getName());
		label = (TextView) this.findViewById(R.id.textPackInfoPuzzleCount);
		label.setText(getResources().getString(
				R.string.label_packinfo_puzzlecount)
				+ " " + _pack.getPuzzleCount());
		label = (TextView) this.findViewById(R.id.textPackInfoLevel);
		label.setText(getResources().getString(R.string.label_packinfo_level)
				+ " " + _pack.getLevelDescription());

		// Set price
		updatePackPrice(_pack.getPrice());

		// Set pack details
		final String fileURL = _pack.getDetailsFilename().toLowerCase(locale);
		// onStart already runs on the UI thread, so this Runnable executes at once rather than
		// being queued.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_browser = (WebView) findViewById(R.id.webViewDetails);
				_browser.setWebViewClient(new WebBrowser());
				_browser.getSettings().setLoadsImagesAutomatically(true);
				_browser.getSettings().setJavaScriptEnabled(false);
				_browser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

				try {
					String fn = fileURL;
					File file = new File(_context.getFilesDir(), fn);
					InputStream in;

					if (!file.exists()) {
						fn = "details" + levelName + ".html";
						in = getAssets().open(fn);
					} else
						in = new FileInputStream(file);

					// The buffer is sized from available() and filled by a single read call before
					// being decoded into the HTML string.
					int size = in.available();
					byte[] buffer = new byte[size];
					in.read(buffer);
					in.close();

					String html = new String(buffer);
					// Using the asset folder as the base URL lets relative image links in the HTML
					// resolve to bundled assets.
					_browser.loadDataWithBaseURL("file:///android_asset/",
							html, "text/html", "utf-8", null);
				} catch (IOException ex) {
					Log.e(LOGTAG, ex.getMessage());
				}
			}
		});
	}

	/**
	 * Finishes without setting a result, so the list does not refresh.
	 */
	public void closeClickHandler(View target) {
		finishActivity(false);
	}

	public void buyClickHandler(View target) {
		if (!Zygolex.isNetworkAvailable(this)) {
			Zygolex.showNoNetworkDialog(this);
		} else {
			// A false return is reported to the user as not being signed in to the store.
			if (Zygolex.makePurchase(_activity, _productCode))
				_purchasing = true;
			else {
				Zygolex.showAlertDialog(
						this,
						"Not signed in",
						"Please sign in to "
								+ Zygolex.PlatformName()
								+ " before making your purchase", null);
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// The result reaches the superclass only when Zygolex.googleHandled returns true.
		if (Zygolex.googleHandled(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;

		switch (item.getItemId()) {
		case android.R.id.home:
			// This is called when the Home (Up) button is pressed
			// in the Action Bar.
			this.finish();
			ret = true;
			break;
		default:
			// Else pass item through to super class
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/** Accepts the developer payload of any purchase. */
	boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}

	/**
	 * Called both from onStart and when a pack-data broadcast brings a new price.
	 */
	private void updatePackPrice(String price) {
		TextView label = (TextView) this.findViewById(R.id.textPackInfoPrice);
		label.setText(price);
	}

	/**
	 * Keeps link navigation inside the details view: each clicked URL is loaded into the same
	 * WebView, and returning true tells the WebView the load was handled here.
	 */
	private class WebBrowser extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	@Override
	public void onBackPressed() {
		// Back does nothing while a purchase is in progress, so the result broadcast still finds
		// this screen.
		if (!_purchasing)
			super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregister broadcast receiver
		if (_receiver != null) {
			// Nulling after unregistering lets the next onResume build and register a new
			// receiver.
			this.unregisterReceiver(_receiver);
			_receiver = null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
