/*
 * On each click, trims the clicked TextView's text and starts an ACTION_VIEW intent for it from
 * the held activity, so whatever app handles that address opens it.
 */
package com.rallera.listener;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

/**
 * Opens the address that the clicked link shows.
 */
public class UrlOpenerOnClickListener implements View.OnClickListener {

	private Activity activity;

	public UrlOpenerOnClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		String url = ((TextView) view).getText().toString().trim();
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
