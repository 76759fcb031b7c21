/*
 * Describes the part of one 256x256 map tile that a viewing window covers when four tiles form a
 * 2x2 block of 512x512 pixels. The main constructor takes this tile's slot (pos), the slot holding
 * the window centre (otherPosition) and the centre xy in that slot's own pixel coordinates, and
 * stores the covered rectangle as four corners in this tile's pixel coordinates plus a width and
 * height. The window reaches HALF_WINDOW_WIDTH left and right of the centre and HALF_WINDOW_HEIGHT
 * above and below. When the centre lies in the right column or bottom row and the window would
 * pass the block's right or bottom edge, it is shifted back to end exactly on that edge.
 */
package com.rallera.data;

import com.rallera.OfflineMapManager;

public class Tile {

    /**
     * Corners of the covered rectangle in this tile's own pixels, 0 to 256 on each axis with the
     * origin top-left. The main constructor keeps them axis-aligned: both top corners share a y,
     * both left corners share an x, and the bottom-right corner is (top_right_x, bottom_left_y);
     * the setters do not enforce this.
     */
    private int top_left_x;
    private int top_left_y;
    private int top_right_x;
    private int top_right_y;
    private int bottom_left_x;
    private int bottom_left_y;
    private int bottom_right_x;
    private int bottom_right_y;

    //for unchanged tile this is equal to dimensions 256x256
    private int width;
    private int height;

    /**
     * Slot of this tile in the 2x2 block; Tile(pos) and setPosition assign it, the four-argument
     * constructor does not.
     */
    private OfflineMapManager.Position position;
    private String tilePath;

    /**
     * Edges facing the inside of the block are fixed first (a left-column tile runs to x = 256, a
     * right-column tile starts at x = 0, and likewise 256 and 0 for the top and bottom rows), then
     * the outward edges are derived from the centre. Adding 256 turns a right or bottom slot
     * coordinate into left or top slot coordinates, subtracting 256 does the reverse. If
     * otherPosition matches no slot the derived corners stay 0; if pos matches none every corner
     * stays 0 and width and height come out 0.
     */
    public Tile(OfflineMapManager.Position pos, Point xy, OfflineMapManager.Position otherPosition) {
        if (pos == OfflineMapManager.Position.TOP_LEFT) {
            this.top_right_x = 256;
            this.bottom_right_x= 256;
            this.bottom_right_y = 256;
            this.bottom_left_y = 256;

            // Centre and window start in this tile, so the left and top edges are just the centre
            // minus the half sizes, with no clamping.
            if (otherPosition == OfflineMapManager.Position.TOP_LEFT) {
                this.top_left_x = xy.getX() - OfflineMapManager.HALF_WINDOW_WIDTH;
                this.top_left_y = xy.getY() - OfflineMapManager.HALF_WINDOW_HEIGHT;
                this.top_right_y = this.top_left_y;
                this.bottom_left_x = this.top_left_x;
            }

            if (otherPosition== OfflineMapManager.Position.BOTTOM_LEFT) {
                this.top_left_x = xy.getX() - OfflineMapManager.HALF_WINDOW_WIDTH;
                // The centre is in the tile below. While y + HALF_WINDOW_HEIGHT stays under 256
                // the top edge is y + 256 - HALF_WINDOW_HEIGHT; otherwise the window is clamped so
                // its bottom sits on the block's bottom edge at 512, putting the top at 512 - 2 *
                // HALF_WINDOW_HEIGHT.
                if (xy.getY() < (256 - OfflineMapManager.HALF_WINDOW_HEIGHT)) {
                    this.top_left_y = xy.getY() + 256 - OfflineMapManager.HALF_WINDOW_HEIGHT;
                } else {
                    this.top_left_y = 512 - OfflineMapManager.HALF_WINDOW_HEIGHT*2;
                }
                this.top_right_y = this.top_left_y;
                this.bottom_left_x = this.top_left_x;
            }

            if (otherPosition == OfflineMapManager.Position.TOP_RIGHT) {
                // Same clamp horizontally: with a half width of 100 and x = 200 in the right tile,
                // 200 is not below 156, so the left edge becomes 512 - 200 = 312 instead of 356,
                // and the window ends on the block's right edge.
                if (xy.getX() < (256 - OfflineMapManager.HALF_WINDOW_WIDTH)) {
                    this.top_left_x = xy.getX() - OfflineMapManager.HALF_WINDOW_WIDTH + 256;
                } else {
                    this.top_left_x = 512 - OfflineMapManager.HALF_WINDOW_WIDTH*2;
                }
                this.top_left_y = xy.getY() - OfflineMapManager.HALF_WINDOW_HEIGHT;
                this.top_right_y = this.top_left_y;
                this.bottom_left_x = this.top_left_x;
            }

            // Centre diagonally opposite: both axes are converted by adding 256 and clamped
            // independently.
            if (otherPosition == OfflineMapManager.Position.BOTTOM_RIGHT) {
                if (xy.getX() < (256 - OfflineMapManager.HALF_WINDOW_WIDTH)) {
                    this.top_left_x = xy.getX() + 256 - OfflineMapManager.HALF_WINDOW_WIDTH;
                } else {
                    this.top_left_x = 512 - OfflineMapManager.HALF_WINDOW_WIDTH*2;
                }
                if (xy.getY() < (256 - OfflineMapManager.HALF_WINDOW_HEIGHT)) {
                    this.top_left_y = xy.getY() + 256 - OfflineMapManager.HALF_WINDOW_HEIGHT;
                } else {
                    this.top_left_y = 512 - OfflineMapManager.HALF_WINDOW_HEIGHT*2;
                }
                this.top_right_y = this.top_left_y;
                this.bottom_left_x = this.top_left_x;
            }
        }

        if (pos == OfflineMapManager.Position.TOP_RIGHT) {
            this.top_left_x = 0;
            this.bottom_left_x = 0;
            this.bottom_left_y = 256;
            this.bottom_right_y = 256;

            // Right-column tile with the centre to its left: the window's right edge x +
            // HALF_WINDOW_WIDTH is in block coordinates, so subtracting 256 gives this tile's
            // right edge. With half width 100 and x = 200, 200 + 100 - 256 = 44, so 44 columns of
            // this tile are covered.
            if (otherPosition == OfflineMapManager.Position.TOP_LEFT) {
                this.top_left_y = xy.getY() - OfflineMapManager.HALF_WINDOW_HEIGHT;
                this.top_right_x = xy.getX() - 256 + OfflineMapManager.HALF_WINDOW_WIDTH;
                this.top_right_y = this.top_left_y;
                this.bottom_right_x = this.top_right_x;
            }

            if (otherPosition == OfflineMapManager.Position.TOP_RIGHT) {
                // Centre in this very tile: the right edge is x + HALF_WINDOW_WIDTH capped at 256,
                // the same clamp that puts the window's end on the block's right edge.
                if (xy.getX() < (256 - OfflineMapManager.HALF_WINDOW_WIDTH)) {
                    this.top_right_x = xy.getX() + OfflineMapManager.HALF_WINDOW_WIDTH;
                } else {
                    this.top_right_x = 256;
                }
                this.top_left_y = xy.getY() - OfflineMapManager.HALF_WINDOW_HEIGHT;
                this.top_right_y = this.top_left_y;
                this.bottom_right_x = this.top_right_x;
            }

            if (otherPosition == OfflineMapManager.Position.BOTTOM_LEFT) {
                if (xy.getY() < (256 - OfflineMapManager.HALF_WINDOW_HEIGHT)) {
                    this.top_left_y = xy.getY() + 256 - OfflineMapManager.HALF_WINDOW_HEIGHT;
                } else {
                    this.top_left_y = 512 - OfflineMapManager.HALF_WINDOW_HEIGHT*2;
                }
                this.top_right_x = xy.getX() + OfflineMapManager.HALF_WINDOW_WIDTH - 256;
                this.top_right_y = this.top_left_y;
                this.bottom_right_x = this.top_right_x;
            }

            if (otherPosition == OfflineMapManager.Position.BOTTOM_RIGHT) {
                if (xy.getX() < (256 - OfflineMapManager.HALF_WINDOW_WIDTH)) {
                    this.top_right_x = xy.getX() + OfflineMapManager.HALF_WINDOW_WIDTH;
                } else {
                    this.top_right_x = 256;
                }
                if (xy.getY() < (256 - OfflineMapManager.HALF_WINDOW_HEIGHT)) {
                    this.top_left_y = xy.getY() + 256 - OfflineMapManager.HALF_WINDOW_HEIGHT;
                } else {
                    this.top_left_y = 512 - OfflineMapManager.HALF_WINDOW_HEIGHT*2;
                }
                this.top_right_y = this.top_left_y;
                this.bottom_right_x = this.top_right_x;
            }
        }

        if (pos == OfflineMapManager.Position.BOTTOM_LEFT) {
            this.top_right_x = 256;
            this.top_right_y = 0;
            this.bottom_right_x = 256;
            this.top_left_y = 0;

            // Centre in the tile above: its bottom y + HALF_WINDOW_HEIGHT is in block coordinates,
            // so 256 is subtracted to reach this tile's coordinates.
            if (otherPosition == OfflineMapManager.Position.TOP_LEFT) {
                this.top_left_x = xy.getX() - OfflineMapManager.HALF_WINDOW_WIDTH;
                this.bottom_left_y = xy.getY() - 256 + OfflineMapManager.HALF_WINDOW_HEIGHT;
                this.bottom_right_y = this.bottom_left_y;
                this.bottom_left_x = this.top_left_x;
            }

            if (otherPosition == OfflineMapManager.Position.TOP_RIGHT) {
                if (xy.getX() < (256 - OfflineMapManager.HALF_WINDOW_WIDTH)) {
                    this.top_left_x = xy.getX() - OfflineMapManager.HALF_WINDOW_WIDTH + 256;
                } else {
                    this.top_left_x = 512 - OfflineMapManager.HALF_WINDOW_WIDTH*2;
                }
                this.bottom_left_y = xy.getY() - 256 + OfflineMapManager.HALF_WINDOW_HEIGHT;
                this.bottom_right_y = this.bottom_left_y;
                this.bottom_left_x = this.top_left_x;
            }

            if (otherPosition == OfflineMapManager.Position.BOTTOM_LEFT) {
                this.top_left_x = xy.getX() - OfflineMapManager.HALF_WINDOW_WIDTH;
                // Centre in this tile: the bottom edge is y + HALF_WINDOW_HEIGHT clamped to 256,
                // matching the 512 - 2 * HALF_WINDOW_HEIGHT top chosen for the tile above in the
                // same case.
                if (xy.getY() < (256 - OfflineMapManager.HALF_WINDOW_HEIGHT)) {
                    this.bottom_left_y = xy.getY() + OfflineMapManager.HALF_WINDOW_HEIGHT;
                } else {
                    this.bottom_left_y = 256;
                }
                this.bottom_right_y = this.bottom_left_y;
                this.bottom_left_x = this.top_left_x;
            }

            if (otherPosition == OfflineMapManager.Position.BOTTOM_RIGHT) {
                if (xy.getX() < (256 - OfflineMapManager.HALF_WINDOW_WIDTH)) {
                    this.top_left_x = xy.getX() + 256 - OfflineMapManager.HALF_WINDOW_WIDTH;
                } else {
                    this.top_left_x = 512 - OfflineMapManager.HALF_WINDOW_WIDTH*2;
                }
                if (xy.getY() < (256 - OfflineMapManager.HALF_WINDOW_HEIGHT)) {
                    this.bottom_left_y = xy.getY() + OfflineMapManager.HALF_WINDOW_HEIGHT;
                } else {
                    this.bottom_left_y = 256;
                }
                this.bottom_right_y = this.bottom_left_y;
                this.bottom_left_x = this.top_left_x;
            }
        }

        // The bottom-right tile always starts at its own origin (0, 0); only its right and bottom
        // edges depend on the centre, each reduced by 256 when the centre is in the other column
        // or row and capped at 256 when it is in this one.
        if (pos == OfflineMapManager.Position.BOTTOM_RIGHT) {
            this.top_left_x = 0;
            this.top_left_y = 0;
            this.top_right_y = 0;
            this.bottom_left_x = 0;

            if (otherPosition == OfflineMapManager.Position.TOP_LEFT) {
                this.top_right_x = xy.getX() - 256 + OfflineMapManager.HALF_WINDOW_WIDTH;
                this.bottom_left_y = xy.getY() - 256 + OfflineMapManager.HALF_WINDOW_HEIGHT;
                this.bottom_right_x = this.top_right_x;
                this.bottom_right_y = this.bottom_left_y;
            }

            if (otherPosition == OfflineMapManager.Position.TOP_RIGHT) {
                if (xy.getX() < (256 - OfflineMapManager.HALF_WINDOW_WIDTH)) {
                    this.top_right_x = xy.getX() + OfflineMapManager.HALF_WINDOW_WIDTH;
                } else {
                    this.top_right_x = 256;
                }
                this.bottom_left_y = xy.getY() - 256 + OfflineMapManager.HALF_WINDOW_HEIGHT;
                this.bottom_right_x = this.top_right_x;
                this.bottom_right_y = this.bottom_left_y;
            }

            if (otherPosition == OfflineMapManager.Position.BOTTOM_LEFT) {
                this.top_right_x = xy.getX() - 256 + OfflineMapManager.HALF_WINDOW_WIDTH;
                if (xy.getY() < (256 - OfflineMapManager.HALF_WINDOW_HEIGHT)) {
                    this.bottom_left_y = xy.getY() + OfflineMapManager.HALF_WINDOW_HEIGHT;
                } else {
                    this.bottom_left_y = 256;
                }
                this.bottom_right_x = this.top_right_x;
                this.bottom_right_y = this.bottom_left_y;
            }

            if (otherPosition == OfflineMapManager.Position.BOTTOM_RIGHT) {
                if (xy.getX() < (256 - OfflineMapManager.HALF_WINDOW_WIDTH)) {
                    this.top_right_x = xy.getX() + OfflineMapManager.HALF_WINDOW_WIDTH;
                } else {
                    this.top_right_x = 256;
                }
                if (xy.getY() < (256 - OfflineMapManager.HALF_WINDOW_HEIGHT)) {
                    this.bottom_left_y = xy.getY() + OfflineMapManager.HALF_WINDOW_HEIGHT;
                } else {
                    this.bottom_left_y = 256;
                }
                this.bottom_right_x = this.top_right_x;
                this.bottom_right_y = this.bottom_left_y;
            }
        }

        // Width and height are not clamped at zero: in the clamped example above, the top-left
        // tile gets 256 - 312 = -56, since a window spanning 312 to 512 does not reach it. Setters
        // change corners without recomputing these two.
        this.width = this.top_right_x - this.top_left_x;
        this.height = this.bottom_left_y - this.top_left_y;
    }

    public Tile() {
    }

    /**
     * Places a 1x1 rectangle at the tile origin with the given slot; tilePath stays null until
     * set.
     */
    public Tile(OfflineMapManager.Position pos) {
        this.position = pos;
        this.top_left_x = 0;
        this.top_left_y = 0;
        this.top_right_x = 1;
        this.top_right_y = 0;
        this.bottom_left_x = 0;
        this.bottom_left_y = 1;
        this.bottom_right_x = 1;
        this.bottom_right_y = 1;
        this.width = 1;
        this.height = 1;
    }
    public String getTilePath() {
        return tilePath;
    }

    public void setTilePath(String tilePath) {
        this.tilePath = tilePath;
    }

    public OfflineMapManager.Position getPosition() {
        return position;
    }

    public void setPosition(OfflineMapManager.Position position) {
        this.position = position;
    }

    public int getTop_left_x() {
        return top_left_x;
    }

    public void setTop_left_x(int top_left_x) {
        this.top_left_x = top_left_x;
    }

    public int getTop_left_y() {
        return top_left_y;
    }

    public void setTop_left_y(int top_left_y) {
        this.top_left_y = top_left_y;
    }

    public int getTop_right_x() {
        return top_right_x;
    }

    public void setTop_right_x(int top_right_x) {
        this.top_right_x = top_right_x;
    }

    public int getTop_right_y() {
        return top_right_y;
    }

    public void setTop_right_y(int top_right_y) {
        this.top_right_y = top_right_y;
    }

    public int getBottom_left_x() {
        return bottom_left_x;
    }

    public void setBottom_left_x(int bottom_left_x) {
        this.bottom_left_x = bottom_left_x;
    }

    public int getBottom_left_y() {
        return bottom_left_y;
    }

    public void setBottom_left_y(int bottom_left_y) {
        this.bottom_left_y = bottom_left_y;
    }

    public int getBottom_right_x() {
        return bottom_right_x;
    }

    public void setBottom_right_x(int bottom_right_x) {
        this.bottom_right_x = bottom_right_x;
    }

    public int getBottom_right_y() {
        return bottom_right_y;
    }

    public void setBottom_right_y(int bottom_right_y) {
        this.bottom_right_y = bottom_right_y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
