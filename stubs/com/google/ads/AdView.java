// Stand-in for the ad service's banner view: a plain View that layouts can hold. It shows no ad.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attributes) {
		super(context, attributes);
	}

	/**
	 * Asks for no ad: the banner stays empty.
	 */
	public void loadAd(AdRequest request) {
	}
}
