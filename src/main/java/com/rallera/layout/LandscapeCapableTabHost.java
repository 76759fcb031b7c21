/*
 * Re-derives the layout from the tab widget's orientation before each measure pass: a vertical
 * widget turns its parent horizontal and takes only its content width, while a horizontal one
 * keeps the parent vertical at full width.
 */
package com.rallera.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

/**
 * Tab host used by the tab layouts; in landscape the activities stack its tab widget vertically,
 * and the host then lays the tab content out beside the widget instead of below it.
 */
public class LandscapeCapableTabHost extends TabHost {

	public LandscapeCapableTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		TabWidget tabs = getTabWidget();
		// getTabWidget is null until setup() has found the widget, so early measures skip this;
		// the widget's parent must be a LinearLayout for the cast below.
		if (tabs != null) {
			boolean beside = tabs.getOrientation() == LinearLayout.VERTICAL;
			((LinearLayout) tabs.getParent()).setOrientation(beside ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
			tabs.getLayoutParams().width = beside ? LayoutParams.WRAP_CONTENT : LayoutParams.FILL_PARENT;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
