/*
 * Holds the integer codes for a gesture node's three states: normal, selected and wrong.
 */
package com.common.utils.gestureutils;

public class Constants {

    /**
     * 手势状态还原：未选中，选中，错误
     */
    public static final int POINT_STATE_NORMAL = 0;
    public static final int POINT_STATE_SELECTED = 1;
    public static final int POINT_STATE_WRONG = 2;

}
