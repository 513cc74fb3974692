// Stands in for the cloud SDK (lock part: managers per device).
package com.tuya.smart.optimus.lock.api;

import com.tuya.tuyalock.videolock.api.IVideoLockManager;

public interface ITuyaLockManager {
    IVideoLockManager newVideoLockManagerInstance(String devId);
}
