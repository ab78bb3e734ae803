package com.org.sprintreader;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, as Android launches it and prints what the screen then
 * shows. With -Dtext="..." it is started as another app's share of that plain text.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	@Test
	public void start()
	{
		String text = System.getProperty("text");
		MyActivity activity;
		if (text == null)
		{
			activity = App.launch();
		}
		else
		{
			activity = App.launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
			App.waitForReader(activity);
			App.pass(300);
		}
		System.out.println("---- " + activity.currentScreen + " ----");
		System.out.print(App.shown(activity.getWindow().getDecorView()));
	}
}
