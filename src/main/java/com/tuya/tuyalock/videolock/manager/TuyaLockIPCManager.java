/*
 * Wraps one device's P2P camera object, created at construction from the IPC SDK singleton. It
 * forwards connect, preview, mute, snapshot, recording and two-way talk calls to that object. The
 * SDK's OperationDelegateCallBack results are turned into IResultCallback or ITuyaResultCallback
 * calls, with the int error code given as a string. Callers may pass a null callback; every path
 * checks before calling it. Two flags, isConnecting and isPreviewOn, are updated inside those
 * asynchronous callbacks, so they reflect only the last completed operation. A preview is tagged
 * with this manager's hash code, and stopPreview checks that tag.
 */
package com.tuya.tuyalock.videolock.manager;

import android.content.Context;

import com.tuya.smart.android.camera.sdk.TuyaIPCSdk;
import com.tuya.smart.android.camera.sdk.api.ITuyaIPCCore;
import com.tuya.smart.android.camera.sdk.bean.IPCSnapshotConfig;
import com.tuya.smart.camera.camerasdk.typlayer.callback.AbsP2pCameraListener;
import com.tuya.smart.camera.camerasdk.typlayer.callback.OperationDelegateCallBack;
import com.tuya.smart.camera.ipccamerasdk.p2p.ICameraP2P;
import com.tuya.smart.camera.middleware.p2p.ITuyaSmartCameraP2P;
import com.tuya.smart.camera.utils.chaos.L;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.tuyalock.videolock.api.IIPCManager;
import com.tuya.tuyalock.videolock.enums.RotateModeEnum;

import java.util.HashMap;
import java.util.Map;

public class TuyaLockIPCManager implements IIPCManager {
    /**
     * Log tag for every L.e call in this class.
     */
    public final String tag = "TuyaLockIPCManager";
    /**
     * Kept from the constructor, but the support queries below fetch the SDK instance again rather
     * than reading this field.
     */
    public ITuyaIPCCore cameraCore;
    public String devId;
    public ITuyaSmartCameraP2P cameraP2P;
    /**
     * Set true by a successful connect and false by a failed connect or a successful disconnect;
     * isConnected() asks the camera object instead.
     */
    public boolean isConnecting = false;
    /**
     * Set true only when startPreview succeeds. It is cleared by a failed start, a successful stop
     * or a successful disconnect.
     */
    public boolean isPreviewOn = false;

    /**
     * The camera object is created right away, one per manager. Each method guards against it
     * being null.
     */
    public TuyaLockIPCManager(String devId) {
        this.devId = devId;
        cameraCore = TuyaIPCSdk.getCameraInstance();
        cameraP2P = cameraCore.createCameraP2P(devId);
    }

    @Override
    public void connect(IResultCallback resultCallback) {
        // A missing camera object is reported as error code 10003 instead of throwing.
        if (cameraP2P == null) {
            if (resultCallback != null) {
                resultCallback.onError("10003", "camera object not exist");
            }
            return;
        }
        // If the camera object already reports a connection, this succeeds at once without
        // connecting again and leaves the isConnecting field as it was.
        if (cameraP2P.isConnecting()) {
            if (resultCallback != null) {
                resultCallback.onSuccess();
            }
            return;
        }
        cameraP2P.connect(devId, new OperationDelegateCallBack() {
            @Override
            public void onFailure(int sessionId, int requestId, int errorCode) {
                L.e(tag, "connect:" + errorCode);
                if (resultCallback != null) {
                    // The numeric code is used as both error code and message, so a failure of -3
                    // arrives as ("-3", "-3").
                    resultCallback.onError(errorCode + "", errorCode + "");
                }
                isConnecting = false;
            }

            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                if (resultCallback != null) {
                    resultCallback.onSuccess();
                }
                isConnecting = true;
            }
        });
    }

    @Override
    public void disconnect(IResultCallback resultCallback) {
        if (cameraP2P == null) {
            if (resultCallback != null) {
                resultCallback.onError("10003", "camera object not exist");
            }
            return;
        }
        // The listener is removed before the disconnect request, so it gets no more events while
        // the session closes.
        cameraP2P.removeOnP2PCameraListener();
        cameraP2P.disconnect(new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                // Both flags change only when disconnect succeeds; on failure they keep their
                // values.
                isConnecting = false;
                if (resultCallback != null) {
                    resultCallback.onSuccess();
                }
                isPreviewOn = false;
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errorCode) {
                L.e(tag, "disconnect:" + errorCode);
                if (resultCallback != null) {
                    resultCallback.onError(errorCode + "", "");
                }
            }
        });
    }

    @Override
    public boolean isConnected() {
        // Unlike isConnecting(), this asks the camera object live, so the two can differ after the
        // same connect.
        if (cameraP2P == null) return false;
        return cameraP2P.isConnecting();
    }

    @Override
    public boolean isConnecting() {
        return isConnecting;
    }

    @Override
    public void onDestroy() {
        // The listener goes first, then the P2P session, then the camera business object. The two
        // flags are not reset here.
        if (cameraP2P != null) {
            cameraP2P.removeOnP2PCameraListener();
            cameraP2P.destroyP2P();
            cameraP2P.destroyCameraBusiness();
        }
    }

    @Override
    public void registerP2PCameraListener(AbsP2pCameraListener pCameraListener) {
        // The listener and view methods only log and return when the camera object is missing,
        // since there is no callback to report to.
        if (cameraP2P == null) {
            L.e(tag, "camera object error");
            return;
        }
        cameraP2P.registerP2PCameraListener(pCameraListener);
    }

    @Override
    public void removeP2PCameraListener() {
        if (cameraP2P == null) {
            L.e(tag, "camera object error");
            return;
        }
        cameraP2P.removeOnP2PCameraListener();
    }

    @Override
    public boolean isPreviewOn() {
        return isPreviewOn;
    }

    @Override
    public void generateCameraView(Object view) {
        if (cameraP2P == null) {
            L.e(tag, "camera object error");
            return;
        }
        // The view is typed as Object and passed straight through; the camera object decides what
        // type it accepts.
        cameraP2P.generateCameraView(view);
    }

    @Override
    public void startPreview(int definition, IResultCallback resultCallback) {
        if (cameraP2P == null) {
            if (resultCallback != null) {
                resultCallback.onError("10003", "camera object not exist");
            }
            return;
        }
        // Tags the camera object with this manager's hash code before starting, so stopPreview can
        // tell whose preview it is.
        cameraP2P.setCameraTag(this.hashCode());
        cameraP2P.startPreview(definition, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                if (resultCallback != null) {
                    resultCallback.onSuccess();
                }
                isPreviewOn = true;
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errorCode) {
                L.e(tag, "startPreview:" + errorCode);
                if (resultCallback != null) {
                    resultCallback.onError(errorCode + "", "");
                }
                isPreviewOn = false;
            }
        });
    }

    @Override
    public void stopPreview(IResultCallback resultCallback) {
        // Stopping goes ahead when the tag is not an Integer or equals this manager's hash code.
        // An Integer tag from another owner is refused.
        if (cameraP2P == null
                || (cameraP2P.getCameraTag() instanceof Integer && (Integer) cameraP2P.getCameraTag() != this.hashCode())
        ) {
            if (resultCallback != null) {
                // This refusal uses code 100004, not the 10003 used for a missing camera object.
                resultCallback.onError("100004", "camera object error");
            }
            return;
        }
        cameraP2P.stopPreview(new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                if (resultCallback != null) {
                    resultCallback.onSuccess();
                }
                // On a stop failure the flag stays true, since the preview is still assumed to be
                // running.
                isPreviewOn = false;
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errorCode) {
                L.e(tag, "stopPreview:" + errorCode);
                if (resultCallback != null) {
                    resultCallback.onError(errorCode + "", errorCode + "");
                }
            }
        });
    }

    @Override
    public void enableMute(boolean mute, IResultCallback resultCallback) {
        if (cameraP2P == null) {
            if (resultCallback != null) {
                resultCallback.onError("10003", "camera object not exist");
            }
            return;
        }
        // The SDK takes mute as an int, so true is sent as 1 and false as 0.
        cameraP2P.setMute(muteToInt(mute), new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                if (resultCallback != null) {
                    resultCallback.onSuccess();
                }
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errorCode) {
                // The log entry records which mute state was asked for, along with the error code.
                L.e(tag, "enableMute:" + mute + " error" + errorCode);
                if (resultCallback != null) {
                    resultCallback.onError(errorCode + "", "");
                }
            }
        });
    }

    private int muteToInt(boolean mute) {
        return mute ? 1 : 0;
    }

    @Override
    public boolean isMuting() {
        // Reads mute back using the same encoding, where 1 means muted; a missing camera object
        // counts as not muted.
        return cameraP2P != null && cameraP2P.getMute() == 1;
    }

    @Override
    public void snapshot(String path, Context context, ICameraP2P.PLAYMODE playmode, RotateModeEnum rotateMode, ITuyaResultCallback<String> resultCallback) {
        if (cameraP2P == null) {
            if (resultCallback != null) {
                resultCallback.onError("10003", "camera object not exist");
            }
            return;
        }
        // rotateMode must not be null, because its mode is read before the SDK call. The
        // saved-image result string is passed to onSuccess as is.
        cameraP2P.snapshot(path, context, playmode, rotateMode.getMode(), new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                if (resultCallback != null) {
                    resultCallback.onSuccess(data);
                }
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errorCode) {
                L.e(tag, "snapshot:" + errorCode);
                if (resultCallback != null) {
                    resultCallback.onError(errorCode + "", "");
                }
            }
        });
    }

    @Override
    public void startRecord(String path, Context context, RotateModeEnum rotateMode, IResultCallback resultCallback) {
        if (cameraP2P == null) {
            if (resultCallback != null) {
                resultCallback.onError("10003", "camera object not exist");
            }
            return;
        }
        // Records a local MP4 to path; rotateMode is read the same way as in snapshot and must be
        // non-null.
        cameraP2P.startRecordLocalMp4(path, context, rotateMode.getMode(), new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                if (resultCallback != null) {
                    resultCallback.onSuccess();
                }
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errorCode) {
                L.e(tag, "startRecord:" + errorCode);
                if (resultCallback != null) {
                    resultCallback.onError(errorCode + "", "");
                }
            }
        });
    }

    @Override
    public void stopRecord(ITuyaResultCallback<Map<String, String>> resultCallback) {
        if (cameraP2P == null) {
            if (resultCallback != null) {
                resultCallback.onError("10003", "camera object not exist");
            }
            return;
        }
        // Only one path comes back, so the other file's path is built from it by swapping the
        // extension.
        cameraP2P.stopRecordLocalMp4(new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                if (resultCallback != null) {
                    Map<String, String> map = new HashMap<>();
                    // For example, "/rec/a.jpg" gives video "/rec/a.mp4" and cover "/rec/a.jpg",
                    // while "/rec/a.mp4" gives cover "/rec/a.jpg". String.replace swaps every
                    // occurrence of the extension, not just the last one.
                    if (data.endsWith(".jpg")) {
                        map.put("video", data.replace(".jpg", ".mp4"));
                        map.put("coverImage", data);
                    } else {
                        map.put("video", data);
                        map.put("coverImage", data.replace(".mp4", ".jpg"));
                    }
                    resultCallback.onSuccess(map);
                }
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errorCode) {
                L.e(tag, "stopRecord:" + errorCode);
                if (resultCallback != null) {
                    resultCallback.onError(errorCode + "", "");
                }
            }
        });
    }

    @Override
    public boolean isRecording() {
        // A missing camera object counts as not recording.
        return cameraP2P != null && cameraP2P.isRecording();
    }

    @Override
    public void startTalk(IResultCallback resultCallback) {
        if (cameraP2P == null) {
            if (resultCallback != null) {
                resultCallback.onError("10003", "camera object not exist");
            }
            return;
        }
        // Talk state is not stored here; isTalkBacking() reads it from the camera object.
        cameraP2P.startAudioTalk(new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                if (resultCallback != null) {
                    resultCallback.onSuccess();
                }
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errorCode) {
                L.e(tag, "startTalk:" + errorCode);
                if (resultCallback != null) {
                    resultCallback.onError(errorCode + "", "");
                }
            }
        });

    }

    @Override
    public void stopTalk(IResultCallback resultCallback) {
        if (cameraP2P == null) {
            if (resultCallback != null) {
                resultCallback.onError("10003", "camera object not exist");
            }
            return;
        }
        cameraP2P.stopAudioTalk(new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                if (resultCallback != null) {
                    resultCallback.onSuccess();
                }
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errorCode) {
                L.e(tag, "stopTalk:" + errorCode);
                if (resultCallback != null) {
                    resultCallback.onError(errorCode + "", "");
                }
            }
        });
    }

    @Override
    public boolean isTalkBacking() {
        // Unlike isMuting() and isRecording(), this also logs when the camera object is missing,
        // then reports false.
        if (cameraP2P == null) {
            L.e(tag, "camera object not exist");
            return false;
        }
        return cameraP2P.isTalking();
    }

    @Override
    public boolean isSupportTalk() {
        // The speaker and pickup checks read the device's camera config from the SDK on every
        // call, apart from the camera object. They work even before a connection exists.
        return TuyaIPCSdk.getCameraInstance().getCameraConfig(devId).isSupportSpeaker();
    }

    @Override
    public boolean isSupportSound() {
        return TuyaIPCSdk.getCameraInstance().getCameraConfig(devId).isSupportPickup();
    }

    @Override
    public int supportAudioMode() {
        // Returns the SDK's default talkback mode integer without mapping it.
        return TuyaIPCSdk.getCameraInstance().getCameraConfig(devId).getDefaultTalkBackMode();
    }

    @Override
    public void snapshot(Context context, IPCSnapshotConfig config, ITuyaResultCallback<String> resultCallback) {
        if (cameraP2P == null) {
            if (resultCallback != null) {
                resultCallback.onError("10003", "camera object not exist");
            }
            return;
        }
        // This overload takes an IPCSnapshotConfig instead of path, play mode and rotation, and
        // reports the same way as the first snapshot.
        cameraP2P.snapshotWithConfig(context, config, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                if (resultCallback != null) {
                    resultCallback.onSuccess(data);
                }
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errorCode) {
                L.e(tag, "snapshot:" + errorCode);
                if (resultCallback != null) {
                    resultCallback.onError(errorCode + "", "");
                }
            }
        });
    }

    @Override
    public ITuyaSmartCameraP2P getCamera() {
        // Returns the wrapped object, which may be null. Calls made on it directly skip this
        // class's flag updates and preview tagging.
        return cameraP2P;
    }
}
