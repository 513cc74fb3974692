/*
 * One shared instance asks the system only for the permissions CheckPermission reports as denied,
 * so permissions already granted are not asked again.
 */
package com.common.permission.request;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

import java.util.List;

public class RequestPermissions implements IRequestPermissions {
    private static final RequestPermissions instance = new RequestPermissions();

    public static RequestPermissions getInstance() {
        return instance;
    }

    @Override
    public boolean requestPermissions(Activity activity, String[] permissions, int resultCode) {
        List<String> denied = CheckPermission.checkPermissionDenied(activity, permissions);
        if (denied.isEmpty()) {
            return true;
        }
        // The answer arrives later in the activity's onRequestPermissionsResult, tagged with
        // resultCode.
        ActivityCompat.requestPermissions(activity, denied.toArray(new String[0]), resultCode);
        return false;
    }
}
