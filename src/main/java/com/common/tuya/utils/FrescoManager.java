package com.common.tuya.utils;

import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * Starts Fresco, which the cloud album's image views (SimpleDraweeView) need before they inflate.
 */
public class FrescoManager {

    /**
     * Runs once per process; later calls (LoginActivity after MainApplication) do nothing.
     */
    public static void initFresco(Context context) {
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(context);
        }
    }
}
