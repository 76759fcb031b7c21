/*
 * Adds to the x, y pixel position the tile the marker is placed on and its track segment number,
 * both set later through the setters; the segment number starts at 0.
 */
package com.rallera.data;

import com.rallera.OfflineMapManager;

/**
 * A track point placed on the map: its pixel position on one of the four tiles and the track
 * segment it belongs to. A new marker lies on no tile.
 */
public class Marker extends Point {

	private OfflineMapManager.Position whichTile = OfflineMapManager.Position.NOT_SET;
	private int trackSegmentNumber;

	public OfflineMapManager.Position getWhichTile() {
		return whichTile;
	}

	public void setWhichTile(OfflineMapManager.Position whichTile) {
		this.whichTile = whichTile;
	}

	public int getTrackSegmentNumber() {
		return trackSegmentNumber;
	}

	public void setTrackSegmentNumber(int trackSegmentNumber) {
		this.trackSegmentNumber = trackSegmentNumber;
	}
}
