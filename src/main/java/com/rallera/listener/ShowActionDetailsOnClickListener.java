/*
 * Handles a click on an action row by loading that action's GPS locations and filling the detail
 * screen of the activity with them. The row's tag supplies the action key. The locations feed the
 * summary text, the track-segment table built by the static populateSummaryView, an optional map
 * download thread, and the speed and altitude graph. The activity must be a LoginTabActivity,
 * because the code casts to it. Each track segment adds three table rows: the segment row, a
 * hidden details row, and a separator line. ShowHideTrackSegmentDetailsOnClickListener relies on
 * the details row following its segment row directly.
 */
package com.rallera.listener;

import android.os.Debug;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.rallera.DatabasePublisher;
import com.rallera.R;
import com.rallera.Utils;
import com.rallera.activity.BaseTabActivity;
import com.rallera.activity.LoginTabActivity;
import com.rallera.data.Action;
import com.rallera.data.GPSData;
import com.rallera.data.TrackSegment;
import com.rallera.graph.TargetGraphView;
import com.rallera.service.MapDownloadLoopThread;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ShowActionDetailsOnClickListener implements View.OnClickListener {

	private final DatabasePublisher dbPublisher;
	private final Action action;
	/**
	 * Used for view lookups, shared image arrays and map state, and for storing the map download
	 * thread the listener may create.
	 */
	private BaseTabActivity currentActivity;

	public ShowActionDetailsOnClickListener(DatabasePublisher dbPublisher, Action action, BaseTabActivity currentActivity) {
		super();
		this.dbPublisher = dbPublisher;
		this.action = action;
		this.currentActivity = currentActivity;
	}

	@Override
	public void onClick(final View viewRow) {
		// Logs the native heap size, allocated and free figures before the action's locations are
		// loaded.
		Log.i(ShowActionDetailsOnClickListener.class.getName(), "Debug.getNativeHeapSize() " + Debug.getNativeHeapSize() + " Debug.getNativeHeapAllocatedSize() "
				+ Debug.getNativeHeapAllocatedSize() + " Debug.getNativeHeapFreeSize() " + Debug.getNativeHeapFreeSize());
		// Only a request to the VM; whether a collection actually runs is up to the runtime.
		System.gc();
		// The row tag must be a Long: another type throws ClassCastException and a null tag throws
		// NullPointerException on unboxing.
		long actionKey = (Long) viewRow.getTag();
		ArrayList<GPSData> locationsByActionId = dbPublisher.getLocationsByActionId(actionKey);

		// The summary table is rebuilt before the key is handed to the activity, so the map and
		// graph views are populated after the table.
		populateSummaryView(actionKey, currentActivity, action, locationsByActionId, dbPublisher);

		createAndStartMapDownloadIfRequired(locationsByActionId);

		((LoginTabActivity) currentActivity).setActionDBKey(actionKey);
		((LoginTabActivity) currentActivity).populateMapAndGraphViews();

		RelativeLayout detailsView = (RelativeLayout) currentActivity.findViewById(R.id.login_layout_details02);

		TargetGraphView graphView = (TargetGraphView) currentActivity.findViewById(R.id.Graph02);
		// Speeds go to the main value series and altitudes to the second series of the same graph.
		graphView.setValues(Utils.getSpeedsArrayByLocations(locationsByActionId));
		graphView.setrValues(Utils.getAltitudesArrayByLocations(locationsByActionId));

		graphView.setOnTouchListener(new SwipeHorisontalDetector(currentActivity));
		// The overlay accepts swipes in all directions, while the graph and details view react
		// only to horizontal flings.
		View overlay = currentActivity.setupImageOverlayVariableAlpha(128);
		overlay.setOnTouchListener(new SwipeAllDirectionsDetector(currentActivity));
		detailsView.setOnTouchListener(new SwipeHorisontalDetector(currentActivity));

		// Marks the clicked row as selected.
		viewRow.setBackgroundResource(R.drawable.button_blue);

	}

	/**
	 * Shows the action text, then clears and refills the segment table from the database. For each
	 * segment it loads that segment's locations by action key and order, builds a row of five
	 * columns, and adds a hidden details row and a one-pixel separator under it. Public and
	 * static, so it needs no listener instance.
	 */
	public static void populateSummaryView(long actionKey, BaseTabActivity currentActivity, final Action action, ArrayList<GPSData> locationsByActionId,
			DatabasePublisher dbPublisher) {
		TextView detailsSummary = (TextView) currentActivity.findViewById(R.id.login_view_details_summary);
		detailsSummary.setText(action.toString());
		ArrayList<TrackSegment> trackSegmentsByActionId = dbPublisher.getTrackSegmentsByActionId(actionKey);
		final TableLayout tableTrackSegments = (TableLayout) currentActivity.findViewById(R.id.login_view_table_tracksegments);
		// Clearing first keeps repeated clicks from appending a second copy of the rows.
		tableTrackSegments.removeAllViews();
		// With no segments the table stays empty, and the activity's speed arrays and layout
		// visibility are left unchanged, because those steps run inside the loop.
		for (TrackSegment trackSegment : trackSegmentsByActionId) {

			TableRow trTrackSegment = new TableRow(currentActivity);

			trTrackSegment.setBackgroundColor(currentActivity.getResources().getColor(android.R.color.white));
			trTrackSegment.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			TextView plusMinusView = new TextView(currentActivity);
			TextView startTimeView = new TextView(currentActivity);
			TextView endTimeView = new TextView(currentActivity);
			TextView distanceView = new TextView(currentActivity);
			TextView speedView = new TextView(currentActivity);

			trackSegment.setLocations(dbPublisher.getLocationsByActionIdAndTrackSegement(actionKey, trackSegment.getOrderInAction()));

			// The segment key stored in the tag lets the show/hide listener reload this segment
			// from the database.
			plusMinusView.setTag(new Long(trackSegment.getKey()));
			plusMinusView.setBackgroundResource(R.drawable.button_yellow);
			plusMinusView.setOnClickListener(new ShowHideTrackSegmentDetailsOnClickListener(tableTrackSegments, trTrackSegment, currentActivity));

			// Pattern of hours:minutes:seconds followed by day/month/two-digit year.
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd/MM/yy");

			plusMinusView.setText("[ + ]");
			plusMinusView.setTextAppearance(currentActivity, R.style.TableTextLarge);
			startTimeView.setTextAppearance(currentActivity, R.style.TableText);
			endTimeView.setTextAppearance(currentActivity, R.style.TableText);
			distanceView.setTextAppearance(currentActivity, R.style.TableText);
			speedView.setTextAppearance(currentActivity, R.style.TableText);

			startTimeView.setText(dateFormat.format(trackSegment.getStartTime()));
			endTimeView.setText(dateFormat.format(trackSegment.getEndTime()));
			distanceView.setText(trackSegment.getDistance() + "");
			speedView.setText(Utils.formatDouble2Digits(trackSegment.getSpeed()) + "");

			// Width 0 with weight 0.2 on each of the five columns splits the row width equally
			// between them.
			trTrackSegment.addView(plusMinusView, new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.2f));
			trTrackSegment.addView(startTimeView, new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.2f));
			trTrackSegment.addView(endTimeView, new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.2f));
			trTrackSegment.addView(distanceView, new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.2f));
			trTrackSegment.addView(speedView, new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.2f));

			tableTrackSegments.addView(trTrackSegment, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			// Must be added directly after its segment row, because the show/hide listener finds
			// it at the segment's index plus one.
			TableRow trDetails = new TableRow(currentActivity);
			trDetails.setVisibility(View.GONE);

			trDetails.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			tableTrackSegments.addView(trDetails, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			View line = new View(currentActivity);
			line.setBackgroundColor(currentActivity.getResources().getColor(android.R.color.black));
			TableRow trLine = new TableRow(currentActivity);
			// Zero width with weight 1.0 and a height of 1 makes the black line span the full row.
			trLine.addView(line, new TableRow.LayoutParams(0, 1, 1.0f));
			tableTrackSegments.addView(trLine, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			((LoginTabActivity) currentActivity).setSpeedsEachKm(Utils.getSpeedsArrayByLocations(locationsByActionId));
			((LoginTabActivity) currentActivity).setAltitudesEachKm(Utils.getAltitudesArrayByLocations(locationsByActionId));

			// Switches the visible local layout once at least one segment has been shown.
			currentActivity.findViewById(R.id.login_view_local_layout1).setVisibility(View.INVISIBLE);
			currentActivity.findViewById(R.id.login_view_local_layout2).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts a map download thread only when the activity holds none yet and the action has at
	 * least one location. The thread is centred on the last location in the list.
	 */
	private void createAndStartMapDownloadIfRequired(ArrayList<GPSData> locationsByActionId) {
		if (currentActivity.getMapDownloadLoopThread() == null && locationsByActionId.size() > 0) {
			MapDownloadLoopThread mapDownloadLoopThread = MapDownloadLoopThread.getNewMapDownloadLoopThread(currentActivity.getSharedImageArrayTopLeft(),
					currentActivity.getSharedImageArrayLengthTL(), currentActivity.getSharedImageArrayBottomLeft(), currentActivity.getSharedImageArrayLengthBL(),
					currentActivity.getSharedImageArrayTopRight(), currentActivity.getSharedImageArrayLengthTR(), currentActivity.getSharedImageArrayBottomRight(),
					currentActivity.getSharedImageArrayLengthBR(), currentActivity.getMapManager(), locationsByActionId.get(locationsByActionId.size() - 1), currentActivity.getCurrentMapZoom(),
					currentActivity.getSharedIamHereMarkers(), currentActivity);
			// Stored before start, so later clicks see a non-null thread and skip creating another
			// one.
			currentActivity.setMapDownloadLoopThread(mapDownloadLoopThread);
			// A second start of the same thread throws IllegalThreadStateException; that case is
			// logged and ignored.
			if (!mapDownloadLoopThread.isAlive()) {
				try {
					mapDownloadLoopThread.start();
				} catch (java.lang.IllegalThreadStateException e) {
					Log.w(getClass().getName(), "MapDownloadLoopThread has already been started. Attepmt to start it again failed. Continue.");
				}
			}
		}
	}
}
