// Stand-in for the ad service's banner view: an empty frame that layouts can hold.
// It shows no ad and, like an empty banner, wraps to no room.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context, AttributeSet attributes) {
		super(context, attributes);
	}

	/**
	 * Asks for no ad: the banner stays empty.
	 */
	public void loadAd(AdRequest request) {
	}
}
