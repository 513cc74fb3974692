/*
 * Checks each permission in the array with ContextCompat and collects those not granted, keeping
 * the input order. An empty result means all are granted, and an empty input array also gives an
 * empty list.
 */
package com.common.permission.request;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class CheckPermission {
    /**
     * The permissions of the list that are not granted.
     */
    public static List<String> checkPermissionDenied(Context context, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }
}
