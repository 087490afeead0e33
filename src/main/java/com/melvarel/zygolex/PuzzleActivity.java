/*
 * Runs a puzzle inside a cocos2d-x GL view whose game logic lives in native code, and passes
 * puzzle state between that code and the Java side. onCreate rebuilds a Puzzle from the intent
 * extras, then polls every 100 ms until the static _cocosLoaded flag is set through puzzleLoaded.
 * Only then does it hand the puzzle and the current screen size to startPuzzle on the GL thread.
 * savePuzzle stores updated game state through the shared data source, and showInstructions
 * records it on the in-memory puzzle before opening the help screen. Orientation changes go to
 * rotatePuzzle with freshly measured sizes, and a Flurry session runs from onStart to onStop.
 */
package com.melvarel.zygolex;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;

import com.flurry.android.FlurryAgent;
import com.melvarel.zygolex.datamodel.Puzzle;

import java.lang.reflect.Method;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class PuzzleActivity extends Cocos2dxActivity {

    /**
     * Static so that the static puzzleLoaded can set it without an instance; the polling runnable
     * reads it through isCocosLoaded.
     */
    private static boolean _cocosLoaded;
    private Puzzle _puzzle;
    private Handler _handler;
    private boolean _active;
    private boolean _running;
    /**
     * -1 means no guess is selected; it is reset to -1 after each startPuzzle call.
     */
    private int _selectedGuess;


    Context _context;

    public static final String LOGTAG = "ZYGOLEX";

    static {
        // Loaded in a static initializer so the library is in place before any native method below
        // is called.
        System.loadLibrary("cocos2dcpp");
    }

    public native void endPuzzle();

    /**
     * Arguments are positional, so the startPuzzle call in the runnable must keep this exact order
     * of strings and ints.
     */
    public native void startPuzzle(String number, String clues, String answers, String links, String guesses, String packCode, String linkOrder, String linkTypes, int duration, int score, int rating, int gamemode, int playstate, int orientation, int screenWidth, int screenHeight, int navigationBarHeight, long startTime);
    public native void rotatePuzzle(int orientation, int screenWidth, int screenHeight, int navigationBarHeight);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _selectedGuess = -1;
        _context = this;
        // Reset because the flag is static and would otherwise stay true from an earlier instance,
        // letting the runnable start before the new scene loads.
        _cocosLoaded = false;

        Bundle extras = getIntent().getExtras();
        // Missing extras keys give null for strings and 0 for numbers.
        if (extras != null) {
            _puzzle = new Puzzle();
            _puzzle.setId(extras.getLong("puzzleId"));
            _puzzle.setNumber(extras.getString("number"));
            _puzzle.setPackCode(extras.getString("packCode"));
            _puzzle.setClues(extras.getString("clues"));
            _puzzle.setAnswers(extras.getString("answers"));
            _puzzle.setLinks(extras.getString("links"));
            _puzzle.setGuesses(extras.getString("guesses"));
            _puzzle.setLinkOrder(extras.getString("linkOrder"));
            _puzzle.setLinkTypes(extras.getString("linkTypes"));
            _puzzle.setPlayState(extras.getInt("playState"));
            _puzzle.setGameMode(extras.getInt("gameMode"));
            _puzzle.setScore(extras.getInt("score"));
            _puzzle.setRating(extras.getInt("rating"));
            _puzzle.setDuration(extras.getInt("duration"));
            _puzzle.setStartTime(extras.getLong("startTime"));
        }

        _handler = new Handler();
        // The first check for a loaded scene runs after 100 ms.
        _handler.postDelayed(runnable, 100);
    }

    @Override
    protected void onStart() {
        super.onStart();

        _active = false;
        FlurryAgent.onStartSession(this, Zygolex.FLURRY_API_KEY);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending poll so the runnable does not run after the activity is destroyed.
        _handler.removeCallbacks(runnable);
    }

    @Override
    protected void onResume() {
        super.onResume();

        _active = true;
        if (_running) {
        }

        if (_selectedGuess > -1) {
        }
    }

    @Override
    public void onBackPressed() {
        // Overriding this method and return without calling the base class to disable the back button.
    }

    public void finishPuzzle() {
        // Clears the keep-screen-on flag before the activity closes.
        setKeepScreenOn(false);
        finish();

    }

    public static void puzzleLoaded() {
        // Sets the flag that lets the next poll start the puzzle.
        _cocosLoaded = true;
    }

    public int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    public void savePuzzle(String guesses,String linkorder, String linktypes,long starttime,int duration,int score, int rating, int playstate, int gamemode) {
        // The play is logged before the puzzle is changed or stored.
        Zygolex.LogPuzzleGamePlay(_puzzle.getNumber());
        _puzzle.setGuesses(guesses);
        _puzzle.setLinkOrder(linkorder);
        _puzzle.setLinkTypes(linktypes);
        _puzzle.setScore(score);
        _puzzle.setRating(rating);
        _puzzle.setDuration(duration);
        _puzzle.setPlayState(playstate);
        _puzzle.setGameMode(gamemode);
        _puzzle.setStartTime(starttime);

        // Writes the whole puzzle, including fields this method left unchanged.
        Zygolex.datasource.storePuzzle(_puzzle);
    }

    public void showInstructions(String guesses,int score, int duration, int playstate, int gamemode,int selectedguess,int difficultylevel) {
        // These values change only the in-memory puzzle; nothing is stored here, unlike
        // savePuzzle.
        _puzzle.setGuesses(guesses);
        _puzzle.setScore(score);
        _puzzle.setDuration(duration);
        _puzzle.setPlayState(playstate);
        _puzzle.setGameMode(gamemode);

        Intent intent = new Intent(this, HowToPlayActivity.class);
        // The difficulty reaches the help screen under the "level" key.
        intent.putExtra("level",difficultylevel);
        startActivity(intent);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);

        // PuzzleActivity should create stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }

    private Point realScreenSize() {
        Point point = new Point();
        try {
            Display display = getWindowManager().getDefaultDisplay();
            // From API 17, getRealSize gives the full display; older versions call the hidden
            // getRawWidth and getRawHeight through reflection.
            if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.JELLY_BEAN_MR1){
                display.getRealSize(point);
            } else {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                point = new Point(
                        (Integer) mGetRawW.invoke(display),
                        (Integer) mGetRawH.invoke(display)
                );
            }
        } catch (Exception e) {
            // Falls back to whatever size was determined so far
        }
        // If an exception is thrown before the point is filled, the returned point is 0,0.
        return point;
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // When the scene is not yet loaded, the else branch polls again.
            if (isCocosLoaded()) {

                if (!_running) {
                    _running = true;
                }
                // startPuzzle is a native call into the game, so it runs on the GL thread rather
                // than the UI thread.
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Display display = getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);

                        int screenWidth = size.x;
                        int screenHeight = size.y;

                        // The bar height is the full display height minus the usable height: for
                        // example 1280 minus 1184 gives 96.
                        int navigationBarHeight = realScreenSize().y - screenHeight;

                        startPuzzle(_puzzle.getNumber(), _puzzle.getClues(), _puzzle.getAnswers(), _puzzle.getLinks(), _puzzle.getGuesses(), _puzzle.getPackCode(), _puzzle.getLinkOrder(), _puzzle.getLinkTypes(), _puzzle.getDuration(), _puzzle.getScore(), _puzzle.getRating(), _puzzle.getGameMode(), _puzzle.getPlayState(), getResources().getConfiguration().orientation, screenWidth, screenHeight, navigationBarHeight, _puzzle.getStartTime());

                        _selectedGuess = -1;
                    }
                });
            } else {
                // Polls again every 100 ms with no limit until the scene reports it has loaded.
                _handler.postDelayed(this, 100);
            }
        }
    };


    private boolean isCocosLoaded() {
        return _cocosLoaded;
    }

    public void changeOrientation(int screenOrientation) {
        // Only landscape and portrait are forwarded; any other orientation value is ignored.
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            final int screenWidth = size.x;
            final int screenHeight = size.y;

            // Measured on the UI thread and captured by the runnable, so the GL thread gets values
            // from the moment of the change.
            int navigationBarHeight = realScreenSize().y - screenHeight;

            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    rotatePuzzle(Configuration.ORIENTATION_LANDSCAPE, screenWidth, screenHeight, navigationBarHeight);
                }
            });
        }
        else if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            final int screenWidth = size.x;
            final int screenHeight = size.y;

            int navigationBarHeight = realScreenSize().y - screenHeight;

            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    rotatePuzzle(Configuration.ORIENTATION_PORTRAIT, screenWidth, screenHeight, navigationBarHeight);
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        int screenOrientation = newConfig.orientation;
        // Sends the new orientation on so the native scene is rotated with the new screen sizes.
        changeOrientation(screenOrientation);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the Flurry session that onStart opened.
        FlurryAgent.onEndSession(this);
    }
}
