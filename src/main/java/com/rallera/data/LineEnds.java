/*
 * Keeps the start and end coordinates of one line, set once in the constructor and only read
 * afterwards through the getters.
 */
package com.rallera.data;

/**
 * The two ends of a line drawn over a map tile.
 */
public class LineEnds {

	private float startX;
	private float startY;
	private float endX;
	private float endY;

	public LineEnds(float startX, float startY, float endX, float endY) {
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
	}

	public float getStartX() {
		return startX;
	}

	public float getStartY() {
		return startY;
	}

	public float getEndX() {
		return endX;
	}

	public float getEndY() {
		return endY;
	}
}
