package com.common.permission.requestresult;

import android.app.Activity;

public interface IRequestPermissionsResult {
    /**
     * @return true when every asked permission was granted
     */
    boolean doRequestPermissionsResult(Activity activity, String[] permissions, int[] grantResults);
}
