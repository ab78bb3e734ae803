package com.org.sprintreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: starts MyActivity as Android does and drives it as a person would. */
class App
{
	static MyActivity launch()
	{
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	static ActivityController<MyActivity> controller;

	static MyActivity launch(Intent intent)
	{
		controller = Robolectric.buildActivity(MyActivity.class, intent).setup();
		idle();
		return controller.get();
	}

	/** Starts the app with the intro seen and opens the clipboard's text in the reader. */
	static MyActivity readClipboard(String text)
	{
		introSeen();
		MyActivity activity = launch();
		((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
		activity.findViewById(R.id.readFromClipboardButton).performClick();
		waitForReader(activity);
		return activity;
	}

	static void waitForReader(MyActivity activity)
	{
		until(() -> "screen".equals(activity.currentScreen) && activity.findViewById(R.id.downButton) != null);
	}

	/** Waits until a load has ended back on the menu, whose white plane is hidden again. */
	static void waitForMenu(MyActivity activity)
	{
		until(() -> activity.findViewById(R.id.whitePlane).getVisibility() == View.GONE);
	}

	/** Presses a button of the dialog on top and returns that dialog. */
	static AlertDialog answer(int button)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		idle();
		return dialog;
	}

	/** Turns the device: the manifest hands the change to onConfigurationChanged. */
	static void rotate()
	{
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		idle();
	}

	static SharedPreferences prefs()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences(MyActivity.PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** The view under root that shows the given text. */
	static View find(View root, String text)
	{
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
		{
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
		{
			View found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/** Marks the intro as seen in the app's own preferences, as its about-replay dialog does. */
	static void introSeen()
	{
		prefs().edit().putBoolean("seenIntoduce", true).commit();
	}

	/** w0 w1 ... with a sentence and a line ending every tenth word. */
	static String numbered(int count)
	{
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < count; i++)
		{
			text.append("w").append(i).append(i % 10 == 9 ? ".\n" : " ");
		}
		return text.toString();
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets real time pass for the app's executors and runs what they posted. */
	static void pass(long millis)
	{
		long end = System.currentTimeMillis() + millis;
		do
		{
			sleep(5);
			idle();
		}
		while (System.currentTimeMillis() < end);
	}

	static void until(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(5);
			idle();
		}
	}

	/** Moves the main looper's clock on, for the app's delayed posts. */
	static void later(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static void touch(View view, int action, float x, float y)
	{
		touch(view, action, x, y, 0);
	}

	static void touch(View view, int action, float x, float y, long time)
	{
		MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	static void tap(View view)
	{
		touch(view, MotionEvent.ACTION_DOWN, 1, 1);
		touch(view, MotionEvent.ACTION_UP, 1, 1);
	}

	/** Open book: taps the listed items in turn in the file chooser Main, which hands its result back. */
	static void chooseBook(MyActivity activity, String... items)
	{
		activity.findViewById(R.id.buttonOpenBook).performClick();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Main.class.getName(), request.getComponent().getClassName());
		Main main = Robolectric.buildActivity(Main.class, request).setup().get();
		ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		for (String item : items)
		{
			pick(list, item);
		}
		assertTrue(main.isFinishing());
		shadowOf(activity).receiveResult(request, shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
		idle();
	}

	private static void pick(ListView list, String item)
	{
		idle();
		for (int i = 0; i < list.getCount(); i++)
		{
			if (item.equals(list.getItemAtPosition(i)))
			{
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(item + " not listed");
	}

	/** Holds a finger on the reader at x for the given real time. */
	static void hold(MyActivity activity, float x, long millis)
	{
		View area = activity.findViewById(R.id.downButton);
		touch(area, MotionEvent.ACTION_DOWN, x, 100);
		later(600);
		pass(millis);
		touch(area, MotionEvent.ACTION_UP, x, 100);
		idle();
	}

	/** Drags a seek bar to the given part of its length. */
	static void drag(SeekBar bar, float part)
	{
		idle();
		float x = bar.getPaddingLeft() + part * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		touch(bar, MotionEvent.ACTION_DOWN, x, 1);
		touch(bar, MotionEvent.ACTION_MOVE, x, 1);
		touch(bar, MotionEvent.ACTION_UP, x, 1);
		idle();
	}

	static TextView text(MyActivity activity, int id)
	{
		return (TextView) activity.findViewById(id);
	}

	/** The word on the reader: its left part, pivot letter and right part. */
	static String word(MyActivity activity)
	{
		return text(activity, R.id.leftText).getText() + "|" + text(activity, R.id.centalLetter).getText() + "|"
				+ text(activity, R.id.rightText).getText();
	}

	/** The texts of the views that show, in layout order. */
	static String shown(View view)
	{
		StringBuilder out = new StringBuilder();
		if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				out.append(shown(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}

	private static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}
}
