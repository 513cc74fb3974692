// Stands in for the cloud SDK's camera part: sessions with the in-memory cloud's locks, the
// doorbell call manager and the cloud video player. Observers are called on the main thread.
package com.tuya.smart.android.camera.sdk;

import android.os.Handler;
import android.os.Looper;

import com.tuya.smart.android.camera.sdk.api.ITuyaIPCCore;
import com.tuya.smart.android.camera.sdk.api.ITuyaIPCDoorBellManager;
import com.tuya.smart.android.camera.sdk.api.ITuyaIPCDoorbell;
import com.tuya.smart.android.camera.sdk.api.ITuyaIPCMsg;
import com.tuya.smart.android.camera.sdk.bean.TYDoorBellCallModel;
import com.tuya.smart.android.camera.sdk.callback.TuyaSmartDoorBellObserver;
import com.tuya.smart.camera.ipccamerasdk.msgvideo.TYCloudVideo;
import com.tuya.smart.camera.middleware.p2p.ITuyaSmartCameraP2P;
import com.tuya.smart.camera.middleware.p2p.TuyaSmartCameraP2P;
import com.tuya.smart.home.sdk.CloudStandIn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hands out three process-wide singletons, and the doorbell among them stores calls by message id.
 * It marks a call ended on a hang-up, a refusal, an answer from another phone, or a one-minute
 * timer. The last two are skipped once the call was answered here. Observer callbacks are posted
 * to the main looper from a copy of the observer list, so observers may add or remove themselves
 * while being called.
 */
public class TuyaIPCSdk {
    private static final ITuyaIPCCore.CameraConfig CONFIG = new ITuyaIPCCore.CameraConfig() {
        @Override
        public boolean isSupportSpeaker() {
            return true;
        }

        @Override
        public boolean isSupportPickup() {
            return true;
        }

        @Override
        public int getDefaultTalkBackMode() {
            return 2;
        }
    };

    private static final ITuyaIPCCore CORE = new ITuyaIPCCore() {
        @Override
        public ITuyaSmartCameraP2P createCameraP2P(String devId) {
            return new TuyaSmartCameraP2P(devId);
        }

        @Override
        public boolean isLowPowerDevice(String devId) {
            return CloudStandIn.lowPower(devId);
        }

        // Every device gets the same fixed config (speaker, pickup, two-way talk) whatever the
        // devId, whereas the SDK reports each device's own abilities.
        @Override
        public CameraConfig getCameraConfig(String devId) {
            return CONFIG;
        }
    };

    private static final Doorbell DOORBELL = new Doorbell();
    private static final ITuyaIPCMsg MSG = TYCloudVideo::new;

    public static ITuyaIPCCore getCameraInstance() {
        return CORE;
    }

    public static ITuyaIPCDoorbell getDoorbell() {
        return DOORBELL;
    }

    public static ITuyaIPCMsg getMessage() {
        return MSG;
    }

    /** For the cloud stand-in: forgets the calls, their observers and settings. */
    public static void reset() {
        DOORBELL.reset();
    }

    /** For the cloud stand-in: another phone of the user answered the call. */
    public static void answeredByOther(String messageId) {
        DOORBELL.answeredByOther(messageId);
    }

    /** For the cloud stand-in: "ringing", "answered", "ended", or null for no such call. */
    public static String callState(String messageId) {
        return DOORBELL.state(messageId);
    }

    /** Calls by message id; a call rings for a minute unless answered, refused or hung up. */
    private static class Doorbell implements ITuyaIPCDoorbell, ITuyaIPCDoorBellManager {
        private static final long RING_MS = 60000;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Map<String, TYDoorBellCallModel> calls = new HashMap<>();
        private final Set<String> ended = new HashSet<>();
        private final List<TuyaSmartDoorBellObserver> observers = new ArrayList<>();
        private boolean ignoreWhenCalling;

        @Override
        public void wirelessWake(String devId) {
            CloudStandIn.wake(devId);
        }

        @Override
        public ITuyaIPCDoorBellManager getIPCDoorBellManagerInstance() {
            return this;
        }

        @Override
        public synchronized TYDoorBellCallModel getCallModelByMessageId(String messageId) {
            return calls.get(messageId);
        }

        @Override
        public synchronized int answerDoorBellCall(String messageId) {
            TYDoorBellCallModel model = calls.get(messageId);
            if (model == null) return -1001;
            if (ended.contains(messageId) || model.isAnsweredBySelf()) return -1002;
            model.setAnsweredBySelf(true);
            return 0;
        }

        @Override
        public synchronized int hangupDoorBellCall(String messageId) {
            if (!calls.containsKey(messageId)) return -1001;
            ended.add(messageId);
            return 0;
        }

        @Override
        public synchronized int refuseDoorBellCall(String messageId) {
            return hangupDoorBellCall(messageId);
        }

        @Override
        public synchronized void setIgnoreWhenCalling(boolean ignore) {
            ignoreWhenCalling = ignore;
        }

        @Override
        public synchronized void addObserver(TuyaSmartDoorBellObserver observer) {
            observers.add(observer);
        }

        @Override
        public synchronized void removeObserver(TuyaSmartDoorBellObserver observer) {
            observers.remove(observer);
        }

        @Override
        public synchronized void generateCallModel(String devId, String type, String messageId, long time) {
            TYDoorBellCallModel model = calls.get(messageId);
            if (model == null) {
                model = new TYDoorBellCallModel(devId, messageId, type, time);
                calls.put(messageId, model);
                TYDoorBellCallModel call = model;
                handler.postDelayed(() -> expire(call), RING_MS);
            }
            if (ended.contains(messageId) || ignoreWhenCalling) return;
            TYDoorBellCallModel call = model;
            for (TuyaSmartDoorBellObserver o : new ArrayList<>(observers)) {
                handler.post(() -> o.doorBellCallDidReceived(call));
            }
        }

        synchronized void reset() {
            handler.removeCallbacksAndMessages(null);
            calls.clear();
            ended.clear();
            observers.clear();
            ignoreWhenCalling = false;
        }

        synchronized void answeredByOther(String messageId) {
            TYDoorBellCallModel call = calls.get(messageId);
            if (call == null || call.isAnsweredBySelf() || !ended.add(messageId)) return;
            for (TuyaSmartDoorBellObserver o : new ArrayList<>(observers)) {
                handler.post(() -> o.doorBellCallDidAnsweredByOther(call));
            }
        }

        synchronized String state(String messageId) {
            TYDoorBellCallModel call = calls.get(messageId);
            if (call == null) return null;
            return ended.contains(messageId) ? "ended" : call.isAnsweredBySelf() ? "answered" : "ringing";
        }

        private synchronized void expire(TYDoorBellCallModel call) {
            if (call.isAnsweredBySelf() || !ended.add(call.getMessageId())) return;
            for (TuyaSmartDoorBellObserver o : new ArrayList<>(observers)) {
                handler.post(() -> o.doorBellCallDidCanceled(call, true));
            }
        }
    }
}
