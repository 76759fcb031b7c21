/*
 * Pins down Utils' tile rules with worked values: latitude and longitude to a path of four index
 * blocks and back, the eight neighbour paths, map zoom to tile zoom, and where setMarker puts a
 * marker relative to the manager's four tiles.
 */
package com.rallera;

import static org.junit.Assert.assertEquals;

import com.rallera.OfflineMapManager.Position;
import com.rallera.data.Marker;
import com.rallera.data.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Utils' map tile rules: tile paths, their neighbours, zoom levels and marker placement. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Gives the eight neighbour-path methods one call shape, so a single loop can test them all.
     */
    private interface TilePath {
        String at(double latitude, double longitude, int zoom);
    }

    @Test
    public void aTilePathSplitsEachIndexIntoBlocksOf1024AndIsReadBack() {
        // Zoom 15 has 4 tiles a side, so 0, 0 is column 2 and row 2, each written as block 0 and
        // remainder 2.
        assertEquals("15/0/2/0/2.png", Utils.latLongZoomToTilePath(0, 0, 15));
        // zoom 5 has 4096 tiles a side: column 2161 = 2*1024+113, row 1362 = 1*1024+338
        assertEquals("5/2/113/1/338.png", Utils.latLongZoomToTilePath(51.5, 10, 5));
        assertEquals("longitude 180 wraps to column 0", "15/0/0/0/2.png", Utils.latLongZoomToTilePath(0, 180, 15));

        assertEquals(2161, Utils.getTileXFromTilePath("5/2/113/1/338.png"));
        assertEquals(1362, Utils.getTileYFromTilePath("5/2/113/1/338.png"));
        // A path too short to read gives -1: x fails with two parts, y with four.
        assertEquals(-1, Utils.getTileXFromTilePath("5/2"));
        assertEquals(-1, Utils.getTileYFromTilePath("5/2/113/1"));
    }

    @Test
    public void neighbourPathsAreOneTileAwayButAllTheCentreTileAtZoom17() {
        TilePath[] paths = {Utils::latLongZoomToTileOnRightPath, Utils::latLongZoomToTileOnLeftPath,
                Utils::latLongZoomToTileBelowPath, Utils::latLongZoomToTileAbovePath,
                Utils::latLongZoomToTileDiagBelowRightPath, Utils::latLongZoomToTileDiagBelowLeftPath,
                Utils::latLongZoomToTileDiagAboveLeftPath, Utils::latLongZoomToTileDiagAboveRightPath};
        // Column and row shifts in the same order as paths; rows grow downward, so below is +1 and
        // above is -1.
        int[][] moves = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, 1}, {-1, -1}, {1, -1}};
        for (int i = 0; i < paths.length; i++) {
            String path = paths[i].at(51.5, 10, 5);
            assertEquals(path, 2161 + moves[i][0], Utils.getTileXFromTilePath(path));
            assertEquals(path, 1362 + moves[i][1], Utils.getTileYFromTilePath(path));
            // Zoom 17 has one tile, so every neighbour path is that same tile.
            assertEquals("17/0/0/0/0.png", paths[i].at(51.5, 10, 17));
        }
    }

    @Test
    public void tileZoomIsSeventeenLessTheMapZoomButNotBelowZero() {
        assertEquals(17, Utils.googleMapZoomToMapTileZoom(0));
        // 17 less 12 gives 5; from 17 up the result stays 0.
        assertEquals(5, Utils.googleMapZoomToMapTileZoom(12));
        assertEquals(0, Utils.googleMapZoomToMapTileZoom(17));
        assertEquals(0, Utils.googleMapZoomToMapTileZoom(18));
    }

    @Test
    public void aMarkerLandsOnItsTileLessTheWindowOriginOrIsPlacedFromTheTopLeftTile() {
        OfflineMapManager map = new OfflineMapManager(320, 450, false);
        map.populateTiles(51.4, -0.1, 5);
        // Distinct top-left offsets per tile show, through the shifts below, which offsets
        // setMarker subtracts.
        map.getTopLeft().setTop_left_x(7);
        map.getTopLeft().setTop_left_y(11);
        map.getBottomLeft().setTop_left_x(13);
        map.getBottomLeft().setTop_left_y(17);
        map.getTopRight().setTop_left_x(19);
        map.getTopRight().setTop_left_y(23);
        map.getBottomRight().setTop_left_x(29);
        map.getBottomRight().setTop_left_y(31);

        assertMarker(map, 0, 0, Position.TOP_LEFT, -7, -11);
        // A bottom-left marker loses that tile's x of 13 but not its y, a top-right one loses its
        // y of 23 but not its x, and a bottom-right one loses neither.
        assertMarker(map, 0, 1, Position.BOTTOM_LEFT, -13, 0);
        assertMarker(map, 1, 0, Position.TOP_RIGHT, 0, -23);
        assertMarker(map, 1, 1, Position.BOTTOM_RIGHT, 0, 0);
        // A tile outside the block, 3 columns right and 1 row up, is placed from the top-left tile
        // at 256 pixels a tile: 3 × 256 − 7 = 761 across and −256 − 11 = −267 down.
        assertMarker(map, 3, -1, Position.TOP_LEFT, 3 * 256 - 7, -256 - 11);
    }

    /** Puts a marker in the tile dx, dy away from the top-left tile and checks where it lands. */
    private static void assertMarker(OfflineMapManager map, int dx, int dy, Position tile, int shiftX, int shiftY) {
        int world = 4096; // tiles a side at zoom 5
        double x = Utils.getTileXFromTilePath(map.getTopLeft().getTilePath()) + dx + 0.3;
        double y = Utils.getTileYFromTilePath(map.getTopLeft().getTilePath()) + dy + 0.6;
        // Inverts the Web Mercator tile formula to get a point 0.3 across and 0.6 down its tile,
        // well away from the edges.
        double longitude = x * 360 / world - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
        Point offset = new Point();
        // offset is the point's position within its own tile, which the marker must equal plus the
        // expected shift.
        Utils.setPointOnTile(latitude, longitude, 5, offset);

        Marker marker = new Marker();
        Utils.setMarker(latitude, longitude, 5, 4, marker, map);
        assertEquals(tile, marker.getWhichTile());
        assertEquals(offset.getX() + shiftX, marker.getX());
        assertEquals(offset.getY() + shiftY, marker.getY());
        assertEquals(4, marker.getTrackSegmentNumber());
    }
}
