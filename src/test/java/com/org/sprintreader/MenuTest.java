package com.org.sprintreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
	@Test
	public void firstLaunchShowsOnlyGo()
	{
		MyActivity activity = App.launch();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonGo).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.buttonOpenBook).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.readButton).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.readFromClipboardButton).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
		assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.endsWith("onCreate"));
	}
}
