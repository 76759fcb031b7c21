/*
 * Switches on focus, click and long-click handling in its only constructor, so each row built in
 * code can be selected and pressed.
 */
package com.rallera.layout;

import android.content.Context;
import android.widget.TableRow;

/**
 * Table row that takes focus, clicks and long clicks, so a whole row can be picked.
 */
public class FocusableTableRow extends TableRow {

	public FocusableTableRow(Context context) {
		super(context);
		setFocusable(true);
		setClickable(true);
		setLongClickable(true);
	}
}
