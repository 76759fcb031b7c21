/*
 * Sizes a map window from the display dimensions and picks a 2×2 block of map tiles around a
 * location. resetSizes writes public static window sizes, so every instance shares the values from
 * the latest call. populateTiles compares the point's pixel position on its own tile with the
 * half-window sizes to decide which of the four slots holds that tile, then fills the other slots
 * with the matching neighbour tiles. populateTilesAsTopLeftOnly instead puts the centre point in
 * the top-left slot and leaves the other three without paths.
 */
package com.rallera;

import android.util.Log;

import com.rallera.data.Point;
import com.rallera.data.Tile;

public class OfflineMapManager {

	public static final int 
		DISPLAY_HEIGHT_SMALL_SCREEN = 320,
		DISPLAY_TOP_PART_SMALL_SCREEN = 120,
		DISPLAY_TOP_PART = 160;
	
	// size of the map window, recomputed in resetSizes
	public static int 
		WINDOW_WIDTH = 320,
		WINDOW_HEIGHT = 290,
		HALF_WINDOW_WIDTH = OfflineMapManager.WINDOW_WIDTH / 2,
		HALF_WINDOW_HEIGHT = OfflineMapManager.WINDOW_HEIGHT / 2;

	public static int 
		MAX_STATIC_MAP_SIZE = 100000;
	
	public enum Position {TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, NOT_SET}
	
	private Tile 
		topLeft,
		topRight,
		bottomLeft,
		bottomRight;
	
	/**
	 * Names which of the four slots holds the tile that contains the location.
	 */
	private Position tileWithCentrePoint;
	
	/**
	 * Sizing runs at construction, so the static window fields change as soon as any instance is
	 * made.
	 */
	public OfflineMapManager(int displayWidth, int displayHeight, boolean isHorOrientation) {
		super();
		this.resetSizes(displayWidth, displayHeight, isHorOrientation);
	}
	
	public synchronized void resetSizes(int displayWidth, int displayHeight, boolean isHorOrientation) {
		Log.i(OfflineMapManager.class.getName(), "resetSizes called with paremeters displayWidth="+displayWidth+" displayHeight="+displayHeight +" isHorOrientation="+isHorOrientation);
		int 
			widthSpace,
			heightSpace;
		
		// window sides are capped at 511 pixels
		if (!isHorOrientation) {
			// Portrait uses the full width and the height minus the 160-pixel top part, each
			// capped at 511: 480×800 gives 480×511.
			widthSpace = displayWidth < 512 ? displayWidth : 511;
			heightSpace = (displayHeight - DISPLAY_TOP_PART) < 512 ? (displayHeight - DISPLAY_TOP_PART) : 511;
		} else {
			// Landscape removes the top part from the width instead, only 120 pixels on displays
			// 320 wide or less: 320×240 gives 200×240, while 800×480 gives 511×480.
			if (displayWidth <= DISPLAY_HEIGHT_SMALL_SCREEN) {
				widthSpace = (displayWidth - DISPLAY_TOP_PART_SMALL_SCREEN) < 512 ? (displayWidth - DISPLAY_TOP_PART_SMALL_SCREEN) : 511;
			} else {
				widthSpace = (displayWidth - DISPLAY_TOP_PART) < 512 ? (displayWidth - DISPLAY_TOP_PART) : 511;
			}
			heightSpace = displayHeight < 512 ? displayHeight : 511;
		}

		WINDOW_WIDTH = widthSpace;
		WINDOW_HEIGHT = heightSpace;
		// Integer halves, so a 511 side gives 255.
		HALF_WINDOW_WIDTH = OfflineMapManager.WINDOW_WIDTH / 2;
		HALF_WINDOW_HEIGHT = OfflineMapManager.WINDOW_HEIGHT / 2;
	}
	
	public synchronized void populateTiles(double lat, double lng, int zoom) {
		// The point's own tile path goes to whichever slot holds it; path is then reassigned for
		// each neighbour, so each setTilePath must follow its own lookup.
		String path = Utils.latLongZoomToTilePath(lat, lng, zoom);
		Point point = new Point();
		Utils.setPointOnTile(lat, lng, zoom, point);
		if (point.getX() >= HALF_WINDOW_WIDTH && point.getY() >= HALF_WINDOW_HEIGHT) {
			// in the bottom right area of the middle tile
			tileWithCentrePoint = Position.TOP_LEFT;

			topLeft = new Tile(Position.TOP_LEFT, point, tileWithCentrePoint);
			topLeft.setTilePath(path);

			topRight = new Tile(Position.TOP_RIGHT, point, tileWithCentrePoint);
			path = Utils.latLongZoomToTileOnRightPath(lat, lng, zoom);
			topRight.setTilePath(path);
			bottomLeft = new Tile(Position.BOTTOM_LEFT, point, tileWithCentrePoint);
			path = Utils.latLongZoomToTileBelowPath(lat, lng, zoom);
			bottomLeft.setTilePath(path);
			bottomRight = new Tile(Position.BOTTOM_RIGHT, point, tileWithCentrePoint);
			path = Utils.latLongZoomToTileDiagBelowRightPath(lat, lng, zoom);
			bottomRight.setTilePath(path);
		} else if (point.getX() >= HALF_WINDOW_WIDTH && point.getY() < HALF_WINDOW_HEIGHT) {
			// in the upper right area of the middle tile
			tileWithCentrePoint = Position.BOTTOM_LEFT;
			// With halves 160×145, a point at (200, 100) lies right of and above the middle, so
			// its tile goes bottom-left and the tiles above, to the right and diagonally
			// above-right fill the rest.
			bottomLeft = new Tile(Position.BOTTOM_LEFT, point, tileWithCentrePoint);
			bottomLeft.setTilePath(path);
			topLeft = new Tile(Position.TOP_LEFT, point, tileWithCentrePoint);
			path = Utils.latLongZoomToTileAbovePath(lat, lng, zoom);
			topLeft.setTilePath(path);
			bottomRight = new Tile(Position.BOTTOM_RIGHT, point, tileWithCentrePoint);
			path = Utils.latLongZoomToTileOnRightPath(lat, lng, zoom);
			bottomRight.setTilePath(path);
			topRight = new Tile(Position.TOP_RIGHT, point, tileWithCentrePoint);
			path = Utils.latLongZoomToTileDiagAboveRightPath(lat, lng, zoom);
			topRight.setTilePath(path);
		} else if (point.getX() < HALF_WINDOW_WIDTH && point.getY() >= HALF_WINDOW_HEIGHT) {
			// in the bottom left of the tile
			tileWithCentrePoint = Position.TOP_RIGHT;
			// Left of the middle and below it: the point's tile goes top-right, with tiles to the
			// left, below and diagonally below-left.
			topRight = new Tile(Position.TOP_RIGHT, point, tileWithCentrePoint);
			topRight.setTilePath(path);
			topLeft = new Tile(Position.TOP_LEFT, point, tileWithCentrePoint);
			path = Utils.latLongZoomToTileOnLeftPath(lat, lng, zoom);
			topLeft.setTilePath(path);
			bottomRight = new Tile(Position.BOTTOM_RIGHT, point, tileWithCentrePoint);
			path = Utils.latLongZoomToTileBelowPath(lat, lng, zoom);
			bottomRight.setTilePath(path);
			bottomLeft = new Tile(Position.BOTTOM_LEFT, point, tileWithCentrePoint);
			path = Utils.latLongZoomToTileDiagBelowLeftPath(lat, lng, zoom);
			bottomLeft.setTilePath(path);
		} else if (point.getX() < HALF_WINDOW_WIDTH && point.getY() < HALF_WINDOW_HEIGHT){
			// in the upper left corner of the tile
			tileWithCentrePoint = Position.BOTTOM_RIGHT;
			// Left of and above the middle: the point's tile goes bottom-right, with tiles to the
			// left, above and diagonally above-left.
			bottomRight = new Tile(Position.BOTTOM_RIGHT, point, tileWithCentrePoint);
			bottomRight.setTilePath(path);
			bottomLeft = new Tile(Position.BOTTOM_LEFT, point, tileWithCentrePoint);
			path = Utils.latLongZoomToTileOnLeftPath(lat, lng, zoom);
			bottomLeft.setTilePath(path);
			topRight = new Tile(Position.TOP_RIGHT, point, tileWithCentrePoint);
			path = Utils.latLongZoomToTileAbovePath(lat, lng, zoom);
			topRight.setTilePath(path);
			topLeft = new Tile(Position.TOP_LEFT, point, tileWithCentrePoint);
			path = Utils.latLongZoomToTileDiagAboveLeftPath(lat, lng, zoom);
			topLeft.setTilePath(path);
		}
	}
	
	/**
	 * populates tiles with coordinates so later on central tile can be found and shown fraction of this tile
	 * populates only top left popsition
	 */
	public void populateTilesAsTopLeftOnly() {
		// Uses the current half-window sizes, so resetSizes should run before this to place the
		// centre correctly.
		Point point = new Point();
		// in the middle of tiles
		point.setX(HALF_WINDOW_WIDTH);
		point.setY(HALF_WINDOW_HEIGHT);
		tileWithCentrePoint = Position.TOP_LEFT;

		topLeft = new Tile(Position.TOP_LEFT, point, tileWithCentrePoint);
		// rest of the tiles
		topRight = new Tile(Position.TOP_RIGHT);
		bottomLeft = new Tile(Position.BOTTOM_LEFT);
		bottomRight = new Tile(Position.BOTTOM_RIGHT);
	}

	/**
	 * @return the topLeft
	 */
	public Tile getTopLeft() {
		// Null until populateTiles or populateTilesAsTopLeftOnly has run.
		return topLeft;
	}

	/**
	 * @return the topRight
	 */
	public Tile getTopRight() {
		return topRight;
	}

	/**
	 * @return the bottomLeft
	 */
	public Tile getBottomLeft() {
		return bottomLeft;
	}

	/**
	 * @return the bottomRight
	 */
	public Tile getBottomRight() {
		return bottomRight;
	}

	/**
	 * @return the tileWithCentrePoint
	 */
	public Position getTileWithCentrePoint() {
		// Also null until one of the populate methods has run.
		return tileWithCentrePoint;
	}
}
