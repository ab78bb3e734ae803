/*
 * Checks the main menu. The tests cover which buttons show before and after the intro is seen, the
 * last book's name, replaying the intro from the logo, the rating dialog that follows seven visits
 * spread over three days, and a turn of the device rebuilding the menu in the same activity. Each
 * test sets preferences through App before it launches, so it picks the state the menu starts
 * from.
 */
package com.org.sprintreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
	private static boolean shows(MyActivity activity, int id)
	{
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void assertBookButtons(MyActivity activity)
	{
		assertEquals("menu", activity.currentScreen);
		assertFalse(shows(activity, R.id.buttonGo));
		assertTrue(shows(activity, R.id.buttonOpenBook) && shows(activity, R.id.readButton)
				&& shows(activity, R.id.readFromClipboardButton));
	}

	@Test
	public void firstLaunchShowsOnlyGo()
	{
		MyActivity activity = App.launch();
		assertTrue(shows(activity, R.id.buttonGo));
		assertFalse(shows(activity, R.id.buttonOpenBook) || shows(activity, R.id.readButton)
				|| shows(activity, R.id.readFromClipboardButton) || shows(activity, R.id.adView));
		// The first log entry under the Tracker tag is expected to end with onCreate.
		assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.endsWith("onCreate"));
	}

	@Test
	public void launchAfterTheIntroShowsTheBookButtonsAndTheLastBook()
	{
		App.introSeen();
		App.prefs().edit().putString("previousBookName", "Books/a.txt").commit();
		MyActivity activity = App.launch();
		assertBookButtons(activity);
		assertEquals("Books/a.txt", App.text(activity, R.id.selectedTextView).getText().toString());
		assertTrue(shows(activity, R.id.adView));
		// Once the intro is seen, the ad view is expected to show and to have a background.
		assertNotNull(activity.findViewById(R.id.adView).getBackground());
	}

	@Test
	public void logoOffersTheIntroAgain()
	{
		App.introSeen();
		MyActivity activity = App.launch();
		activity.findViewById(R.id.readFromClipboardButton).performClick();
		// This test sets no clipboard text, and the read is expected to end back on the menu;
		// waitForMenu waits for the white plane to go before the logo is used.
		App.waitForMenu(activity);
		activity.findViewById(R.id.logo).performClick();
		// The negative button closes the replay offer and leaves the app on the menu.
		assertFalse(App.answer(AlertDialog.BUTTON_NEGATIVE).isShowing());
		assertEquals("menu", activity.currentScreen);

		activity.findViewById(R.id.logo).performClick();
		// The neutral button restarts the intro at its Tap to start prompt; backing out asks
		// again, and its neutral answer is expected to land on the book buttons.
		App.answer(AlertDialog.BUTTON_NEUTRAL);
		App.waitForReader(activity);
		assertEquals("Ta|p|tostart", App.word(activity));
		activity.onBackPressed();
		App.answer(AlertDialog.BUTTON_NEUTRAL);
		assertBookButtons(activity);
	}

	private static Dialog visitMenu()
	{
		// Reset clears the latest dialog, so a null result means that this launch showed no dialog
		// at all.
		ShadowDialog.reset();
		App.launch();
		return ShadowDialog.getLatestDialog();
	}

	private static void threeDaysPass()
	{
		// Moves the stored first-launch time back three days: 3 * 24 * 3600 * 1000L is 259200000
		// ms.
		long first = App.prefs().getLong("dateFirstLaunch", 0);
		App.prefs().edit().putLong("dateFirstLaunch", first - 3 * 24 * 3600 * 1000L).commit();
	}

	@Test
	public void rateDialogComesAfterSevenVisitsOverThreeDays()
	{
		App.introSeen();
		// The first visit is expected to store the first-launch time that threeDaysPass then moves
		// back.
		visitMenu();
		threeDaysPass();
		// Visits two to six show no dialog, even with three days gone; the seventh visit shows the
		// rating dialog.
		for (int visit = 2; visit < 7; visit++)
		{
			assertNull(visitMenu());
		}
		Dialog dialog = visitMenu();
		assertTrue(dialog.isShowing());
		// Remind me later closes the dialog and starts the count over: the next visit shows
		// nothing, and again three days and seven visits are needed.
		App.find(dialog.getWindow().getDecorView(), "Remind me later").performClick();
		assertFalse(dialog.isShowing());

		assertNull(visitMenu());
		threeDaysPass();
		for (int visit = 2; visit < 7; visit++)
		{
			visitMenu();
		}
		dialog = visitMenu();
		// Choosing to rate opens the store page for this package from the activity that the last
		// launch built, and the next visit shows no dialog.
		App.find(dialog.getWindow().getDecorView(), "Rate Sprint Reader").performClick();
		assertFalse(dialog.isShowing());
		assertEquals("market://details?id=com.org.sprintreader",
				shadowOf(App.controller.get()).getNextStartedActivity().getDataString());
		assertNull(visitMenu());
	}

	@Test
	public void rotatingRebuildsTheMenu()
	{
		App.introSeen();
		MyActivity activity = App.launch();
		App.rotate();
		// assertSame proves that no new activity was made, so the menu must be rebuilt in place;
		// the logo still opens its dialog afterwards.
		assertSame(activity, App.controller.get());
		assertBookButtons(activity);
		activity.findViewById(R.id.logo).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
