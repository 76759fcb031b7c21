/*
 * The Builder gathers a context, title and message through chained setters, and create() makes the
 * dialog, inflates its layout and writes the two texts into it.
 */
package com.rallera.customdialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.rallera.R;

/**
 * Dialog that shows a title and a message in R.layout.dialog_layout.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	/**
	 * Helper class for creating a custom dialog
	 */
	public static class Builder {

		private Context context;
		private String title;
		private String message;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public CustomDialog create() {
			CustomDialog dialog = new CustomDialog(context);
			// The content view has to be set first, since the two lookups below search it and find
			// nothing before.
			dialog.setContentView(R.layout.dialog_layout);
			((TextView) dialog.findViewById(R.id.title)).setText(title);
			((TextView) dialog.findViewById(R.id.message)).setText(message);
			return dialog;
		}
	}
}
