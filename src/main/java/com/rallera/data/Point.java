/*
 * Stores x and y as plain ints, 0 until set, with no range check.
 */
package com.rallera.data;

/**
 * A pixel position on a map tile.
 */
public class Point {

	private int x;
	private int y;

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}
}
