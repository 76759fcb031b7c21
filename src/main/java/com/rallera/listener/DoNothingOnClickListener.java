/*
 * Dialog button listener that only dismisses its dialog, with no other effect.
 */
package com.rallera.listener;

import android.content.DialogInterface;

public class DoNothingOnClickListener implements DialogInterface.OnClickListener {
	
	public DoNothingOnClickListener() {
		super();
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
		
		return;
		
	}
}
