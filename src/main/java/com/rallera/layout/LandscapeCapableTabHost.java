package com.rallera.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * Tab host used by the tab layouts; in landscape the activities stack its tab widget vertically.
 */
public class LandscapeCapableTabHost extends TabHost {

	public LandscapeCapableTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
