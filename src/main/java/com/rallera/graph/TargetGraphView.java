package com.rallera.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import dalnevio.graphviewdemo.GraphView;

/**
 * Specialization of the graph view class to include a target (blue).
 * If a low target value is given then this is drawn as well; the max
 * calculation includes the target and the min calculation the low target.
 *
 */
public class TargetGraphView extends GraphView {

	float targetValue;
	float targetValueLow;
	
	public TargetGraphView(Context context, AttributeSet attibutes) {
		super(context, attibutes);
	}
	public TargetGraphView(Context context, float[] values, float[] rValues, String title, boolean type, float targetValue) {
		super(context, values, rValues, title, type);
		this.targetValue = targetValue;
		// Low equals high, so no band is drawn below and both line blocks draw at the same height.
		this.targetValueLow = targetValue; // no low value set
	}
	public TargetGraphView(Context context, float[] values, float[] rValues,  String title, boolean type, float targetValue, float targetValueLow) {
		super(context, values, rValues, title, type);
		this.targetValue = targetValue;
		// Clamped so that targetValueLow never exceeds targetValue at construction.
		if (targetValueLow > targetValue) {
			this.targetValueLow = targetValue;  // can't have lowValue > hiValue
		} else {
			this.targetValueLow = targetValueLow;
		}
	}

	/**
	 * Draws the graph and then the target lines over it.
	 * 
	 * @param canvas
	 *            canvas to draw on
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		
		// draw everything from graph view base class
		super.onDraw(canvas);
		
		// Pixel margins used to turn a value into a y coordinate on the view.
		float border = 20;
		float topMargin = 10;
		float horstart = 2 * border;
		float height = getHeight() - topMargin;
		float width = getWidth() - 30;
		float graphheight = height - (2 * border);
		
		Paint paint = getPaint();

		if (targetValue > 0) {
			paint.setColor(Color.BLUE);
			if(isType()!=BAR){ // if not a bar chart then do as a line ...
				// getMax() includes targetValue, so it is at least targetValue > 0 here. Example:
				// graphheight 200, max 100, target 50 gives scale 2 and y = (200 - 100) + 20 =
				// 120; y grows downward, hence the subtraction.
				float scale = graphheight / getMax();
				float target = targetValue * scale;
				target =  (graphheight - target) + border;
			
				paint.setColor(Color.BLUE);
				canvas.drawLine(horstart, target, width, target, paint);
			}

		}

		
		if (targetValueLow > 0) {
			paint.setColor(Color.BLUE);
			if(isType()!=BAR){ // if not a bar chart then do as a line ...
				float scale = graphheight / getMax();
				float target = targetValueLow * scale;
				target =  (graphheight - target) + border;
			
				paint.setColor(Color.BLUE);
				canvas.drawLine(horstart, target, width, target, paint);
			}
		}
		
		// target high and low set
		
		if (targetValue > targetValueLow) {
			
			// The band is drawn for every chart type, unlike the two lines above, which are
			// skipped for BAR.
			float scale = graphheight / getMax();
			float targetLow = targetValueLow * scale;
			float target = targetValue * scale;
			target =  (graphheight - target) + border;
			targetLow =  (graphheight - targetLow) + border;
		
			paint.setColor(Color.BLUE);

            // 31 slanted segments, each from the low y to the high y, hatch the band. Example:
            // width 300, horstart 40 gives a step of 260 / 31 ≈ 8.4.
            float step = (width - horstart) / (float) 31;
            float x = horstart;
            for (int i = 0; i < 31; i++) {
            	canvas.drawLine(x, targetLow, x + step, target, paint);
            	x+=step;
            }
			
			return;
		}
	}

	/**
	 * 
	 * @return float maximum value of data points to be graphed
	 */
	@Override
	protected float getMax() {
		// With an empty values array the result is targetValue, because any float target exceeds
		// this start value.
		float largest = Integer.MIN_VALUE;
		float[] values = getValues();
		for (int i = 0; i < values.length; i++)
			if (values[i] > largest)
				largest = values[i];
		if (largest < targetValue) {
			largest = targetValue;
		}
		return largest;
	}
	
	/**
	 * 
	 * @return float minimum value of data points to be graphed
	 */
	@Override
	protected float getMin() {
		// With an empty values array the result is targetValueLow.
		float smallest = Integer.MAX_VALUE;
		float[] values = getValues();
		for (int i = 0; i < values.length; i++)
			if (values[i] < smallest)
				smallest = values[i];
	
		if (smallest > targetValueLow) {
			smallest = targetValueLow;
		}
		return smallest;
	}

	public float getTargetValue() {
		return targetValue;
	}
	
	/**
	 * targetValueLow is not re-clamped here; set the high value before the low one to keep low <=
	 * high.
	 */
	public void setTargetValue(float targetValue) {
		this.targetValue = targetValue;
	}
	
	public float getTargetValueLow() {
		return targetValueLow;
	}
	
	/**
	 * Clamped against the current targetValue, so call this after setTargetValue.
	 */
	public void setTargetValueLow(float targetValueLow) {
		if (targetValueLow > targetValue) {
			this.targetValueLow = targetValue;  // can't have lowValue > hiValue
		} else {
			this.targetValueLow = targetValueLow;
		}
	}
	
}
