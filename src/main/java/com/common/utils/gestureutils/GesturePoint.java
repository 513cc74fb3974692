/*
 * Hit-testing and drawing for a touch on the gesture pad: GestureDrawline asks each point whether
 * it contains the finger, appends getNum of every newly touched point to the code, draws lines
 * between their centers and calls setPointState to swap their images.
 */
package com.common.utils.gestureutils;

import android.widget.ImageView;

import com.common.R;

/**
 * One of the nine points of the gesture pad: its bounds, its image and its number (1 to 9).
 */
public class GesturePoint {
    private final int leftX;
    private final int rightX;
    private final int topY;
    private final int bottomY;
    private final ImageView image;
    private final int num;
    private final int centerX;
    private final int centerY;
    /**
     * Only setPointState changes the state, and it sets the matching image too.
     */
    private int pointState = Constants.POINT_STATE_NORMAL;

    public GesturePoint(int leftX, int rightX, int topY, int bottomY, ImageView image, int num) {
        this.leftX = leftX;
        this.rightX = rightX;
        this.topY = topY;
        this.bottomY = bottomY;
        this.image = image;
        this.num = num;
        // Integer midpoint, e.g. leftX 0 and rightX 101 give centerX 50.
        centerX = (leftX + rightX) / 2;
        centerY = (topY + bottomY) / 2;
    }

    public int getCenterX() {
        return centerX;
    }

    public int getCenterY() {
        return centerY;
    }

    public int getNum() {
        return num;
    }

    public int getPointState() {
        return pointState;
    }

    /**
     * Sets the state (Constants.POINT_STATE_*) and the matching image.
     */
    public void setPointState(int state) {
        pointState = state;
        switch (state) {
            case Constants.POINT_STATE_SELECTED:
                image.setBackgroundResource(R.drawable.gesture_node_pressed);
                break;
            case Constants.POINT_STATE_WRONG:
                image.setBackgroundResource(R.drawable.gesture_node_wrong);
                break;
            // Any other value, POINT_STATE_NORMAL included, shows the normal image.
            default:
                image.setBackgroundResource(R.drawable.gesture_node_normal);
                break;
        }
    }

    /**
     * True when (x, y) lies on this point.
     */
    public boolean contains(int x, int y) {
        // Left and top edges are inclusive, right and bottom exclusive, so two points that share
        // an edge never both contain one pixel.
        return x >= leftX && x < rightX && y >= topY && y < bottomY;
    }
}
