package com.rallera.customdialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.rallera.R;
import com.rallera.adapter.EfficientAdapter;

/**
 * Dialog showing a fixed continent list through EfficientAdapter. Row clicks are reported by the
 * adapter, not by the dialog.
 */
public class ListCustomDialog extends Dialog {

	public ListCustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public ListCustomDialog(Context context) {
		super(context);
	}

	/**
	 * Helper class for creating a custom dialog
	 */
	public static class Builder {

		private String title;
		private View contentView;
		private Context context;
		private String message;

		public Builder(Context context, String title) {
			this.context = context;
			this.title = title;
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
			// getText returns a CharSequence, and the cast holds only for plain, unstyled string
			// resources.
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
			// Same cast rule as setMessage(int).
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
		public ListCustomDialog create() {
			// context must supply a LayoutInflater, and it must be a BaseTabActivity for the row
			// clicks to work.
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog
			final ListCustomDialog dialog = new ListCustomDialog(context);
			View layout = inflater.inflate(R.layout.list_dialog_layout, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// set the dialog title
			dialog.setTitle(title);

			final ListView continentsList = ((ListView) layout
					.findViewById(R.id.continents_list));
			// Labels and drawables pair by index, so both arrays must keep the same order and
			// length. The labels equal the FileInfosTree continent keys, and a row click sends
			// only its position.
			continentsList.setAdapter(new EfficientAdapter(context,
					new String[] { "Europe", "Asia", "Oceania", "Africa",
							"South America", "North America" },
					new int[] { R.drawable.europe, R.drawable.asia,
							R.drawable.oceania, R.drawable.africa,
							R.drawable.south_america, R.drawable.north_america }));

			// Replaces the content attached by addContentView with the same layout view.
			dialog.setContentView(layout);
			return dialog;
		}

		

		public View getContentView() {
			return contentView;
		}

		public String getTitle() {
			return title;
		}

		public String getMessage() {
			return message;
		}
	}
}
