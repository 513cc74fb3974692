/*
 * Reads the default display's width and height through the window manager service and returns them
 * as a two-element array, width first.
 */
package com.common.utils.gestureutils;

import android.content.Context;
import android.view.WindowManager;

public class AppUtil {
    /**
     * 获取屏幕尺寸
     * @return [width,height]
     */
    public static int[] getScreenDispaly(Context c){
        WindowManager windowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        int width = windowManager.getDefaultDisplay().getWidth();
        int height = windowManager.getDefaultDisplay().getHeight();
        return new int[]{width,height};
    }
}
