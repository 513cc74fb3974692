package com.common.utils.interfacesfinger;

import android.os.CancellationSignal;

/**
 * Declares an authenticate call that takes a CancellationSignal for cancelling it.
 */
public interface IBiometricPrompt {
    void authenticate(CancellationSignal cancellationSignal);
}
