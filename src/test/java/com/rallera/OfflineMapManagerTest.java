/*
 * Each new OfflineMapManager sets static window sizes from the screen width, height and
 * orientation, so every assertion reads the sizes of the most recent construction. The block tests
 * then check that populateTiles puts the location's own tile on the side opposite to where the
 * point lies within it.
 */
package com.rallera;

import static org.junit.Assert.assertEquals;

import com.rallera.OfflineMapManager.Position;
import com.rallera.data.Point;
import com.rallera.data.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The map window's size and the 2x2 block of tiles laid out around a location. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapManagerTest {

    private static void assertWindow(int width, int height) {
        assertEquals(width, OfflineMapManager.WINDOW_WIDTH);
        assertEquals(height, OfflineMapManager.WINDOW_HEIGHT);
        // Halves are integer halves, so 511 gives 255.
        assertEquals(width / 2, OfflineMapManager.HALF_WINDOW_WIDTH);
        assertEquals(height / 2, OfflineMapManager.HALF_WINDOW_HEIGHT);
    }

    @Test
    public void portraitTakesTheTopPartOffTheHeightAndCapsEachSideAt511() {
        // Portrait takes a top part off the height: 600 leaves 440, while 800 would leave more
        // than 511 and is capped.
        new OfflineMapManager(480, 800, false);
        assertWindow(480, 511);
        new OfflineMapManager(600, 600, false);
        assertWindow(511, 440);
    }

    @Test
    public void landscapeTakesTheTopPartOffTheWidthAndLessOnSmallScreens() {
        // Landscape: 480 wide leaves 320 and 320 wide leaves 200, so the part taken is 160 on the
        // larger screen and 120 on the smaller; heights above 511, like 600, are capped.
        new OfflineMapManager(800, 480, true);
        assertWindow(511, 480);
        new OfflineMapManager(480, 600, true);
        assertWindow(320, 511);
        new OfflineMapManager(320, 240, true);
        assertWindow(200, 240);
    }

    @Test
    public void theLocationsTileTakesTheQuadrantOppositeToWhereThePointLiesInIt() {
        // at zoom 5 these points lie 220 or 35 pixels across their tile and 252 or 40 down it
        assertBlock(320, 51.4, -0.1, true, true, Position.TOP_LEFT);
        assertBlock(320, 51.5, -0.1, true, false, Position.BOTTOM_LEFT);
        assertBlock(320, 51.4, 0.1, false, true, Position.TOP_RIGHT);
        assertBlock(320, 51.5, 0.1, false, false, Position.BOTTOM_RIGHT);
        // 185 pixels across: right of a half window of 185, left of one of 186
        assertBlock(370, 51.4, -0.2, true, true, Position.TOP_LEFT);
        assertBlock(372, 51.4, -0.2, false, true, Position.TOP_RIGHT);
    }

    /**
     * Uses a 450-pixel-tall portrait screen at zoom 5. When the point is at or past half the
     * window width across its tile, the block starts at the tile's own column, putting it on the
     * left; otherwise it starts one column earlier. Rows follow the same rule with half the window
     * height.
     */
    private static void assertBlock(int width, double lat, double lng, boolean right, boolean below, Position own) {
        OfflineMapManager map = new OfflineMapManager(width, 450, false);
        Point point = new Point();
        Utils.setPointOnTile(lat, lng, 5, point);
        // These checks confirm each input really lies on the intended side, so the block checks
        // test the rule and not the chosen coordinates.
        assertEquals(right, point.getX() >= OfflineMapManager.HALF_WINDOW_WIDTH);
        assertEquals(below, point.getY() >= OfflineMapManager.HALF_WINDOW_HEIGHT);

        map.populateTiles(lat, lng, 5);
        String path = Utils.latLongZoomToTilePath(lat, lng, 5);
        int left = Utils.getTileXFromTilePath(path) - (right ? 0 : 1);
        int top = Utils.getTileYFromTilePath(path) - (below ? 0 : 1);
        assertEquals(own, map.getTileWithCentrePoint());
        assertTile(left, top, map.getTopLeft());
        assertTile(left + 1, top, map.getTopRight());
        assertTile(left, top + 1, map.getBottomLeft());
        assertTile(left + 1, top + 1, map.getBottomRight());
    }

    private static void assertTile(int x, int y, Tile tile) {
        // The path is the failure message, so a wrong column or row names its tile.
        assertEquals(tile.getTilePath(), x, Utils.getTileXFromTilePath(tile.getTilePath()));
        assertEquals(tile.getTilePath(), y, Utils.getTileYFromTilePath(tile.getTilePath()));
    }
}
