// Stand-in for SocialAuth for Android's SocialAuthAdapter, which no registry here serves. No
// network service is reached: authorize signs in at once, and a status update or an image upload
// is refused (status 403, or onError) as a refusing service answers, unless a test's own call to
// setAccepting(true) made it accept. The text of the last status update is kept in lastStatus.
package org.brickred.socialauth.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

public class SocialAuthAdapter
{
	public enum Provider
	{
		TWITTER, FACEBOOK
	}

	private static boolean accepting;
	public static String lastStatus;

	private final DialogListener listener;
	private Provider provider;

	public SocialAuthAdapter(DialogListener listener)
	{
		this.listener = listener;
	}

	public static void setAccepting(boolean accept)
	{
		accepting = accept;
	}

	public void addProvider(Provider provider, int logo)
	{
	}

	public void addCallBack(Provider provider, String callBack)
	{
	}

	public void authorize(Context context, Provider provider)
	{
		this.provider = provider;
		listener.onComplete(new Bundle());
	}

	public void updateStatus(String message, SocialAuthListener<Integer> statusListener, boolean shareOption)
	{
		lastStatus = message;
		statusListener.onExecute(provider.name(), accepting ? 200 : 403);
	}

	public void uploadImageAsync(String message, String fileName, Bitmap bitmap, int quality,
			SocialAuthListener<Integer> uploadListener)
	{
		if (accepting && bitmap != null)
		{
			uploadListener.onExecute(provider.name(), 200);
		}
		else
		{
			uploadListener.onError(new SocialAuthError("Upload refused", null));
		}
	}
}
