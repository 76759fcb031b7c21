/*
 * Touch listener that feeds every event into a GestureDetector built on itself and turns any fling
 * into a toggle of the graph, map and details views via Utils. A rightward fling passes true and
 * any other fling passes false. Subclasses can override the callbacks or the two swipe actions.
 */
package com.rallera.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.rallera.Utils;
import com.rallera.activity.BaseTabActivity;

public class SwipeHorisontalDetector extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

	protected BaseTabActivity baseTabActivity;
	/**
	 * Package-private, so the subclass in this package can forward its touch events to the same
	 * detector.
	 */
	GestureDetector m_detector;

	public SwipeHorisontalDetector(BaseTabActivity baseTabActivity) {
		this.baseTabActivity = baseTabActivity;
		m_detector = new GestureDetector(this);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A fling with no horizontal change falls into the left branch.
		if (e2.getX() > e1.getX()) {
			executeSwipeRightAction();
		} else {
			executeSwipeLeftAction();
		}
		return true;
	}

	protected void executeSwipeRightAction() {
		Utils.toggleGraphMapDetails(baseTabActivity, true);
	}

	protected void executeSwipeLeftAction() {
		Utils.toggleGraphMapDetails(baseTabActivity, false);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return m_detector == null ? false : m_detector.onTouchEvent(event);
	}
}
