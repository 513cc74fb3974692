// Stands in for the cloud SDK (doorbell calls).
package com.tuya.smart.android.camera.sdk.api;

import com.tuya.smart.android.camera.sdk.bean.TYDoorBellCallModel;
import com.tuya.smart.android.camera.sdk.callback.TuyaSmartDoorBellObserver;

public interface ITuyaIPCDoorBellManager {
    TYDoorBellCallModel getCallModelByMessageId(String messageId);

    /** 0 answered; -1001 no such call; -1002 the call is over. */
    int answerDoorBellCall(String messageId);

    int hangupDoorBellCall(String messageId);

    int refuseDoorBellCall(String messageId);

    /** While set, new calls are not passed to the observers. */
    void setIgnoreWhenCalling(boolean ignore);

    void addObserver(TuyaSmartDoorBellObserver observer);

    void removeObserver(TuyaSmartDoorBellObserver observer);

    /** A call (e.g. from a push message) is delivered to the observers. */
    void generateCallModel(String devId, String type, String messageId, long time);
}
