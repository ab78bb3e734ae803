/*
 * Drives the first-run intro from Go through its speed levels to its end. It checks the last word
 * each level stops on, which level buttons each level offers, and that ending the intro returns to
 * the menu with seenIntoduce stored as true. Each level is run the same way: a tap on the start
 * area, then a wait until the level buttons show again.
 */
package com.org.sprintreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class IntroTest
{
	private MyActivity activity;

	private void tapToStart()
	{
		App.tap(activity.findViewById(R.id.waitForTapLL));
		// The test expects the pivot letter to turn empty once the tap is taken, and runLevel
		// waits for this before it looks for the level buttons again.
		App.until(() -> "".equals(App.text(activity, R.id.centalLetter).getText().toString()));
	}

	/** Runs the level from "Tap to start" until it stops, and returns the last word it showed. */
	private String runLevel()
	{
		View buttons = activity.findViewById(R.id.introduceButtonsView);
		tapToStart();
		App.until(() -> buttons.getVisibility() == View.VISIBLE);
		return App.word(activity);
	}

	private boolean shows(int id)
	{
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void press(int id)
	{
		App.tap(activity.findViewById(id));
	}

	private void okAboutReplay()
	{
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		App.answer(AlertDialog.BUTTON_NEUTRAL);
	}

	@Test
	public void introRunsItsLevelsAndEndsOnTheMenu()
	{
		activity = App.launch();
		activity.findViewById(R.id.buttonGo).performClick();
		App.until(() -> "screen".equals(activity.currentScreen) && activity.findViewById(R.id.waitForTapLL) != null);
		// Before any level runs, the reader shows the prompt split into its left part, pivot
		// letter and right part.
		assertEquals("Ta|p|tostart", App.word(activity));

		assertEquals("s|p|eed.", runLevel());
		// The first level offers replay and faster but neither slower nor end; the last level,
		// checked further down, offers end and slower but no faster.
		assertTrue(shows(R.id.goAgainButton) && shows(R.id.goFasterButton));
		assertFalse(shows(R.id.goSlowerButton) || shows(R.id.endIntroButton));

		press(R.id.goFasterButton);
		assertEquals("fa|s|ter.", runLevel());
		assertTrue(shows(R.id.goSlowerButton) && shows(R.id.goFasterButton));
		press(R.id.goFasterButton);
		assertEquals("r|e|ady.", runLevel());
		press(R.id.goFasterButton);
		assertEquals("Re|a|der!", runLevel());
		assertTrue(shows(R.id.endIntroButton) && shows(R.id.goSlowerButton));
		assertFalse(shows(R.id.goFasterButton));

		// After going back one level, the test waits only for its opening word instead of running
		// it to its end, and ends the intro from there.
		press(R.id.goSlowerButton);
		tapToStart();
		App.until(() -> App.word(activity).equals("W|e|ll,"));

		press(R.id.endIntroButton);
		// Ending the intro opens the replay offer, and its neutral button is expected to lead to
		// the menu with all three book buttons.
		okAboutReplay();
		assertEquals("menu", activity.currentScreen);
		assertTrue(shows(R.id.buttonOpenBook) && shows(R.id.readButton) && shows(R.id.readFromClipboardButton));
		assertTrue(activity.getSharedPreferences(MyActivity.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("seenIntoduce", false));
	}
}
