package com.common.tuya.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Audio permission state shared by the camera screens.
 */
public class Constants {
    public static final String RECORD_AUDIO = Manifest.permission.RECORD_AUDIO;

    /**
     * True while a permission request started here is on screen, so the camera screens keep the
     * video session through the pause it causes. The screens clear it before talking starts.
     */
    public static boolean isPermission = false;

    /**
     * The application, for the permission check; set by CameraDoorbellManager.init and by
     * requestPermission.
     */
    static Context appContext;

    public static boolean hasRecordPermission() {
        return appContext != null
                && ContextCompat.checkSelfPermission(appContext, RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for one permission; the answer comes to the activity's onRequestPermissionsResult with
     * requestCode. When the user has refused before, the rationale is shown first as a toast.
     */
    public static void requestPermission(Activity activity, String permission, int requestCode, String rationale) {
        appContext = activity.getApplicationContext();
        isPermission = true;
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }
}
