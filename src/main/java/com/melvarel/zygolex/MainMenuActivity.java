/*
 * Main menu screen: it loads the menu layout, enables the action-bar home button and blanks the
 * version and UID labels. clickHandler opens another activity or an email chooser, depending on
 * the id of the tapped button. The play-puzzles tap also posts a Runnable that plays a
 * screen-change sound through the application context. onStart and onStop open and close a Flurry
 * session each time the screen becomes visible or hidden.
 */
package com.melvarel.zygolex;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class MainMenuActivity extends Activity {
	private Context _context;
	public final static String LOGTAG = "ZYGOLEX";
	private Handler _handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so the posted sound Runnable can play without holding this activity; it is set
		// here, so the Runnable must only run after onCreate.
		_context = this.getApplicationContext();
		
		setContentView(R.layout.mainmenu_activity);

		ActionBar actionBar = this.getActionBar();
		actionBar.setHomeButtonEnabled(true);

		final TextView textVersion = (TextView) this
				.findViewById(R.id.textVersion);
		final TextView textUID = (TextView) this.findViewById(R.id.UID);

		textVersion.setText("");
		textUID.setText("");
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Get Flurry information
		FlurryAgent.onStartSession(this, Zygolex.FLURRY_API_KEY);
	}

	/**
	 * Handles taps by checking the tapped view's id. The target is cast to Button, so passing any
	 * other kind of view throws ClassCastException; a Button with an unknown id does nothing.
	 */
	public void clickHandler(View target) {
		Button button = (Button) target;

		if (button.getId() == R.id.buttonPlayPuzzles) {
			// A new Handler replaces the previous one on each tap. The sound Runnable runs later
			// on this thread's looper, after startActivity and the slide transition have been
			// requested.
			_handler = new Handler();
			_handler.post(runnable);

			Intent intent = new Intent(this, PuzzleListActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.right_slide_in,
					R.anim.left_slide_out);
		} else if (button.getId() == R.id.buttonHowToPlay) {
			Intent intent = new Intent(this, HowToPlayActivity.class);
			startActivity(intent);
		} else if (button.getId() == R.id.buttonOptions) {
			Intent intent = new Intent(this, PreferencesActivity.class);
			startActivity(intent);
		} else if (button.getId() == R.id.buttonAbout) {
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
		}
		else if (button.getId() == R.id.buttonFeedback) {
        	Intent emailIntent = new Intent(Intent.ACTION_SEND);
        	emailIntent.setType("message/rfc822");
        	emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {
        			"feedback@wordpuzzle.example"
        	});
        	emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Zygolex Feedback (Android)");
        	emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        	// The chooser lets the user pick a mail app. If no activity can take the intent, the
        	// exception is caught and the menu simply stays on screen.
        	try {
        		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        	} catch (ActivityNotFoundException ex) {
        		;
        	}
    	}
	}

	/**
	 * Posted by the play-puzzles branch; reads _context, which onCreate fills.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			Zygolex.playSound(_context, R.raw.screenchange);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Closes the session opened in onStart, so starts and ends stay paired per visible period.
		FlurryAgent.onEndSession(this);
	}
}
