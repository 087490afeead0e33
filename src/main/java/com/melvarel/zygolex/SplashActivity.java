/*
 * The launch screen. On every start it reports the app open, loads sounds and records metrics. On
 * the first launch, found by a missing preference flag, it waits 500 ms, imports the pack list and
 * the starter pack, and writes default preferences. It then registers the open and starts the main
 * menu. Later launches skip the import and go to the menu at once.
 */
package com.melvarel.zygolex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;

import com.mopub.mobileads.MoPubConversionTracker;

public class SplashActivity extends Activity {

	public static final String LOGTAG	= "ZYGOLEX";
	private Handler _handler;
	private Context _context;
	
	/**
	 * Posted through a Handler made on the main thread, so the imports inside run on the UI
	 * thread.
	 */
	private Runnable runnable = new Runnable() {
	   @Override
	   public void run() {
		   
	      /* Initialise the data, then start the main menu activity. */
		   doFirstRun();

		   Zygolex.RegisterOpen();

		   // The splash activity is not finished here, so it stays beneath the menu in the back
		   // stack.
		   showMenu();
	         
	    }
	};
	
    	@Override
    protected void onStart() {
        super.onStart();
     	}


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
	        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A first run left before it began starts again at the next launch.
        if (_handler != null)
            _handler.removeCallbacks(runnable);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
	    setContentView(R.layout.splash_activity);
	
	    
	    _context = this;
	    
	    // Init MoPub conversion tracker to report the app open
	    new MoPubConversionTracker().reportAppOpen(this);

	    Zygolex.loadSounds(getApplicationContext());
	    Zygolex.appMetrics(_context);
	    
	    // The flag read here is written only by doFirstRun, so the first-run path repeats until
	    // that commit has gone through.
	    if (!hasPreviouslyBeenRun()) {
	 	    _handler = new Handler();
	 	    // The 500 ms delay lets the splash layout appear before the import work starts.
	 	    _handler.postDelayed(runnable, 500);
	    } else {
	    	
	    	Zygolex.RegisterOpen();

	    	showMenu();
	    }
	    
	}
	
	private void showMenu() {
        Intent mainIntent = new Intent(SplashActivity.this, MainMenuActivity.class);

        /* Start the main menu activity */
        SplashActivity.this.startActivity(mainIntent);
        
	}
	
    private boolean hasPreviouslyBeenRun() {  
        // Returns false when the key has never been written, which marks the first launch.
        return getSharedPreferences(Zygolex.kSharedPrefsCocos2dx, Context.MODE_PRIVATE).getBoolean(Zygolex.kSharedPrefLastRun, false);
    }
    
    private void doFirstRun() {

    	// initialise the packs list
    	Zygolex.datasource.importPackDataFromFile(getApplicationContext(), R.raw.packs);
	    
    	// import the starter pack
		Zygolex.datasource.importPackFromFile(getApplicationContext(), R.raw.fp, false);

    	// load preferences
		SharedPreferences prefs = getSharedPreferences(Zygolex.kSharedPrefsCocos2dx, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
	 
		editor.putInt(Zygolex.kSharedPrefMusicLevel, 100);
		editor.putInt(Zygolex.kSharedPrefSoundLevel, 100);
		// This is the flag hasPreviouslyBeenRun reads, so it decides whether the next launch
		// imports again.
		editor.putBoolean(Zygolex.kSharedPrefLastRun, true);
		editor.putBoolean(Zygolex.kSharedPrefShowTutorial, true);

		// backdate the last products fetch date
		Time thisTime = new Time();
		
		thisTime.setToNow();
		
		// 86400 * 100 is 8,640,000, and toMillis is in milliseconds, so the stored fetch date is
		// 8,640,000 ms (2.4 hours) before now.
		thisTime.set(thisTime.toMillis(true) - 86400 * 100);
		
		editor.putLong(Zygolex.kSharedPrefProductListFetchDate, thisTime.toMillis(true)); 
		
		// commit writes at once, so the values are stored before the runnable moves on to
		// showMenu.
		editor.commit();
		
    }
	
}
