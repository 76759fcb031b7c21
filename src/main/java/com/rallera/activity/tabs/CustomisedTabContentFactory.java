/*
 * Turns a tab tag into that tab's view by matching "tab1" to "tab6" without regard to case and
 * calling the matching builder that a subclass supplies. It also has helpers that make a text view
 * in the activity open a help dialog when clicked.
 */
package com.rallera.activity.tabs;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.rallera.activity.BaseTabActivity;
import com.rallera.layout.LandscapeCapableTabHost;

public abstract class CustomisedTabContentFactory implements LandscapeCapableTabHost.TabContentFactory {

	@Override
	public View createTabContent(String tag) {
		View returnView = null;
		
		// Because case is ignored, "TAB1" and "Tab1" both reach createTabNo1; any tag outside tab1
		// to tab6 leaves returnView null.
		if ("tab1".equalsIgnoreCase(tag)) {
			returnView = createTabNo1();
		}
		else if ("tab2".equalsIgnoreCase(tag)) {
			returnView = createTabNo2();
		}
		else if ("tab3".equalsIgnoreCase(tag)) {
			returnView = createTabNo3();
		}
		else if ("tab4".equalsIgnoreCase(tag)) {
			returnView = createTabNo4();
		}
		else if ("tab5".equalsIgnoreCase(tag)) {
			returnView = createTabNo5();
		}
		else if ("tab6".equalsIgnoreCase(tag)) {
			returnView = createTabNo6();
		}
		
		return returnView;
	}

	protected abstract View createTabNo1();

	protected abstract View createTabNo2();

	protected abstract View createTabNo3();

	protected abstract View createTabNo4();

	protected abstract View createTabNo5();

	protected abstract View createTabNo6();

	protected void createHelpDialogListener(final Activity currentActivity, int helpUrlId) {
		// helpUrlId must name a TextView that is already in the activity's current layout, because
		// the result is cast and used at once.
		TextView helpLinkView1 = (TextView) currentActivity.findViewById(helpUrlId);
		helpLinkView1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				currentActivity.showDialog(BaseTabActivity.DIALOG_HELP);				
			}
		});		
	}

	/**
	 * Wired the same way as createHelpDialogListener, but the click shows DIALOG_HELP1 instead of
	 * DIALOG_HELP.
	 */
	protected void createHelpDialogListener1(final Activity currentActivity, int helpUrlId) {
		TextView helpLinkView1 = (TextView) currentActivity.findViewById(helpUrlId);
		helpLinkView1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				currentActivity.showDialog(BaseTabActivity.DIALOG_HELP1);				
			}
		});		
	}

}
