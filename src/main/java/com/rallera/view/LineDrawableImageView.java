/*
 * Image view that draws a list of line segments on top of its image: each line is blue, with a
 * blue dot at its start and a green dot at its end. addLineToDraw and deleteAllLines change the
 * list without calling invalidate, so changes show on the next redraw.
 */
package com.rallera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.rallera.data.LineEnds;

import java.util.ArrayList;

/*
 * This class will allow you to create an imageView with lines
 */

public class LineDrawableImageView extends ImageView {

	ArrayList<LineEnds> listOfLines = new ArrayList<LineEnds>(); 

	public LineDrawableImageView(Context context) {
		super(context);
		// Every constructor turns on the drawing cache, so getDrawingCache returns the image
		// together with the drawn lines.
		setDrawingCacheEnabled(true);
	}

	public LineDrawableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDrawingCacheEnabled(true);
	}

	public LineDrawableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setDrawingCacheEnabled(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The image is drawn first, so the lines and dots land on top of it.
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setColor(Color.BLUE);
		paint.setStrokeWidth(3);

		Paint paint1 = new Paint();
		paint1.setColor(Color.GREEN);
		paint1.setStrokeWidth(3);

		for (LineEnds l : listOfLines) {
			canvas.drawCircle(l.getStartX(),l.getStartY(), 5, paint);
			canvas.drawLine(l.getStartX(),l.getStartY()
					, l.getEndX(),l.getEndY(), paint);
			canvas.drawCircle(l.getEndX(),l.getEndY(), 5, paint1);

		}

	}

	public void addLineToDraw(float startX, float startY, float endX, float endY) {
		LineEnds le = new LineEnds(startX,startY,endX,endY);
		listOfLines.add(le);
	}
	
	public void deleteAllLines() {
		// Swaps in a new empty list instead of clearing the old one.
		listOfLines = new ArrayList<LineEnds>();
	}

}
