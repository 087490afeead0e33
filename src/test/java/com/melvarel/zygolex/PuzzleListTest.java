/*
 * Exercises PuzzleListActivity offline, with the network cut before each test. It checks the
 * purchased-pack groups and their puzzle rows, the empty row, and opening a puzzle with its saved
 * state. It also checks re-importing the free pack and the tutorial popup that the showTutorial
 * preference controls. The static helpers are also used by OptionsTest.
 */
package com.melvarel.zygolex;

import static com.melvarel.zygolex.Host.app;
import static com.melvarel.zygolex.Host.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.melvarel.zygolex.datamodel.Puzzle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PuzzleListTest {

	@Before
	public void offline() {
		// Offline keeps the list from any server or store call during each test.
		Host.offline();
	}

	/**
	 * Writes showTutorial directly; when it is true, the list shows the tutorial popup on opening.
	 */
	static void tutorial(boolean show) {
		app().getSharedPreferences(Zygolex.kSharedPrefsCocos2dx, 0).edit().putBoolean("showTutorial", show).commit();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static PuzzleListActivity open() {
		PuzzleListActivity list = Robolectric.buildActivity(PuzzleListActivity.class).setup().get();
		// A condition that already holds still idles the looper once, so posted list and popup
		// work has run before the list is returned.
		idleUntil(() -> true);
		return list;
	}

	/** Expands the first pack with its own button; returns the list. */
	static ExpandableListView expandFirstPack(PuzzleListActivity list) {
		ExpandableListView view = (ExpandableListView) list.findViewById(R.id.listPuzzles);
		view.getChildAt(0).findViewById(R.id.buttonPackExpand).performClick();
		// Expanding adds the child rows only after the looper runs, so it waits until more than
		// the group row is present.
		idleUntil(() -> view.getChildCount() > 1);
		return view;
	}

	@Test
	public void showsThePurchasedPacksWithTheirPuzzlesAndExpandsAndCollapses() {
		Host.importStarterData();
		tutorial(false);
		PuzzleListActivity list = open();

		ExpandableListView view = (ExpandableListView) list.findViewById(R.id.listPuzzles);
		// Only the free pack has status 9 after import, so there is a single group; packs for sale
		// do not appear.
		assertEquals(1, view.getExpandableListAdapter().getGroupCount());
		View group = view.getChildAt(0);
		assertEquals("Free Pack", text(group, R.id.textPackTitle));
		assertEquals("Mixed", text(group, R.id.textPackLevel));
		// Nothing has been played yet, so the pack shows zero points and none of its three puzzles
		// completed.
		assertEquals("0 total points", text(group, R.id.textPackPoints));
		assertEquals("0/3 completed", text(group, R.id.textPackPuzzlesStatus));

		expandFirstPack(list);
		assertTrue(view.isGroupExpanded(0));
		View row = view.getChildAt(1);
		assertEquals("FP1", text(row, R.id.textPuzzleNumber));
		assertEquals("Easy", text(row, R.id.textPuzzleLevel));
		assertEquals("Not played", text(row, R.id.textPuzzleStatus));
		assertEquals("Play", text(row, R.id.buttonPuzzlePlay));

		// Clicking the same expand button again collapses the group.
		view.getChildAt(0).findViewById(R.id.buttonPackExpand).performClick();
		assertFalse(view.isGroupExpanded(0));
	}

	@Test
	public void withNoPurchasedPackItShowsTheEmptyRow() {
		tutorial(false);
		PuzzleListActivity list = open();

		ExpandableListView view = (ExpandableListView) list.findViewById(R.id.listPuzzles);
		// With no packs, group 0 is the empty row and has no children.
		assertEquals(0, view.getExpandableListAdapter().getChildrenCount(0));
		assertEquals(list.getString(R.string.label_puzzlelist_empty), ((TextView) view.getChildAt(0)).getText().toString());
	}

	@Test
	public void thePlayButtonAndTheRowOpenThePuzzleWithItsState() {
		Host.importStarterData();
		tutorial(false);
		Puzzle puzzle = Zygolex.datasource.findPuzzleByNumber("1E01");
		// A puzzle in progress with a link order shows Resume. Both ways of opening it must pass
		// the number, play state and link order in the intent.
		puzzle.setPlayState(Puzzle.kPlayStatePlaying);
		puzzle.setLinkOrder("2,1,0,0,0");
		Zygolex.datasource.storePuzzle(puzzle);
		PuzzleListActivity list = open();
		ExpandableListView view = expandFirstPack(list);
		View row = view.getChildAt(1);
		assertEquals("Resume", text(row, R.id.buttonPuzzlePlay));

		row.findViewById(R.id.buttonPuzzlePlay).performClick();
		Intent byButton = shadowOf(list).getNextStartedActivity();
		// Flat position 1 is the first puzzle under the expanded group at position 0.
		view.performItemClick(row, 1, 0);
		Intent byRow = shadowOf(list).getNextStartedActivity();

		for (Intent intent : new Intent[] { byButton, byRow }) {
			assertEquals(PuzzleActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals("1E01", intent.getStringExtra("number"));
			assertEquals(Puzzle.kPlayStatePlaying, intent.getIntExtra("playState", -1));
			assertEquals("2,1,0,0,0", intent.getStringExtra("linkOrder"));
		}
	}

	@Test
	public void importingTheFreePackAgainListsIt() {
		tutorial(false);
		PuzzleListActivity list = open();

		// The button imports the free pack again with status 9, and the list then shows it as its
		// first group.
		list.findViewById(R.id.buttonImportFreePack).performClick();
		idleUntil(() -> true);

		assertEquals(9, Zygolex.datasource.findPack("com.melvarel.zygolex.fp").getStatus());
		ExpandableListView view = (ExpandableListView) list.findViewById(R.id.listPuzzles);
		assertEquals("Free Pack", text(view.getChildAt(0), R.id.textPackTitle));
	}

	@Test
	public void theTutorialShowsUntilItIsUntickedAndClosed() {
		tutorial(true);
		PuzzleListActivity list = open();

		PopupFragment popup = (PopupFragment) list.getFragmentManager().findFragmentByTag("popup");
		Dialog dialog = popup.getDialog();
		assertTrue(dialog.isShowing());
		assertEquals(list.getString(R.string.text_popup_tutorial), text(dialog.getWindow().getDecorView(), R.id.textPopupMessage));

		// The tick starts checked from the preference. Clicking unticks it, and closing the popup
		// writes false.
		CheckBox check = (CheckBox) dialog.findViewById(R.id.checkTutorial);
		assertTrue(check.isChecked());
		check.performClick();
		dialog.findViewById(R.id.buttonClose).performClick();
		idleUntil(() -> !dialog.isShowing());
		assertFalse(app().getSharedPreferences(Zygolex.kSharedPrefsCocos2dx, 0).getBoolean("showTutorial", true));

		// A list opened afterwards reads false and shows no popup.
		PuzzleListActivity again = open();
		assertNull(again.getFragmentManager().findFragmentByTag("popup"));
	}

	@Test
	public void theTutorialKeptThroughARecreatedListCloses() {
		tutorial(true);
		ActivityController<PuzzleListActivity> controller = Robolectric.buildActivity(PuzzleListActivity.class).setup();
		((PopupFragment) controller.get().getFragmentManager().findFragmentByTag("popup")).getDialog().findViewById(R.id.checkTutorial).performClick();

		// Recreating restores the popup fragment with a new dialog; its close button must still
		// close it.
		controller.recreate();
		Dialog dialog = ((PopupFragment) controller.get().getFragmentManager().findFragmentByTag("popup")).getDialog();
		dialog.findViewById(R.id.buttonClose).performClick();
		idleUntil(() -> !dialog.isShowing());
	}
}
