/*
 * Hosts the list of puzzle packs and their puzzles, and handles the buttons on its rows. Play
 * starts PuzzleActivity with the puzzle's fields, buy opens the pack info screen, and the expand
 * button opens or closes a group. Pack restore, store checks and the bundled import go through the
 * Zygolex helper, and their progress is shown in _progressDialog or _alertFragment. A broadcast
 * receiver registered in onResume and removed in onPause updates or dismisses those dialogs, and
 * it has the pack list fragment rebuilt when new pack data arrives. A one-page tutorial popup
 * appears on create when the tutorial preference is set.
 */
package com.melvarel.zygolex;

import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import com.flurry.android.FlurryAgent;
import com.melvarel.zygolex.datamodel.Puzzle;

public class PuzzleListActivity extends Activity
{
	public static final String LOGTAG = "ZYGOLEX";

    public static final String VIEWIMAGE = "pref_viewimages";
    public static final String USERNAME = "pref_username";

	private static final int ACTIVITY_PACKLIST = 1;
	private static final int ACTIVITY_PACKINFO = 2;

	private static final String ACTIVITY_RESULT_PURCHASE = "purchase";
	private static final String ACTIVITY_RESULT_RESTORE = "restore";

	/**
	 * Group last opened or closed by expandClickHandler; it stays -1 until a group button that
	 * carries a tag is pressed.
	 */
	private int _groupIndex;
	private ExpandableListView _expListView;
	private PopupFragment _popupDialog;
	private ProgressDialog _progressDialog;
	private BroadcastReceiver _receiver;
	private AlertFragment _alertFragment;
	/**
	 * Next tutorial page to show: 0 at start and 1 once the popup is up, so the call from
	 * closeClickHandler returns without showing it again.
	 */
	private int _iTutorial = 0;
	/**
	 * Set to true when a restore starts, and set back to false by the receiver on the restore,
	 * user-query and pack-data-failure broadcasts.
	 */
	private boolean _restoring = false;
	private Context _appContext;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        _groupIndex = -1;

		setContentView(R.layout.puzzlelist_activity);

		ActionBar actionBar = getActionBar();
	    actionBar.setHomeButtonEnabled(true);
	    actionBar.setDisplayHomeAsUpEnabled(true);

		showTutorial(_iTutorial);
	}

	public void showTutorial(int iTutorial)
	{
		// The tutorial has one page: the next page that closeClickHandler asks for is past it.
		SharedPreferences prefs = getSharedPreferences(Zygolex.kSharedPrefsCocos2dx, Context.MODE_PRIVATE);
		// A popup restored with a recreated activity is the one that closeClickHandler closes.
		_popupDialog = (PopupFragment)getFragmentManager().findFragmentByTag("popup");
		// Nothing is shown unless the show-tutorial preference is true (it defaults to false when
		// missing); checkHandler writes that preference from a checkbox.
		if(iTutorial > 0 || _popupDialog != null || !prefs.getBoolean(Zygolex.kSharedPrefShowTutorial, false))
			return;

		_iTutorial = iTutorial + 1;
		_popupDialog = PopupFragment.newInstance("Tutorial", getString(R.string.text_popup_tutorial), 0, 0);
		_popupDialog.show(getFragmentManager(), "popup");
	}

	public void closeClickHandler(View view)
	{
		// Expects a popup to be showing; after dismissing it, the next tutorial page is requested,
		// which is past the end.
		_popupDialog.dismiss();

		showTutorial(_iTutorial);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Kept so the sound runnable posted from onBackPressed can still use a context after
		// finish().
		_appContext = getApplicationContext();

		// Check server for packs and purchased packs
		if(Zygolex.isNetworkAvailable(_appContext)) {
			// The analytics session starts only when the network is up, while onStop ends it in
			// every case.
			FlurryAgent.onStartSession(this, Zygolex.FLURRY_API_KEY);

			// Passes false here, while checkPacksClickHandler passes true and checks the returned
			// value.
			if(Zygolex.shouldDownloadProductList(_appContext))
			{
				// Check for new data files and downloads
				Zygolex.CheckAppServer(false);
			}
		}
	}

	private void UpdateFragments()
	{
		Fragment packlistFragment = getFragmentManager().findFragmentById(R.id.packlist_fragment);
		if (packlistFragment != null)
		{
			// Detaching and then attaching in two commits, applied in the order queued, destroys
			// and recreates the fragment's view so it is rebuilt from the current pack data.
			getFragmentManager().beginTransaction().detach(packlistFragment).commit();
			getFragmentManager().beginTransaction().attach(packlistFragment).commit();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Guarantees a single registration; onPause unregisters the receiver and clears it, so a
		// new one is built on each resume and broadcasts sent while paused are not received.
		if(_receiver == null)
		{
			final Activity activity = this;
			_receiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					if(Zygolex.BROADCAST_PACKRESTOREUPDATED.equals(intent.getAction()))
					{
						_restoring = false;

						// Every branch except the pack-data-updated one reads a "message" extra,
						// so these broadcasts must carry extras.
						String message = intent.getExtras().getString("message");
						if(_progressDialog != null)
							_progressDialog.setMessage(message);
					}
					else if(Zygolex.BROADCAST_PACKSRESTORED.equals(intent.getAction()))
					{
						_restoring = false;

						String message = intent.getExtras().getString("message");
						if(_progressDialog != null) {
							// The dialog is closed, but unlike the user-query failure branch the
							// field keeps the reference.
							_progressDialog.dismiss();
						}
					}
					else if(Zygolex.BROADCAST_QUERYUSERFAILED.equals(intent.getAction()))
					{
						_restoring = false;

						// Closes both the progress dialog and the checking alert and clears the
						// fields, so the error alert below is the only dialog left.
						if(_progressDialog != null) {
							_progressDialog.dismiss();
							_progressDialog = null;
						}

						if(_alertFragment != null)
						{
							_alertFragment.dismiss();
							_alertFragment = null;
						}

						String message = intent.getExtras().getString("message");
						Zygolex.showAlertDialog(activity,"Unable to proceed", message, null);
					}
					else if(Zygolex.BROADCAST_PACKSRESTOREFAILED.equals(intent.getAction()))
					{
						_restoring = false;

						if(_progressDialog != null) {
						     // Keeps the running progress dialog open as the error display and
						     // gives it an Okay button that only closes it.
						     String message = intent.getExtras().getString("message");
							_progressDialog.setMessage(message);
							_progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,"Okay",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which)
								{
									dialog.dismiss();
								}
							});
							// The dialog is already showing, so its button view is shown here
							Button okay = _progressDialog.getButton(DialogInterface.BUTTON_POSITIVE);
							okay.setText("Okay");
							okay.setVisibility(View.VISIBLE);
						}
					}
					else if(Zygolex.BROADCAST_PACKDATAUPDATEFAILED.equals(intent.getAction()))
					{
						_restoring = false;

						String message = intent.getExtras().getString("message");
						if(_alertFragment != null)
							_alertFragment.updateMessage(message);
					}
					else if(Zygolex.BROADCAST_PACKDATAUPDATED.equals(intent.getAction()))
					{
						// Closes the checking alert that checkPacksClickHandler stored.
						if(_alertFragment != null)
							_alertFragment.dismiss();

						// New packs have been added - reload list
						UpdateFragments();
					}
				}
			};

			// Build the intent filter
			IntentFilter filter = new IntentFilter();
			filter.addAction(Zygolex.BROADCAST_PACKRESTOREUPDATED);
			filter.addAction(Zygolex.BROADCAST_PACKSRESTORED);
			filter.addAction(Zygolex.BROADCAST_PACKSRESTOREFAILED);
			filter.addAction(Zygolex.BROADCAST_PACKDATAUPDATEFAILED);
			filter.addAction(Zygolex.BROADCAST_PACKDATAUPDATED);
			// Lists the six actions handled in onReceive; an action left out here never reaches
			// onReceive.
			filter.addAction(Zygolex.BROADCAST_QUERYUSERFAILED);

			// Register reciever to display progress
			registerReceiver(_receiver, filter);
		}
	}

	public void StartPuzzle(Puzzle pzl)
	{
		// Copies each Puzzle field into a named extra, so these keys must match what the puzzle
		// screen reads.
		Intent intent = new Intent(PuzzleListActivity.this, PuzzleActivity.class);
		intent.putExtra("puzzleId", pzl.getId());
		intent.putExtra("number", pzl.getNumber());
		intent.putExtra("packCode", pzl.getPackCode());
		intent.putExtra("clues", pzl.getClues());
		intent.putExtra("answers", pzl.getAnswers());
		intent.putExtra("links", pzl.getLinks());
		intent.putExtra("guesses", pzl.getGuesses());
		intent.putExtra("linkOrder", pzl.getLinkOrder());
		intent.putExtra("linkTypes", pzl.getLinkTypes());
		intent.putExtra("playState", pzl.getPlayState());
		intent.putExtra("gameMode", pzl.getGameMode());
		intent.putExtra("score", pzl.getScore());
		intent.putExtra("rating", pzl.getRating());
		intent.putExtra("duration", pzl.getDuration());
		intent.putExtra("startTime", pzl.getStartTime());
		startActivity(intent);
	}

	public void checkHandler(View view)
	{
		CheckBox checkBox = (CheckBox)view;
		// commit() writes synchronously and its result is ignored.
		SharedPreferences prefs = getSharedPreferences(Zygolex.kSharedPrefsCocos2dx, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEd = prefs.edit();
		prefEd.putBoolean(Zygolex.kSharedPrefShowTutorial, checkBox.isChecked());
		prefEd.commit();
	}

	public void expandClickHandler(View view)
	{
        ViewParent viewParent = view.getParent();

        // Climbs the parent chain and compares class name text, stopping at the first ancestor
        // whose Class.toString contains "ExpandableListView".
        Class mClass = viewParent.getClass();
        String name = mClass.toString();
        while (!name.contains("ExpandableListView"))
        {
        	viewParent = viewParent.getParent();
        	name = viewParent.getClass().toString();
        }

        _expListView = (ExpandableListView)viewParent;

        // Get the group position
        String groupPosition = (String)view.getTag();
        if(groupPosition != null)
        	_groupIndex = Integer.parseInt(groupPosition);

        // Is the heading currently expanded?
        if(!_expListView.isGroupExpanded(_groupIndex))
        {
	        // Both branches run the same rotation; only API 14 and later uses the two-argument
	        // expandGroup, which animates the expansion.
	        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	        {
	        	ObjectAnimator.ofFloat(view, "rotation", 0, 90).start();

	        	// Expand the list and animate the heading
	        	_expListView.expandGroup(_groupIndex, true);
			}
	        else
	        {
	        	ObjectAnimator.ofFloat(view, "rotation", 0, 90).start();

	        	// Expand the list and animate the heading
	        	_expListView.expandGroup(_groupIndex);
	        }
        }
        else
        {
    		// Turns the button back from 90 to 0 degrees, undoing the 0-to-90 turn made on expand
    		// and by the adapter for groups bound as expanded.
    		ObjectAnimator.ofFloat(view, "rotation", 90, 0).start();

    		// Collapse the list and animate the heading
    		_expListView.collapseGroup(_groupIndex);
        }
	}

	public void playClickHandler(View view)
	{
		// The adapter's getChildView tags the play button with the puzzle id, which is read back
		// here as a Long.
		Long puzzleId = (Long)view.getTag();

		Puzzle pzl = Zygolex.datasource.findPuzzle(puzzleId);
		StartPuzzle(pzl);

		// Called right after startActivity, so the slide applies to opening the puzzle screen.
		overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);

		Zygolex.playSound(getApplicationContext(), R.raw.screenchange);

	}

	public void buyClickHandler(View view)
	{
		// The tag is expected to hold the pack code.
		String packCode = (String)view.getTag();

		// Show the pack info
        Intent intent = new Intent(this, PackInfoActivity.class);
        intent.putExtra("packCode", packCode);
        // onActivityResult does nothing with this request code beyond passing it to super.
        startActivityForResult(intent, ACTIVITY_PACKINFO);
	}

	public void importClickHandler(View view)
	{
        _progressDialog = new ProgressDialog(this);
			_progressDialog.setIndeterminate(true);
			_progressDialog.setCancelable(true);
		_progressDialog.setTitle("Import FreePack");
		_progressDialog.setMessage("The FreePack is being imported, please wait");
        _progressDialog.show();

        // The import runs on the UI thread inside this call, between showing and dismissing the
        // dialog.
        Zygolex.datasource.importPackFromFile(getApplicationContext(), R.raw.fp, true);

        // The list fragment is declared in this layout, so reattaching it would build a view that is
        // never shown: it redraws its own list with the imported pack.
        Fragment listFragment = getFragmentManager().findFragmentById(R.id.puzzlelist_fragment);
        ((PuzzleListFragment)listFragment).refreshDisplay();

        _progressDialog.dismiss();
	}

	private Handler _handler;

	/**
	 * Plays the screen-change sound through the application context, so it does not depend on this
	 * activity still being alive.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			Zygolex.playSound(_appContext, R.raw.screenchange);
		}
	};

	@Override
	public void onBackPressed()
	{
		// The handler is bound to the main thread's looper; posting defers the sound until after
		// finish() and the transition have been queued.
		_handler = new Handler();
		_handler.post(runnable);

		finish();
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
	    {
	        case android.R.id.home:
	            // The action bar's home/up button behaves the same as the back key.
	            onBackPressed();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	public void packsClickHandler(View view)
	{
		_handler = new Handler();
		_handler.post(runnable);

		Intent intent = new Intent(this, PackListActivity.class);
        startActivityForResult(intent, ACTIVITY_PACKLIST);

        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent intent)
	{
		if(requestCode == ACTIVITY_PACKLIST && resultCode == Activity.RESULT_OK)
		{
			if(intent == null)
				return;

			// Only the "restore" command starts a restore; a missing command defaults to "" and is
			// ignored, as is any other value.
			String command = intent.getExtras().getString("command", "");
			if(command.compareTo(ACTIVITY_RESULT_RESTORE) == 0)
				RestorePacks();
		}

     	super.onActivityResult(requestCode, resultCode, intent);
	}

	public void doNegativeClick()
	{
		// They Cancelled
		Zygolex.setCancelRestore(true);					
	}

	public void checkPacksClickHandler(View view)
	{
        // Stored so the pack-data-updated broadcast can dismiss this alert and the failure
        // broadcast can replace its message.
        _alertFragment = Zygolex.showAlertDialog(this, "Checking for new packs", "Checking store for new packs, please be patient", null);

        // Check for new data files and downloads
		Zygolex.datasource.importPackDataFromFile(getApplicationContext(), R.raw.packs);
		// When CheckAppServer returns false, a second alert is shown and _alertFragment still
		// refers to the checking alert.
		if(!Zygolex.CheckAppServer(true))
			Zygolex.showAlertDialog(this, "Cannot connect to store", "A network connection is required to check the store. Please check you have a connection and try again", null);
	}

	public void restoreClickHandler(View view)
	{
		RestorePacks();
	}

	private void RestorePacks()
	{
		// Without a network only the no-network dialog appears, and _restoring is left unchanged.
		if(!Zygolex.isNetworkAvailable(this))
		{
			Zygolex.showNoNetworkDialog(this);
		}
		else
		{
			_restoring = true;

			// A false result is reported as not signed in; _restoring then stays true until one of
			// the receiver's broadcasts clears it.
			if(Zygolex.restorePurchases() == false)
			{
	    		_alertFragment = Zygolex.showAlertDialog(this, "Not signed in", "Please sign in to " + Zygolex.PlatformName() + " before restoring your purchases", null);
			}
			else
			{
	           // Show restore progress
	            _progressDialog = new ProgressDialog(this);
	    		_progressDialog.setIndeterminate(true);
	    		_progressDialog.setCancelable(true);
	    		_progressDialog.setTitle("Restoring Packs Purchased");
	    		_progressDialog.setMessage("Your previously purchased pack(s) will now be downloaded.");
	    		// Cancel dismisses the dialog and sets the cancel flag; because the dialog is
	    		// cancelable, the back key can also close it without setting the flag.
	    		_progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,"Cancel", new DialogInterface.OnClickListener()
	    		{
	    			@Override
	    			public void onClick(DialogInterface dialog,int which)
	    			{
	    				dialog.dismiss();
						Zygolex.setCancelRestore(true);					
	    			}
	    		});

	            // From here, broadcasts change the message, dismiss the dialog on success, or turn
	            // it into an error display with an Okay button.
	            _progressDialog.show();
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Stop Flurry session
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if(_receiver != null)
		{
			// Matches the registration made in onResume.
			unregisterReceiver(_receiver);

			_receiver = null;
		}
	}
}
