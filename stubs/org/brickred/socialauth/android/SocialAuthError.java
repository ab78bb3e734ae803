// Stand-in for SocialAuth for Android's SocialAuthError, which no registry here serves.
package org.brickred.socialauth.android;

public class SocialAuthError extends Exception
{
	public SocialAuthError(String message, Exception cause)
	{
		super(message, cause);
	}
}
