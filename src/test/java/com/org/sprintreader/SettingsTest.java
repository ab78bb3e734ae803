/*
 * Covers the settings screen opened from the reader. The tests cover font sizes, colours, the
 * speed bar and its unlock rows, the buy button, the promo upload that unlocks higher speeds, the
 * share offer at the end of a long text, and rotation. Each test first gets the reader on screen,
 * through openSettings or readClipboard. Changes are checked on the sample views, then after back
 * on the reader and in the preferences. SocialAuthAdapter posts fail while its accepting flag is
 * false; when it is true they succeed and record their status.
 */
package com.org.sprintreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.brickred.socialauth.android.SocialAuthAdapter;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	private MyActivity activity;

	/**
	 * setAccepting is called on the class, so its state outlives a test; turning it off after each
	 * test keeps one test's accepting state out of the next.
	 */
	@After
	public void refusePosts()
	{
		SocialAuthAdapter.setAccepting(false);
	}

	private void openSettings()
	{
		// Thirty numbered words put text on the reader, and settings opened from there report the
		// screen name settingsFromScreen.
		activity = App.readClipboard(App.numbered(30));
		activity.findViewById(R.id.settingsButton).performClick();
		assertEquals("settingsFromScreen", activity.currentScreen);
	}

	private View view(int id)
	{
		return activity.findViewById(id);
	}

	private String label(int id)
	{
		return App.text(activity, id).getText().toString();
	}

	private boolean unlockRowsShow()
	{
		return view(R.id.tableRowAccessText1).getVisibility() == View.VISIBLE
				&& view(R.id.tableRowAccessButtons).getVisibility() == View.VISIBLE;
	}

	private static View inDialog(String text)
	{
		return App.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), text);
	}

	private void type(int id, String text)
	{
		// Clearing the toasts before each edit lets a test assert the toast, or its absence, for
		// that edit alone.
		ShadowToast.reset();
		((EditText) view(id)).setText(text);
	}

	@Test
	public void settingsChangeTheSampleAndTheReader()
	{
		openSettings();
		SharedPreferences prefs = App.prefs();
		// Defaults fix the starting values: size 18, left sample colour 0xff747474 and speed
		// progress 50.
		view(R.id.defaultsButton).performClick();
		assertEquals("18", label(R.id.fontSizeField));
		assertEquals(0xff747474, App.text(activity, R.id.sampleLeft).getCurrentTextColor());
		assertEquals(50, ((SeekBar) view(R.id.readSpeedSeekBar)).getProgress());

		type(R.id.fontSizeField, "24");
		assertEquals(24f, App.text(activity, R.id.sampleLeft).getTextSize(), 0f);
		assertEquals(24, prefs.getInt("textSize", 0));
		// Text that is not a number shows Wrong number; an empty field shows no toast at all.
		type(R.id.fontSizeField, "big");
		assertEquals("Wrong number", ShadowToast.getTextOfLatestToast());
		type(R.id.fontSizeField, "");
		assertNull(ShadowToast.getLatestToast());
		type(R.id.bgFontSizeField, "12");
		assertEquals(12, prefs.getInt("bgTextSize", 0));

		// At 0.9 of the bar the unlock rows show and the speed reads 334; at 0.6 the rows hide and
		// the speed reads 294.
		App.drag((SeekBar) view(R.id.readSpeedSeekBar), 0.9f);
		assertTrue(unlockRowsShow());
		assertEquals("334", label(R.id.normWpmTextView));
		assertEquals(View.VISIBLE, view(R.id.normWpmPTV).getVisibility());
		App.drag((SeekBar) view(R.id.readSpeedSeekBar), 0.6f);
		assertFalse(unlockRowsShow());
		assertEquals("294", label(R.id.normWpmTextView));

		// Unchecking brackets hides the sample's top bracket and stores false; the fading box is
		// clicked now for the textFadingEnabled check at the end.
		view(R.id.bracketsCheckBox).performClick();
		assertEquals(View.INVISIBLE, view(R.id.sampleBracketsTopRL).getVisibility());
		assertFalse(prefs.getBoolean("showBrackets", true));
		view(R.id.textFadingCheckBox).performClick();

		// The colour buttons are pressed with a bare touch down, which is expected to open the
		// picker dialog.
		int[] buttons = {R.id.textColorButton, R.id.mainLetterColorButton, R.id.bgTextColorButton, R.id.bgColorButton};
		int[] colors = new int[4];
		for (int i = 0; i < 4; i++)
		{
			App.touch(view(buttons[i]), MotionEvent.ACTION_DOWN, 1, 1);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			ColorPicker picker = (ColorPicker) dialog.findViewById(R.id.picker);
			App.idle();
			// The angle (i + 0.5) * π / 2 gives 45, 135, 225 and 315 degrees for i from 0 to 3, 20
			// px inside the wheel's edge, so each button gets a colour from a different quarter of
			// the wheel.
			double angle = (i + 0.5) * Math.PI / 2;
			float radius = picker.getWidth() / 2f - 20;
			float x = picker.getWidth() / 2f + radius * (float) Math.cos(angle);
			float y = picker.getHeight() / 2f + radius * (float) Math.sin(angle);
			App.touch(picker, MotionEvent.ACTION_DOWN, x, y);
			App.touch(picker, MotionEvent.ACTION_MOVE, x, y);
			App.touch(picker, MotionEvent.ACTION_UP, x, y);
			App.idle();
			// The colour is read from the picker before OK, which is expected to apply it.
			colors[i] = picker.getColor();
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			App.idle();
		}
		// In order, the colours belong to the right sample text, the pivot letter, the context and
		// the background.
		assertEquals(colors[0], App.text(activity, R.id.sampleRight).getCurrentTextColor());
		assertEquals(colors[1], App.text(activity, R.id.sampleCenter).getCurrentTextColor());
		assertEquals(colors[2], App.text(activity, R.id.sampleDown).getCurrentTextColor());
		assertEquals(colors[3], ((ColorDrawable) view(R.id.sampleLinearLayout).getBackground()).getColor());

		// Back returns to the reader with the new size and colours; the speed reads 294 wpm and
		// upNick is invisible.
		activity.onBackPressed();
		assertEquals("screen", activity.currentScreen);
		assertEquals(24f, App.text(activity, R.id.leftText).getTextSize(), 0f);
		assertEquals(colors[0], App.text(activity, R.id.leftText).getCurrentTextColor());
		assertEquals(colors[1], App.text(activity, R.id.centalLetter).getCurrentTextColor());
		assertEquals(colors[3], prefs.getInt("bgColor", 0));
		assertEquals("294 wpm", label(R.id.screenWpmTV));
		assertEquals(View.INVISIBLE, view(R.id.upNick).getVisibility());
		assertTrue(prefs.getBoolean("textFadingEnabled", false));
	}

	private void addActivityFor(String uri)
	{
		// Registers an activity for a VIEW of this URI; with checkActivities on, other intents do
		// not resolve.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = uri;
		info.activityInfo.name = uri;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
	}

	@Test
	public void buyOpensTheStoreOrElseTheWebPage()
	{
		openSettings();
		// While only the web URI resolves, the button must open the web page; once the store URI
		// resolves too, it must open the store.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		String web = "http://play.google.com/store/apps/details?id=com.org.sprintreaderpro";
		String store = "market://details?id=com.org.sprintreaderpro";
		addActivityFor(web);
		App.touch(view(R.id.paidVerButton), MotionEvent.ACTION_DOWN, 1, 1);
		assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
		addActivityFor(store);
		App.touch(view(R.id.paidVerButton), MotionEvent.ACTION_DOWN, 1, 1);
		assertEquals(store, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	private void tellFriends(String network)
	{
		App.find(activity.getWindow().getDecorView(), network).performClick();
		// The neutral button closes the dialog that follows the network button.
		App.answer(AlertDialog.BUTTON_NEUTRAL);
	}

	@Test
	public void onlyAnAcceptedPromoUploadUnlocksHigherSpeeds()
	{
		openSettings();
		assertNotNull(view(R.id.adView2).getBackground());
		SeekBar bar = (SeekBar) view(R.id.readSpeedSeekBar);
		App.drag(bar, 0.9f);
		// A refused upload leaves the speed capped: at 0.8 the rows still show, the speed stays
		// 334 and socialUsed stays false.
		tellFriends("Twitter");
		App.drag(bar, 0.8f);
		assertTrue(unlockRowsShow());
		assertEquals("334", label(R.id.normWpmTextView));
		assertFalse(App.prefs().getBoolean("socialUsed", false));

		SocialAuthAdapter.setAccepting(true);
		// An accepted upload stores socialUsed, after which 0.9 of the bar reaches 374 with no
		// unlock rows.
		tellFriends("Facebook");
		assertTrue(App.prefs().getBoolean("socialUsed", false));
		App.drag(bar, 0.9f);
		assertFalse(unlockRowsShow());
		assertEquals("374", label(R.id.normWpmTextView));

		// Reopening the settings shows the second buy button and its row in place of the first,
		// and the ad loses its background.
		activity.onBackPressed();
		activity.findViewById(R.id.settingsButton).performClick();
		assertEquals(View.GONE, view(R.id.paidVerButton).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.paidVerButton2).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.rowPaidButton).getVisibility());
		assertNull(view(R.id.adView2).getBackground());
	}

	@Test
	public void endOfALongTextOffersToShareIt()
	{
		activity = App.readClipboard(App.numbered(210));
		// Jumping to the end of the 210 words and holding reaches the end dialog, which reports
		// the word count and 450 wpm.
		App.drag((SeekBar) view(R.id.seekBar), 1f);
		App.touch(view(R.id.downButton), MotionEvent.ACTION_DOWN, 300, 100);
		App.later(600);
		App.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		App.touch(view(R.id.downButton), MotionEvent.ACTION_UP, 300, 100);
		assertEquals("You are awesome!\nYou have just read the text of 210 words on 450 wpm speed!",
				((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.endedReadingTextView)).getText().toString());

		inDialog("Share").performClick();
		EditText post = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.postText);
		assertEquals("I've just read a text of 210 words at 450 wpm speed using Sprint Reader!\nIt's awesome!",
				post.getText().toString());
		// Posting while refused shows the error toast; once accepting, the edited text is what the
		// adapter records as its last status.
		inDialog("Twitter").performClick();
		assertEquals("Message not posted, error", ShadowToast.getTextOfLatestToast());

		SocialAuthAdapter.setAccepting(true);
		post.setText("Read 210 words!");
		inDialog("Facebook").performClick();
		assertEquals("Message posted", ShadowToast.getTextOfLatestToast());
		assertEquals("Read 210 words!", SocialAuthAdapter.lastStatus);
	}

	@Test
	public void rotatingTheSettingsRebuildsThem()
	{
		openSettings();
		// Rotation keeps the same activity on the settings with the default size 18; back resumes
		// on w0, which has an empty left part, and holding then moves on.
		App.rotate();
		assertSame(activity, App.controller.get());
		assertEquals("settingsFromScreen", activity.currentScreen);
		assertEquals("18", label(R.id.fontSizeField));
		activity.onBackPressed();
		assertEquals("screen", activity.currentScreen);
		assertEquals("|w|0", App.word(activity));
		App.hold(activity, 300, 1500);
		assertNotEquals("|w|0", App.word(activity));
	}
}
