/*
 * Returns the layout's tab host already cast to LandscapeCapableTabHost; a layout holding a plain
 * TabHost makes that cast throw.
 */
package com.rallera.activity;

import com.rallera.layout.LandscapeCapableTabHost;

/**
 * Tab activity whose layout holds a LandscapeCapableTabHost as @android:id/tabhost.
 */
public class TabActivity extends android.app.TabActivity {

	@Override
	public LandscapeCapableTabHost getTabHost() {
		return (LandscapeCapableTabHost) super.getTabHost();
	}
}
