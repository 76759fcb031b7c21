/*
 * Builds a titled dialog that shows a plain string list and turns a row tap into a message for the
 * hosting activity. The Builder collects the title and items. create then inflates the layout,
 * fills the ListView through an ArrayAdapter and hands that ListView to the dialog, where
 * getListView can reach it. A tap posts the row position, as a decimal string, to the
 * BaseTabActivity's common handler with one of two message codes chosen by the title, so the
 * context given to the Builder must be a BaseTabActivity.
 */
package com.rallera.customdialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.rallera.R;
import com.rallera.Utils;
import com.rallera.activity.BaseTabActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SimpleListCustomDialog extends Dialog {
	/**
	 * Set only through setListView, which create calls; stays null for a dialog made with a
	 * constructor alone.
	 */
	ListView listView;

	public SimpleListCustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public SimpleListCustomDialog(Context context) {
		super(context);
	}

	/**
	 * Helper class for creating a custom dialog
	 */
	public static class Builder {

		private String[] listItems;
		String title;
		private View contentView;
		Context context;
		private String message;

		public Builder(Context context, String title, String[] listItems) {
			this.context = context;
			this.title = title;
			this.listItems = listItems;
		}

		public Builder(Context context, String title, List<String> listItems) {
			this.context = context;
			this.title = title;
			// Copies the list into a new array in iteration order, so later changes to the
			// caller's list do not reach the dialog.
			this.listItems = new String[listItems.size()];
			int i = 0;
			for (String currentString : listItems) {
				this.listItems[i] = currentString;
				i++;
			}
		}

		/**
		 * Set the Dialog message from String
		 * 
		 * @param message
		 * @return
		 */
		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * Set the Dialog message from resource
		 * 
		 * @param message
		 * @return
		 */
		public Builder setMessage(int message) {
			this.message = (String) context.getText(message);
			return this;
		}

		/**
		 * Set the Dialog title from resource
		 * 
		 * @param title
		 * @return
		 */
		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}

		/**
		 * Set the Dialog title from String
		 * 
		 * @param title
		 * @return
		 */
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		/**
		 * Set a custom content view for the Dialog.
		 * 
		 * @param v
		 * @return
		 */
		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		/**
		 * Create the custom dialog
		 */
		public SimpleListCustomDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog
			final SimpleListCustomDialog dialog = new SimpleListCustomDialog(
					context);
			View layout = inflater.inflate(R.layout.simple_list_dialog_layout,
					null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// set the dialog title
			dialog.setTitle(title);
			final ListView itemsList = ((ListView) layout
					.findViewById(R.id.simple_list));
			ArrayList<String> tmpList = new ArrayList<String>();
			// Arrays.asList alone gives a fixed-size view backed by listItems; copying it into an
			// ArrayList lets the adapter own data it can grow or shrink without writing into
			// listItems.
			tmpList.addAll(Arrays.asList(listItems));
			itemsList.setAdapter(new ArrayAdapter<String>(context,
							R.layout.simple_list_dialog_item,
							R.id.simple_list_item_text, tmpList));
			itemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// An exact "Countries" title sends DIALOG_CITIES and any other title sends
					// DIALOG_DOWNLOADING_MAP. The title is read at click time, so setTitle calls
					// made after create still affect this; a null title makes compareTo throw.
					if("Countries".compareTo(title)==0){
						((BaseTabActivity)context).getCommonViewUpdateHandler().sendMessage(Utils.createMessageFromObject(new String[]{position+""},BaseTabActivity.DIALOG_CITIES));			
					} else {
						((BaseTabActivity)context).getCommonViewUpdateHandler().sendMessage(Utils.createMessageFromObject(new String[]{position+""},BaseTabActivity.DIALOG_DOWNLOADING_MAP));
					}
				}
			});

			// This calls the Builder's own setContentView, storing the layout in contentView so
			// getContentView returns it; the dialog already holds the layout through
			// addContentView.
			setContentView(layout);
			dialog.setListView(itemsList);
			return dialog;
		}

		public View getContentView() {
			return contentView;
		}

		public String getTitle() {
			return title;
		}

		public String[] getListItems() {
			return listItems;
		}

		/**
		 * Affects only later create calls; a dialog already built keeps its adapter's copy.
		 */
		public void setListItems(String[] listItems) {
			this.listItems = listItems;
		}

		public String getMessage() {
			return message;
		}
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public ListView getListView() {
		return listView;
	}
}
