/*
 * Long-press handler that stores the action's key on the activity and then opens the save-action
 * dialog. The activity must be a LoginTabActivity, or the cast fails.
 */
package com.rallera.listener;

import android.util.Log;
import android.view.View;

import com.rallera.activity.BaseTabActivity;
import com.rallera.activity.LoginTabActivity;
import com.rallera.data.Action;

public class SaveActionDetailsOnLongClickListener implements
		View.OnLongClickListener {
	
	private final Action action;
	private BaseTabActivity currentActivity;
	
	public SaveActionDetailsOnLongClickListener(Action action, BaseTabActivity currentActivity) {
		super();
		this.action = action;
		this.currentActivity = currentActivity;
	}

	public boolean onLongClick(View arg0) {
		Log.i(SaveActionDetailsOnLongClickListener.class.getName(), "action.getKey() = " + action.getKey());
		((LoginTabActivity) currentActivity).setActionDBKey(action.getKey());
		// The key is stored before the dialog is shown, so it is in place when the dialog is
		// built.
		currentActivity.showDialog(LoginTabActivity.DIALOG_IS_TO_SAVE_ACTION);
		
		// Returning true consumes the long press, so no ordinary click follows it.
		return true;
	}

}
