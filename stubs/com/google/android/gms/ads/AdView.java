// Stand-in for Google Mobile Ads' AdView, which no registry here serves: a plain grey
// placeholder view that layouts can hold. loadAd fetches no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View
{
	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setBackgroundColor(0xffdddddd);
	}

	public void loadAd(AdRequest request)
	{
	}
}
