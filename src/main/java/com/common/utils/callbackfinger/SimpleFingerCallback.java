/*
 * Gives IFingerCallback empty onError, onHelp and onCancel bodies, so subclasses only implement
 * onSucceed, onChange and onFailed.
 */
package com.common.utils.callbackfinger;

import com.common.utils.interfacesfinger.IFingerCallback;

public abstract class SimpleFingerCallback implements IFingerCallback {
    @Override
    public void onError(String message) {

    }

    @Override
    public void onHelp(String message) {

    }

    @Override
    public void onCancel() {

    }
}
