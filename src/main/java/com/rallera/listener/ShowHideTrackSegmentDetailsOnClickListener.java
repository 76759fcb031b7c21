/*
 * Expands or collapses the details row under one track-segment row when its "[ + ]"/"[ - ]" cell
 * is clicked. The expanded or collapsed state lives only in that cell's text. Expanding reloads
 * the segment by the key in the cell's tag and writes one line per location into a new text view:
 * elapsed time, scaled distance and speed.
 */
package com.rallera.listener;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.rallera.DatabasePublisher;
import com.rallera.R;
import com.rallera.Utils;
import com.rallera.activity.BaseTabActivity;
import com.rallera.data.GPSData;
import com.rallera.data.TrackSegment;

public class ShowHideTrackSegmentDetailsOnClickListener implements View.OnClickListener {

	final private TableLayout tableTrackSegments;
	final private TableRow trTrackSegment;
	final private BaseTabActivity currentActivity;

	public ShowHideTrackSegmentDetailsOnClickListener(TableLayout tableTrackSegments, TableRow trTrackSegment, BaseTabActivity currentActivity) {
		this.tableTrackSegments = tableTrackSegments;
		this.trTrackSegment = trTrackSegment;
		this.currentActivity = currentActivity;
	}

	@Override
	public void onClick(View view) {
		TextView plusOrMinusView = (TextView) view;

		int segmentRowIndex = tableTrackSegments.indexOfChild(trTrackSegment);
		// Relies on the table layout that populateSummaryView builds, in which the hidden details
		// row follows the segment row directly.
		TableRow nextRow = (TableRow) tableTrackSegments.getChildAt(segmentRowIndex + 1);

		if ("[ + ]".equalsIgnoreCase(plusOrMinusView.getText().toString())) {
			plusOrMinusView.setText("[ - ]");

			// Reloads the segment and its locations from the database by the tagged key instead of
			// reusing the objects loaded for the table.
			DatabasePublisher dbPublisher = DatabasePublisher.getDatabasePublisher(currentActivity.getApplicationContext());
			Log.i(ShowHideTrackSegmentDetailsOnClickListener.class.getName(), "((Long) plusOrMinusView.getTag()).longValue() = " + ((Long) plusOrMinusView.getTag()).longValue());
			TrackSegment trackSegmentToShow = dbPublisher.getTrackSegmentById((Long) plusOrMinusView.getTag());
			trackSegmentToShow.setLocations(dbPublisher.getLocationsByTrackSegementId(trackSegmentToShow.getKey()));

			TextView textDetails = new TextView(currentActivity);
			textDetails.setTextAppearance(currentActivity, R.style.TrackSegmentDetails);
			// Zero width with weight 1.0 lets the text fill the whole details row.
			nextRow.addView(textDetails, new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));

			nextRow.setVisibility(View.VISIBLE);

			StringBuffer textBuffer = null;
			if (trackSegmentToShow.getLocations() != null) {
				// Sizes the buffer at roughly 50 characters per location line.
				textBuffer = new StringBuffer(trackSegmentToShow.getLocations().size() * 50);
			} else {
				textBuffer = new StringBuffer();
			}
			for (GPSData location : trackSegmentToShow.getLocations()) {
				// Elapsed time in hours, split by flooring. For example, 1.5125 gives 1 hour;
				// 0.5125 × 60 = 30.75 gives 30 minutes; 0.75 × 60 = 45 gives 45 seconds.
				double timeTemp = location.getTimeFromStart();
				long timeHours = Math.round(Math.floor(timeTemp));
				timeTemp = (timeTemp - timeHours) * 60;
				long timeMinutes = Math.round(Math.floor(timeTemp));
				long timeSeconds = Math.round(Math.floor((timeTemp - timeMinutes) * 60));

				Log.i(ShowHideTrackSegmentDetailsOnClickListener.class.getName(), "Adding location record");

				// The distance is multiplied by 1000 and rounded, so 2.3456 is printed as 2346.
				textBuffer.append(Utils.formatTime((int) timeHours, (int) timeMinutes, (int) timeSeconds) + " " + Math.round(location.getDistanceFromStart() * 1000) + " "
						+ Utils.formatDouble2Digits(location.getSpeed()) + "\n");
			}

			textDetails.setText(textBuffer);
		} else {
			plusOrMinusView.setText("[ + ]");
			// Removing the text view means the next expand adds exactly one fresh view instead of
			// stacking a second one.
			nextRow.removeAllViews();
			nextRow.setVisibility(View.GONE);
		}
	}

}
