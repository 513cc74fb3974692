package com.common.permission.requestresult;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

/**
 * Reads a permission answer. When a permission was refused for good ("don't ask again"), the
 * app's settings page is opened, the only place left to grant it.
 */
public class RequestPermissionsResultSetApp implements IRequestPermissionsResult {
    private static final RequestPermissionsResultSetApp instance = new RequestPermissionsResultSetApp();

    public static RequestPermissionsResultSetApp getInstance() {
        return instance;
    }

    @Override
    public boolean doRequestPermissionsResult(Activity activity, String[] permissions, int[] grantResults) {
        // an interrupted request comes back empty
        boolean allGranted = grantResults.length > 0;
        boolean deniedForGood = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                    deniedForGood = true;
                }
            }
        }
        if (deniedForGood) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
        }
        return allGranted;
    }
}
