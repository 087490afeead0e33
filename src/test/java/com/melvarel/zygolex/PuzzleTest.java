/*
 * Checks the puzzle screen that the puzzle list's Play button opens. Before each test, the first
 * pack is expanded and the Play button of its first puzzle is clicked; the intent that click
 * starts is kept. Each test builds the puzzle activity from that intent, either as is or
 * retargeted at a subclass that records engine calls. The tests cover that the engine is started
 * only after puzzleLoaded, that a saved result is stored and then shown on the list, that back is
 * ignored while finishPuzzle closes the screen, and that a rotation reaches the engine.
 */
package com.melvarel.zygolex;

import static com.melvarel.zygolex.Host.app;
import static com.melvarel.zygolex.Host.idleUntil;
import static com.melvarel.zygolex.Host.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ExpandableListView;

import com.melvarel.lib.SiriusIAPHelper;
import com.melvarel.zygolex.datamodel.Puzzle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The engine's part is played here: the native calls are recorded, its callbacks are made by hand. */
@RunWith(RobolectricTestRunner.class)
public class PuzzleTest {

	/**
	 * Overrides the two engine entry points so that each call adds a short line to engineCalls
	 * instead of reaching native code; the tests then read that list to see what was handed to the
	 * engine and in which order.
	 */
	public static class EnginePuzzleActivity extends PuzzleActivity {
		final List<String> engineCalls = new ArrayList<String>();

		@Override
		public void startPuzzle(String number, String clues, String answers, String links, String guesses, String packCode, String linkOrder, String linkTypes, int duration, int score, int rating, int gamemode, int playstate, int orientation, int screenWidth, int screenHeight, int navigationBarHeight, long startTime) {
			// Records the puzzle number and the play state, so the expected line "start 1E01 0"
			// means puzzle 1E01 with play state 0.
			engineCalls.add("start " + number + " " + playstate);
		}

		@Override
		public void rotatePuzzle(int orientation, int screenWidth, int screenHeight, int navigationBarHeight) {
			engineCalls.add("rotate " + orientation);
		}
	}

	private Intent playIntent;

	@Before
	public void openFromTheList() {
		Host.offline();
		Host.importStarterData();
		PuzzleListTest.tutorial(false);
		PuzzleListActivity list = PuzzleListTest.open();
		ExpandableListView view = PuzzleListTest.expandFirstPack(list);
		// Child 0 of the expanded list is the pack's header row and child 1 is its first puzzle;
		// the saving test reads pack totals from child 0 and puzzle texts from child 1.
		view.getChildAt(1).findViewById(R.id.buttonPuzzlePlay).performClick();
		// The click only starts an activity, so its intent is taken from the shadow and each test
		// builds the puzzle screen from it.
		playIntent = shadowOf(list).getNextStartedActivity();
	}

	@Test
	public void thePuzzleGoesToTheEngineOnceLoadedAndItsSaveIsStoredAndListed() {
		// Keeps the play intent's extras but aims it at the recording subclass.
		Intent intent = new Intent(playIntent).setClass(app(), EnginePuzzleActivity.class);
		EnginePuzzleActivity puzzle = Robolectric.buildActivity(EnginePuzzleActivity.class, intent).setup().get();
		// Idles with a condition that is already true, so that setup's queued work runs before the
		// check that nothing reached the engine yet.
		idleUntil(() -> true);
		assertTrue(puzzle.engineCalls.isEmpty());

		// The static load callback is what leads to startPuzzle; the wait below ends on its first
		// recorded call.
		PuzzleActivity.puzzleLoaded();
		idleUntil(() -> !puzzle.engineCalls.isEmpty());
		assertEquals("start 1E01 0", puzzle.engineCalls.get(0));

		// The sixth argument, 120, is the value that comes back as the stored score and as the
		// list's points.
		puzzle.savePuzzle("APPLE,,,,,,,,,,,,,,", "1,0,0,0,0", "1,0,0,0,0", 1700000000L, 95, 120, 3, Puzzle.kPlayStateCompleted, Puzzle.kGameModeNormal);
		Puzzle stored = Zygolex.datasource.findPuzzleByNumber("1E01");
		assertEquals(120, stored.getScore());
		assertEquals(Puzzle.kPlayStateCompleted, stored.getPlayState());
		assertTrue(SiriusIAPHelper.GetGamePlays(app()).contains("1E01"));

		ExpandableListView view = PuzzleListTest.expandFirstPack(PuzzleListTest.open());
		assertEquals("120 total points", PuzzleListTest.text(view.getChildAt(0), R.id.textPackPoints));
		// The pack holds three puzzles and only the first was completed by the save above.
		assertEquals("1/3 completed", PuzzleListTest.text(view.getChildAt(0), R.id.textPackPuzzlesStatus));
		View row = view.getChildAt(1);
		assertEquals("120 points (N)", PuzzleListTest.text(row, R.id.textPuzzlePoints));
		assertEquals("Completed", PuzzleListTest.text(row, R.id.textPuzzleStatus));
		assertEquals("Replay", PuzzleListTest.text(row, R.id.buttonPuzzlePlay));
	}

	@Test
	public void instructionsOpenHowToPlayBackIsIgnoredAndFinishCloses() {
		PuzzleActivity puzzle = Robolectric.buildActivity(PuzzleActivity.class, playIntent).setup().get();

		puzzle.showInstructions(",,,,,,,,,,,,,,", 0, 10, Puzzle.kPlayStatePlaying, Puzzle.kGameModeNormal, -1, 14);
		assertEquals(HowToPlayActivity.class.getName(), nextStarted(puzzle));

		// Back alone must leave the screen open; only finishPuzzle finishes it.
		puzzle.onBackPressed();
		assertFalse(puzzle.isFinishing());
		puzzle.finishPuzzle();
		assertTrue(puzzle.isFinishing());
	}

	@Test
	public void aRotationReachesTheEngine() {
		Configuration landscape = new Configuration(app().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;

		// The manifest delivers the change to the running puzzle rather than restarting it ...
		ActivityController<PuzzleActivity> controller = Robolectric.buildActivity(PuzzleActivity.class, playIntent).setup();
		PuzzleActivity running = controller.get();
		controller.configurationChange(landscape);
		// The same instance after the change shows the activity was not destroyed and rebuilt.
		assertSame(running, controller.get());

		// ... and the puzzle hands the new orientation to the engine.
		Intent intent = new Intent(playIntent).setClass(app(), EnginePuzzleActivity.class);
		EnginePuzzleActivity puzzle = Robolectric.buildActivity(EnginePuzzleActivity.class, intent).setup().get();
		// Called directly on the recording subclass so that the rotate call can be seen.
		puzzle.onConfigurationChanged(landscape);
		assertTrue(puzzle.engineCalls.contains("rotate " + Configuration.ORIENTATION_LANDSCAPE));
	}
}
