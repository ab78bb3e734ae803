// Stand-in for SocialAuth for Android's DialogListener, which no registry here serves: what the
// sign-in tells its caller.
package org.brickred.socialauth.android;

import android.os.Bundle;

public interface DialogListener
{
	void onComplete(Bundle values);

	void onError(SocialAuthError error);

	void onCancel();

	void onBack();
}
