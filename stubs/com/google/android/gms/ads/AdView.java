// Stand-in for Google Mobile Ads' AdView, which no registry here serves: a view that layouts can
// hold, blank until loadAd, which fetches no ad and shows a plain grey placeholder instead.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View
{
	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void loadAd(AdRequest request)
	{
		setBackgroundColor(0xffdddddd);
	}
}
