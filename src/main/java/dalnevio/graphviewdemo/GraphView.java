/*
 * Draws a chart on a custom view with two series over a dark grey grid: a red line of values
 * scaled against left labels and a green line of rValues scaled against right labels. onDraw works
 * out margins and both ranges from the getMax/getMin and getRMax/getRMin scans, then draws the
 * grid and labels, then each series as thick segments. Both series share one x scale taken from
 * the length of values. The setters only replace fields, so new data shows on the next onDraw.
 */
package dalnevio.graphviewdemo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;

public class GraphView extends View {
	public static boolean BAR = true;
	public static boolean LINE = false;
	/**
	 * These counts are static, so changing them alters the grid and label spacing of every graph.
	 */
	public static int VERTICAL_GRID_STEPS = 10;
	public static int HORIZONTAL_GRID_STEPS = 10;
	/**
	 * These defaults seed the right-range scans, so that range always includes 0 to 100; altitudes
	 * of 120 to 180 give a right axis from 0 to 180.
	 */
	private static float DEFAULT_MIN_RVALUE = 0;
	private static float DEFAULT_MAX_RVALUE = 100;
	private float[] values;
	private float[] rValues;
	private String title;
	private boolean type;
	private Paint paint;
	private static final int ALTITUDE_LINE_COLOUR = 0xff006500;

	/**
	 * Used when the view is inflated from layout XML; it starts with empty series and an empty
	 * title, so onDraw draws only the grid and labels until data is set.
	 */
	public GraphView(Context context, AttributeSet attibutes) {
		super(context, attibutes);

		if (values == null) {
			values = new float[0];
			rValues = new float[0];
		}

		if (title == null) {
			title = "";
		}

		paint = new Paint();
	}

	public GraphView(Context context, float[] values, float[] rValues, String title, boolean type) {
		super(context);
		
		if (values != null) {
			this.values = values;
			this.rValues = rValues;
		}

		if (title != null) {
			this.title = title;
		}

		this.type = type;
		paint = new Paint();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The plot keeps a 20 px border, leaves a 40 px start for the left labels and ends 30 px
		// short of the right edge so the right labels fit at width + 1.
		float border = 20;
		float horstart = border * 2;
		float height = getHeight() - 10;
		float width = getWidth() - 30;
		float max = getMax();
		float min = getMin();
		float rMax = getRMax();
		float rMin = getRMin();
		float diff = max - min; // max min diff
		float rDiff = rMax - rMin;
		float graphheight = height - (2 * border);
		float graphwidth = width - (2 * border);

		paint.setTextAlign(Align.LEFT);
		int horizLines = 0;
		for (horizLines = 0; horizLines <= VERTICAL_GRID_STEPS; horizLines++) {
			paint.setColor(Color.DKGRAY);
			float y = ((graphheight / VERTICAL_GRID_STEPS)) * horizLines
					+ border;
			// The last step falls on the bottom edge of the plot, where only its labels are drawn.
			if(horizLines < VERTICAL_GRID_STEPS) canvas.drawLine(horstart, y, width, y, paint);
			// Left labels run from max down to 0 rather than to min, matching the bar scaling
			// below; right labels run from rMax down to rMin.
			float yLabel = max - horizLines * (max / VERTICAL_GRID_STEPS); 
			float rLabel = rMax - horizLines * (rDiff / VERTICAL_GRID_STEPS);
			paint.setColor(Color.RED);
			canvas.drawText(formatFloat(yLabel), 0, y, paint);
			paint.setColor(ALTITUDE_LINE_COLOUR);
			canvas.drawText(formatFloat(rLabel), 1 + width, y, paint);
		}

		int hors = HORIZONTAL_GRID_STEPS - 1;
		// Each column stands for step samples; for 25 values step is 25/10 + 1 = 3, so the labels
		// read 0, 3, ..., 27 and sample i sits at horstart + graphwidth * i / 27.
		int step = values.length/HORIZONTAL_GRID_STEPS + 1;
		for (int i = 0; i < HORIZONTAL_GRID_STEPS; i++) {
			paint.setColor(Color.DKGRAY);
			float x = ((graphwidth / hors)) * i + horstart;
			canvas.drawLine(x, height - border, x, border, paint);
			paint.setTextAlign(Align.CENTER);
			if (i == HORIZONTAL_GRID_STEPS - 1)
				paint.setTextAlign(Align.RIGHT);
			if (i == 0)
				paint.setTextAlign(Align.LEFT);
			paint.setColor(Color.WHITE);
			canvas.drawText(""+i*step, x, height - 15, paint);
		}

		paint.setColor(Color.WHITE);
		canvas.drawText("Distance, km", graphwidth + horstart, height - 4, paint);
		paint.setTextSize(8);
		paint.setColor(Color.RED); //BAR SPEED COLOR
		canvas.drawText("Speed, km/h", 70, 9, paint);

		paint.setColor(Color.BLUE); //TARGET SPEED COLOR
		canvas.drawText("Target Speeds, km/h", getWidth()-150, 15, paint);
		
		paint.setColor(ALTITUDE_LINE_COLOUR); //ALTITUDE COLOR
		canvas.drawText("Altitude, m", getWidth()-10, 9, paint);
		
		paint.setTextAlign(Align.CENTER);
		canvas.drawText(title, (graphwidth / 2) + horstart, border - 4, paint);

		if (max != min) {
			float lasth = 0;
			for (int i = 0; i < values.length; i++) {
				float val = values[i];
				// Scaled by max, as the labels run from max down to 0 and the target lines are.
				float h = ((val / max)) * graphheight;
				paint.setColor(Color.RED); // BAR SPEED COLOR
				
				
				// The y position is border + graphheight - h, so a value equal to max lands on the
				// top border and 0 on the bottom.
				if (i == 1) {
					drawThickLine(canvas,
							((graphwidth / (hors * step)) * (i - 1)) + horstart, border - h + graphheight,
							((graphwidth / (hors * step)) * i) + horstart, border - h + graphheight,
							paint);
				}
				if (i > 1) {
					drawThickLine(canvas,
							((graphwidth / (hors * step)) * (i - 1)) + horstart, border - lasth + graphheight,
							((graphwidth / (hors * step)) * i) + horstart, border - h + graphheight,
							paint);
				}
				lasth = h;
			}
		}

		if (rMax != rMin) {
			paint.setColor(ALTITUDE_LINE_COLOUR);
			float lasth = 0;
			for (int i = 0; i < rValues.length; i++) {
				// Heights are offsets from rMin over rDiff, so rMin sits on the bottom edge and
				// rMax on the top.
				float val = rValues[i]-rMin;
				float h = ((val / rDiff)) * graphheight;
				if (i > 0) {
					paint.setColor(ALTITUDE_LINE_COLOUR);
					drawThickLine(canvas,
							((graphwidth / (hors * step)) * (i - 1)) + horstart, border - lasth + graphheight,
							((graphwidth / (hors * step)) * i) + horstart, border - h + graphheight,
							paint);
				}
				lasth = h;
			}
		}
	}

	protected float getMax() {
		// An empty array returns Integer.MIN_VALUE here and Integer.MAX_VALUE from getMin, so max
		// != min still holds but no points are plotted.
		float largest = Integer.MIN_VALUE;
		for (int i = 0; i < values.length; i++)
			if (values[i] > largest)
				largest = values[i];
		return largest;
	}

	protected float getMin() {
		float smallest = Integer.MAX_VALUE;
		for (int i = 0; i < values.length; i++)
			if (values[i] < smallest)
				smallest = values[i];
		return smallest;
	}

	protected float getRMax() {
		float largest = DEFAULT_MAX_RVALUE;
		for (int i = 0; i < rValues.length; i++)
			if (rValues[i] > largest)
				largest = rValues[i];
		return largest;
	}
	
	protected float getRMin() {
		float smallest = DEFAULT_MIN_RVALUE;
		for (int i = 0; i < rValues.length; i++)
			if (rValues[i] < smallest)
				smallest = rValues[i];
		return smallest;
	}
	
	private String formatFloat(float f) {
		// The #.## pattern prints at most two decimals and drops trailing zeros, so 10f prints as
		// 10 and 12.5f as 12.5.
		DecimalFormat df = new DecimalFormat("#.##");
		return df.format(f);
	}

	public float[] getValues() {
		return values;
	}

	public void setValues(float[] values) {
		this.values = values;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isType() {
		return type;
	}

	public void setType(boolean type) {
		this.type = type;
	}

	public Paint getPaint() {
		return paint;
	}

	public float[] getrValues() {
		return rValues;
	}

	public void setrValues(float[] rValues) {
		this.rValues = rValues;
	}
	
	/**
	 * Three lines offset by one pixel vertically give a band three pixels tall.
	 */
	private void drawThickLine(Canvas canvas, float x1, float y1, float x2, float y2, Paint paint) {
		  canvas.drawLine(x1, y1, x2, y2, paint);
		  canvas.drawLine(x1, y1-1, x2, y2-1, paint);
		  canvas.drawLine(x1, y1+1, x2, y2+1, paint);
		}


}
