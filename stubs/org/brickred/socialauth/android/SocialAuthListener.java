// Stand-in for SocialAuth for Android's SocialAuthListener, which no registry here serves: the
// answer to a post or an upload.
package org.brickred.socialauth.android;

public interface SocialAuthListener<T>
{
	void onExecute(String provider, T t);

	void onError(SocialAuthError e);
}
