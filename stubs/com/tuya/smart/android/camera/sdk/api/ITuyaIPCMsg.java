// Stands in for the cloud SDK (camera messages in the cloud).
package com.tuya.smart.android.camera.sdk.api;

import com.tuya.smart.camera.ipccamerasdk.msgvideo.ITYCloudVideo;

public interface ITuyaIPCMsg {
    ITYCloudVideo createVideoMessagePlayer();
}
