package com.rallera.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallera.R;
import com.rallera.Utils;
import com.rallera.activity.BaseTabActivity;

/**
 * Fills each row from labels and imageResources, paired by index. getCount follows labels alone,
 * so imageResources needs at least as many entries as labels.
 */
public class EfficientAdapter extends BaseAdapter implements Filterable {
	private LayoutInflater mInflater;
	private Bitmap mIcon1;
	private String[] labels;
	private Context context;
	private int[] imageResources;

	public EfficientAdapter(Context context, String[] labels,
			int[] imageResources) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.labels = labels;
		this.imageResources = imageResources;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary
		// calls
		// to findViewById() on each row.
		ViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to reinflate it. We only inflate a new View when the convertView
		// supplied
		// by ListView is null.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_dialog_item, null);

			// Creates a ViewHolder and store references to the two children
			// views
			// we want to bind data to.
			holder = new ViewHolder();
			holder.textLine = (TextView) convertView
					.findViewById(R.id.list_item_text);
			holder.iconLine = (ImageView) convertView
					.findViewById(R.id.list_item_image);
			// A click posts message code 30 to the hosting activity's handler, with the row
			// position as a decimal string. context must be a BaseTabActivity or the cast throws.
			// The position is read from the holder, which each bind updates, because a row view
			// is reused for other positions when the list scrolls.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((BaseTabActivity)context).getCommonViewUpdateHandler().sendMessage(Utils.createMessageFromObject(new String[]{((ViewHolder) v.getTag()).position+""},BaseTabActivity.DIALOG_COUNTRIES));
				}
			});
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextView
			// and the ImageView.
			holder = (ViewHolder) convertView.getTag();
		}

		// Bind the data efficiently with the holder.
		mIcon1 = BitmapFactory.decodeResource(context
				.getResources(), imageResources[position]);
		// decodeResource returns null when the resource cannot be decoded as a bitmap, and the row
		// then shows R.drawable.e0. The bitmap is decoded again on every bind.
		if(mIcon1 == null){
			mIcon1 = BitmapFactory.decodeResource(context
					.getResources(), R.drawable.e0);
		}
		holder.textLine.setText(labels[position]);
		holder.iconLine.setImageBitmap(mIcon1);
		holder.position = position;

		return convertView;
	}

	static class ViewHolder {
		TextView textLine;
		ImageView iconLine;
		int position;
	}

	@Override
	public Filter getFilter() {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getCount() {
		return labels.length;
	}

	@Override
	public Object getItem(int position) {
		return labels[position];
	}
}
