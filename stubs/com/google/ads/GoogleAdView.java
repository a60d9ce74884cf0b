package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad service's view (the ad service is not rebuilt here): a plain view that shows
 * a placeholder where the ad would be. showAds fetches nothing.
 */
public class GoogleAdView extends TextView {
	public GoogleAdView(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82));
		setTextColor(Color.BLACK);
		setGravity(Gravity.CENTER);
		setPadding(20, 10, 20, 10);
		setText("Ad");
	}

	public void showAds(AdSenseSpec spec) {
		setText(spec != null && spec.appName != null ? "Ad · " + spec.appName : "Ad");
	}
}
