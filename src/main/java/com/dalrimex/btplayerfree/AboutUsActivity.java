/*
 * Shows the about screen and turns taps into intents: the logo and two website buttons open one of
 * two web addresses in a browser, and the mail text opens a mail draft to the address it shows.
 */
package com.dalrimex.btplayerfree;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * About the maker: its websites and its mail address.
 */
public class AboutUsActivity extends Activity implements View.OnClickListener {
	/**
	 * Opened by both the logo button and its website button, since both fall to the default case
	 * of onClick.
	 */
	private static final String WEBSITE_DALRIMEX = "http://www.dalrimex.example/";
	private static final String WEBSITE_ANALYTIX = "http://www.analytix.example/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);
		findViewById(R.id.button_dalrimex_logo).setOnClickListener(this);
		findViewById(R.id.button_website_dalrimex).setOnClickListener(this);
		findViewById(R.id.button_website_analytix).setOnClickListener(this);
		findViewById(R.id.dragomirovEmailTextView).setOnClickListener(this);
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_website_analytix:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WEBSITE_ANALYTIX)));
			break;
		case R.id.dragomirovEmailTextView:
			// The recipient is read from the tapped view's own text, so editing that text in the
			// layout changes the address; the cast holds because this id is bound to a TextView.
			String address = ((TextView) view).getText().toString();
			startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
			break;
		default:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WEBSITE_DALRIMEX)));
			break;
		}
	}
}
