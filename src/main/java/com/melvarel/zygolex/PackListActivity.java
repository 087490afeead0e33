/*
 * Pack list screen whose rows come from the fragment with id packlist_fragment. buyClickHandler
 * reads a pack code from the tapped view's tag, which PackListAdapter sets, and opens
 * PackInfoActivity for a result. A RESULT_OK result with command "purchase" detaches and
 * reattaches the fragment so its views are rebuilt. checkPacksClickHandler shows a progress alert,
 * imports the starter pack data and contacts the app server; the receiver registered in onResume
 * dismisses that alert when pack data arrives. restoreClickHandler finishes with command "restore"
 * for the caller.
 */
package com.melvarel.zygolex;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.melvarel.zygolex.datamodel.Pack;

import java.util.List;

public class PackListActivity extends ListActivity {
	public final static String LOGTAG = "ZYGOLEX";
	private ListView _listView;
	private List<Pack> _packs;
	private BroadcastReceiver _receiver;
	private static final String ACTIVITY_RESULT_RESTORE = "restore";
	private static final String ACTIVITY_RESULT_PURCHASE = "purchase";
	/**
	 * Request code for PackInfoActivity, matched in onActivityResult.
	 */
	private static final int ACTIVITY_PACKINFO = 2;
	private AlertFragment _alertFragment;

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// getString with a "" default means a result without a command extra compares unequal and
		// changes nothing.
		if (requestCode == ACTIVITY_PACKINFO && resultCode == Activity.RESULT_OK) {
			// Check to see was the activity was closed because of a purchase
			if (data.getExtras()
					.getString("command", "")
					.compareTo(ACTIVITY_RESULT_PURCHASE) == 0) {
				// Force a detach attach on the fragment
				Fragment currentFrag = getFragmentManager().findFragmentById(
						R.id.packlist_fragment);
				if (currentFrag != null) {
					// Detach and attach are committed as separate transactions, which tears down
					// and recreates the fragment's view so purchased packs show up.
					getFragmentManager().beginTransaction().detach(currentFrag)
							.commit();
					getFragmentManager().beginTransaction().attach(currentFrag)
							.commit();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.packlist_activity);
		// Show the Up button in the action bar.
		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Get Flurry information
		FlurryAgent.onStartSession(this, Zygolex.FLURRY_API_KEY);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registered once per resume; onPause unregisters it and nulls it.
		if (_receiver == null) {
			final Activity hostActivity = this;

			// Register broadcast receiver for app server messages
			_receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (Zygolex.BROADCAST_PACKDATAUPDATED.equals(intent.getAction())) {
						if (_alertFragment != null)
							_alertFragment.dismiss();
					} else if (Zygolex.BROADCAST_QUERYUSERFAILED.equals(intent.getAction())) {
						if (_alertFragment != null)
							_alertFragment.dismiss();

						Bundle extras = intent.getExtras();
						String message = extras.getString("message");

						// The message comes from the broadcast's "message" extra and is shown
						// after any progress alert is dismissed.
						Zygolex.showAlertDialog(hostActivity,
								"Unable to proceed", message, null);
					}
				}
			};

			// Register for all the broadcast messages we're interested in
			IntentFilter filter = new IntentFilter();
			filter.addAction(Zygolex.BROADCAST_PACKDATAUPDATED);
			filter.addAction(Zygolex.BROADCAST_QUERYUSERFAILED);
			this.registerReceiver(_receiver, filter);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;

		switch (item.getItemId()) {
		case android.R.id.home:
			// This is called when the Home (Up) button is pressed
			// in the Action Bar.
			ret = true;

			overridePendingTransition(R.anim.left_slide_in,
					R.anim.right_slide_out);
			// The sound uses the application context, not this activity, which is finishing.
			Zygolex.playSound(this.getApplicationContext(),
					R.raw.screenchange);

			this.finish();
			overridePendingTransition(R.anim.left_slide_in,
					R.anim.right_slide_out);
			break;
		default:
			// Else pass item through to super class
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	public void buyClickHandler(View target) {
		// The tag holds the pack code that PackListAdapter stored on the row's buttons.
		String packCode = (String) target.getTag();

		Intent intent = new Intent(PackListActivity.this, PackInfoActivity.class);
		intent.putExtra("packCode", packCode);
		PackListActivity.this.startActivityForResult(intent, ACTIVITY_PACKINFO);
	}

	public void checkPacksClickHandler(View target) {
		// The returned alert is kept so the receiver can dismiss it when BROADCAST_PACKDATAUPDATED
		// arrives.
		_alertFragment = Zygolex.showAlertDialog(
				this,
				"Checking for new packs",
				"Checking store for new packs, please be patient", null);

		// Try to import pack data using starter pack data from raw resources
		Zygolex.datasource.importPackDataFromFile(
				this.getApplicationContext(), R.raw.packs);
		// When CheckAppServer(true) returns false, a second alert reports the store as
		// unreachable; the progress alert is not dismissed here.
		if (!Zygolex.CheckAppServer(true)) {
			Zygolex
					.showAlertDialog(
							this,
							"Cannot connect to store",
							"A network connection is required to check the store. Please check you have a connection and try again",
							null);
		}
	}

	public void refreshDisplay() {
		_listView = (ListView) findViewById(android.R.id.list);
		_listView.setEmptyView(findViewById(android.R.id.empty));

		// No status array is passed. The adapter reports a single placeholder row for an empty
		// list and no rows for a null one.
		ArrayAdapter<Pack> adapter = new PackListAdapter(this, _packs, null);

		_listView.setAdapter(adapter);
	}

	public void restoreClickHandler(View target) {
		Intent intent = getIntent();
		// The launching intent is reused as the result data, carrying FLAG_ACTIVITY_CLEAR_TOP and
		// the "restore" command.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("command", ACTIVITY_RESULT_RESTORE);

		// When embedded, the result goes to the parent activity, matching
		// PackInfoActivity.finishActivity.
		Activity activity = this.getParent();
		if (activity == null) {
			this.setResult(Activity.RESULT_OK, intent);
		} else {
			activity.setResult(Activity.RESULT_OK, intent);
		}

		this.finish();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregister broadcast receiver
		if (_receiver != null) {
			this.unregisterReceiver(_receiver);
			_receiver = null;
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}
}
