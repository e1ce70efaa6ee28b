// Stand-in for the old AdMob SDK AdView: a plain "Ad" banner placeholder of fixed size that loads nothing; the ad unit id is not kept.
package com.google.ads;

import android.app.Activity;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		float dp = getResources().getDisplayMetrics().density;
		setWidth(Math.round(size.width * dp));
		setHeight(Math.round(size.height * dp));
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xFFE0E0E0);
		setTextColor(0xFF606060);
		setText("Ad");
	}

	public void loadAd(AdRequest request) {}
}
