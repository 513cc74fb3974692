package com.common.permission.request;

import android.app.Activity;

public interface IRequestPermissions {
    /**
     * Asks for the permissions not granted yet.
     *
     * @return true when all are granted already (nothing is asked); false when the answer comes
     * later through onRequestPermissionsResult
     */
    boolean requestPermissions(Activity activity, String[] permissions, int resultCode);
}
