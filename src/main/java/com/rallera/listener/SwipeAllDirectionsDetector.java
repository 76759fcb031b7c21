/*
 * Extends the horizontal swipe listener for the map overlay. onScroll records the drag direction
 * on each axis and keeps copies of the start and latest events. On release, onTouch uses those
 * values to move the map centre by a share of the window size. Only fast horizontal flings reach
 * the parent's swipe handling.
 */
package com.rallera.listener;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.rallera.OfflineMapManager;
import com.rallera.R;
import com.rallera.Utils;
import com.rallera.activity.BaseTabActivity;
import com.rallera.activity.tabs.MainCustomisedTabContentFactory.Direction;

/**
 * Moves the map center on scroll and passes fast horizontal flings on to the horizontal swipe handling.
 */
public class SwipeAllDirectionsDetector extends SwipeHorisontalDetector {

	private Direction horisMove = Direction.NONE;
	private Direction vertMove = Direction.NONE;
	private MotionEvent lastE1 = null;
	private MotionEvent lastE2 = null;
	private BaseTabActivity baseTabActivity;
	/**
	 * Set by onScroll and cleared on the next release, so it tells a drag apart from a plain tap.
	 */
	private boolean gestureScrolling;

	public SwipeAllDirectionsDetector(BaseTabActivity baseTabActivity) {
		super(baseTabActivity);
		this.baseTabActivity = baseTabActivity;
		gestureScrolling = false;
	}

	/**
	 * Returning true marks the down event as handled, so the view keeps sending the later events
	 * of the gesture.
	 */
	@Override
	public boolean onDown(MotionEvent e) {

		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Both directions are reset on every scroll callback, so only the displacement from the
		// gesture's first event to the current one counts. Equal coordinates on an axis leave it
		// at NONE.
		gestureScrolling = true;
		horisMove = Direction.NONE;
		vertMove = Direction.NONE;

		if (e2.getX() > e1.getX()) {
			horisMove = Direction.RIGHT;
		} else if (e2.getX() < e1.getX()) {
			horisMove = Direction.LEFT;
		}

		if (e2.getY() > e1.getY()) {
			vertMove = Direction.BOTTOM;
		} else if (e2.getY() < e1.getY()) {
			vertMove = Direction.TOP;
		}

		// Copies, because the framework recycles and reuses the events it hands in.
		lastE1 = MotionEvent.obtain(e1);
		lastE2 = MotionEvent.obtain(e2);

		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		// Slower flings, at 500 or less on the x axis, are ignored and the map is only moved by
		// the scroll logic.
		if (Math.abs(velocityX) > 500) {
			super.onFling(e1, e2, velocityX, velocityY);
		}
		return true;
	}

	/**
	 * On release, moves the map center after a scroll, otherwise toggles the zoom and refresh overlay.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (lastE1 != null) {
				if (Math.abs(event.getX() - lastE1.getX()) > 20) {
				}
			}
			if (gestureScrolling) {
				gestureScrolling = false;
				// Without recorded events the move defaults to 100 percent on both axes.
				int percentX = 100;
				int percentY = 100;
				if (lastE1 != null && lastE2 != null) {
					// The drag is taken as a percentage of the window. For example, with a window
					// width of 480, a 240-pixel drag gives 50.
					percentX = Math.abs(Math.round((100 * (lastE2.getX() - lastE1.getX())) / OfflineMapManager.WINDOW_WIDTH));
					percentY = Math.abs(Math.round((100 * (lastE2.getY() - lastE1.getY())) / OfflineMapManager.WINDOW_HEIGHT));
				}
				Utils.moveCenterPoint(baseTabActivity, horisMove, vertMove, percentX, percentY);
			} else {
				LinearLayout zoomAndRefreshLayout = (LinearLayout) baseTabActivity.findViewById(R.id.main_layout_zoom_and_refresh_overlay);
				if (zoomAndRefreshLayout.getVisibility() == View.VISIBLE) {
					zoomAndRefreshLayout.setVisibility(View.INVISIBLE);
				} else {
					zoomAndRefreshLayout.setVisibility(View.VISIBLE);
				}
			}
		}

		// Every event, including the release handled above, is still fed to the gesture detector
		// so that scroll and fling callbacks keep firing.
		return m_detector != null ? m_detector.onTouchEvent(event) : false;
	}

}
