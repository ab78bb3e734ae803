// Stand-in for Google Analytics' Tracker, which no registry here serves: a hit goes to the log
// (tag "Tracker") with the screen name set before it, instead of to a server.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker
{
	private String screenName;

	public void setScreenName(String screenName)
	{
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit)
	{
		Log.i("Tracker", hit.get("&t") + " " + screenName);
	}
}
