// Stands in for the cloud SDK (login callback).
package com.tuya.smart.android.user.api;

import com.tuya.smart.android.user.bean.User;

public interface IUidLoginCallback {
    /** homeId: the user's own home. */
    void onSuccess(User user, long homeId);

    void onError(String code, String error);
}
