/*
 * Sends the two server requests behind the audio unlock password: one asks whether a password is
 * set, and the other stores one along with an on or off flag. Both post the device id under devId
 * and return a Boolean. Unlike BleLockBusiness, neither request is marked as needing a session.
 */
package com.tuya.smart.sdk.optimus.lock.network;

import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;

public class ExtendAbilityBusiness extends Business {

    private final String QUERY_IS_SET_GOOGLE_AUDIO_UNLOCK_PASSWORD = "tuya.m.device.lock.voice.pwd.flag";
    private final String SET_GOOGLE_AUDIO_UNLOCK_PASSWORD = "tuya.m.device.lock.voice.pwd.setting";

    public ExtendAbilityBusiness() {
    }

    public void queryIsSetGoogleAudioUnlockPassword(String uuid, ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams(QUERY_IS_SET_GOOGLE_AUDIO_UNLOCK_PASSWORD, "1.0");
        apiParams.putPostData("devId", uuid);
        asyncRequest(apiParams, Boolean.class, listener);
    }

    /**
     * pwd is posted exactly as received, and BLEModel passes it in already encrypted.
     */
    public void setGoogleAudioUnlockPassword(String uuid, boolean isOpenUnloackByGoogleAudio, String pwd, ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams(SET_GOOGLE_AUDIO_UNLOCK_PASSWORD, "1.0");
        apiParams.putPostData("devId", uuid);
        apiParams.putPostData("open", isOpenUnloackByGoogleAudio);
        apiParams.putPostData("pwd", pwd);
        asyncRequest(apiParams, Boolean.class, listener);
    }

}
