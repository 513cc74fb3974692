// Stands in for the cloud SDK (doorbell call events; override the ones wanted).
package com.tuya.smart.android.camera.sdk.callback;

import com.tuya.smart.android.camera.sdk.bean.TYDoorBellCallModel;

public class TuyaSmartDoorBellObserver {
    /** A device calls. */
    public void doorBellCallDidReceived(TYDoorBellCallModel callModel) {
    }

    /** The call ended unanswered; expired: nobody answered in time. */
    public void doorBellCallDidCanceled(TYDoorBellCallModel callModel, boolean expired) {
    }

    public void doorBellCallDidHangUp(TYDoorBellCallModel callModel) {
    }

    public void doorBellCallDidAnsweredByOther(TYDoorBellCallModel callModel) {
    }
}
