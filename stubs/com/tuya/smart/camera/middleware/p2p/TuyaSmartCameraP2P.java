// Stands in for the cloud SDK's camera session: connects when the in-memory cloud says the device
// is reachable, "plays" into the bound view, writes placeholder files for snapshots and recordings,
// and while talking hands the phone's (silent) microphone audio to the listener to be sent on.
// Results come on the main thread.
package com.tuya.smart.camera.middleware.p2p;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tuya.smart.android.camera.sdk.bean.IPCSnapshotConfig;
import com.tuya.smart.camera.camerasdk.typlayer.callback.AbsP2pCameraListener;
import com.tuya.smart.camera.camerasdk.typlayer.callback.IRegistorIOTCListener;
import com.tuya.smart.camera.camerasdk.typlayer.callback.OperationDelegateCallBack;
import com.tuya.smart.camera.ipccamerasdk.p2p.ICameraP2P;
import com.tuya.smart.camera.middleware.widget.TuyaCameraView;
import com.tuya.smart.home.sdk.CloudStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Every operation is posted to the main thread through run, so its state change and callback come
 * after the caller returns, with requestId 0 and the current sessionId. A failing need reports -1:
 * preview, mute, talk and clarity need a connection, snapshots and a recording start need a
 * running preview, and only one recording runs at once. connect uses the constructor's devId, not
 * its argument, fails with -3 when CloudStandIn.reachable says no, and takes ids from a static
 * counter starting at 1. The static connected list, guarded by itself, lets closeSessions find
 * sessions of a device; each one still connected is dropped on its own handler and reported as
 * -12. While talking, microphone hands the listener a zeroed 640-byte buffer (16000 × 2 bytes × 20
 * ms / 1000) every 20 ms, and sendAudioTalkData returns -1 unless talking.
 */
public class TuyaSmartCameraP2P implements ITuyaSmartCameraP2P {
    private static final int ERR_NOT_READY = -1;
    private static final int ERR_TIMEOUT = -3;
    private static final int STATUS_CLOSED_BY_DEVICE = -12;
    /** Talk audio: 16 kHz mono 16-bit, handed on every 20 ms. */
    private static final int SAMPLE_RATE = 16000;
    private static final int FRAME_MS = 20;
    private static final List<TuyaSmartCameraP2P> connected = new ArrayList<>();
    private static int nextSessionId = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String devId;
    private AbsP2pCameraListener listener;
    private IRegistorIOTCListener view;
    private Object tag;
    private int sessionId = -1;
    private boolean isConnected;
    private boolean previewing;
    private boolean talking;
    private String recordPath;
    private int mute = 1;
    private int clarity = 4;

    public TuyaSmartCameraP2P(String devId) {
        this.devId = devId;
    }

    /** The device went offline, to sleep or away: its sessions end with status -12. */
    public static void closeSessions(String devId) {
        List<TuyaSmartCameraP2P> list;
        synchronized (connected) {
            list = new ArrayList<>(connected);
        }
        for (TuyaSmartCameraP2P p : list) {
            if (!p.devId.equals(devId)) continue;
            p.handler.post(() -> {
                if (!p.isConnected) return;
                int id = p.sessionId;
                p.drop();
                if (p.listener != null) p.listener.onSessionStatusChanged(p, id, STATUS_CLOSED_BY_DEVICE);
            });
        }
    }

    /** The phone's microphone while talking: one frame of (silent) PCM every 20 ms. */
    private final Runnable microphone = new Runnable() {
        @Override
        public void run() {
            if (!talking) return;
            if (listener != null) listener.onReceiveSpeakerEchoData(ByteBuffer.allocate(SAMPLE_RATE * 2 * FRAME_MS / 1000), SAMPLE_RATE);
            handler.postDelayed(this, FRAME_MS);
        }
    };

    private void drop() {
        isConnected = false;
        talking = false;
        recordPath = null;
        setPreview(false);
        synchronized (connected) {
            connected.remove(this);
        }
    }

    private void setPreview(boolean on) {
        previewing = on;
        if (view != null) view.onPreviewChanged(devId, on);
    }

    private interface Op {
        /** Returns the result data, or throws the error code. */
        String run() throws Failure;
    }

    private static class Failure extends Exception {
        final int code;

        Failure(int code) {
            this.code = code;
        }
    }

    private void run(OperationDelegateCallBack callBack, Op op) {
        handler.post(() -> {
            try {
                String data = op.run();
                if (callBack != null) callBack.onSuccess(sessionId, 0, data);
            } catch (Failure f) {
                if (callBack != null) callBack.onFailure(sessionId, 0, f.code);
            }
        });
    }

    private void need(boolean state) throws Failure {
        if (!state) throw new Failure(ERR_NOT_READY);
    }

    @Override
    public void connect(String devId, OperationDelegateCallBack callBack) {
        run(callBack, () -> {
            if (isConnected) return "";
            if (!CloudStandIn.reachable(this.devId)) throw new Failure(ERR_TIMEOUT);
            isConnected = true;
            sessionId = nextSessionId++;
            synchronized (connected) {
                connected.add(this);
            }
            if (listener != null) listener.onSessionStatusChanged(this, sessionId, 0);
            return "";
        });
    }

    @Override
    public void disconnect(OperationDelegateCallBack callBack) {
        run(callBack, () -> {
            drop();
            return "";
        });
    }

    @Override
    public boolean isConnecting() {
        return isConnected;
    }

    @Override
    public void registerP2PCameraListener(AbsP2pCameraListener listener) {
        this.listener = listener;
    }

    @Override
    public void removeOnP2PCameraListener() {
        listener = null;
    }

    @Override
    public void destroyP2P() {
        handler.removeCallbacksAndMessages(null);
        drop();
        listener = null;
        view = null;
    }

    @Override
    public void destroyCameraBusiness() {
        destroyP2P();
    }

    @Override
    public void generateCameraView(Object view) {
        this.view = view instanceof IRegistorIOTCListener ? (IRegistorIOTCListener) view : null;
        if (this.view != null) this.view.onPreviewChanged(devId, previewing);
    }

    @Override
    public void setCameraTag(Object tag) {
        this.tag = tag;
    }

    @Override
    public Object getCameraTag() {
        return tag;
    }

    @Override
    public void startPreview(int clarity, OperationDelegateCallBack callBack) {
        run(callBack, () -> {
            need(isConnected);
            this.clarity = clarity;
            setPreview(true);
            return "";
        });
    }

    @Override
    public void startPreview(OperationDelegateCallBack callBack) {
        startPreview(clarity, callBack);
    }

    @Override
    public void stopPreview(OperationDelegateCallBack callBack) {
        run(callBack, () -> {
            setPreview(false);
            return "";
        });
    }

    @Override
    public void setMute(int mute, OperationDelegateCallBack callBack) {
        run(callBack, () -> {
            need(isConnected);
            this.mute = mute;
            return String.valueOf(mute);
        });
    }

    @Override
    public int getMute() {
        return mute;
    }

    @Override
    public void snapshot(String dir, Context context, ICameraP2P.PLAYMODE playMode, int rotate, OperationDelegateCallBack callBack) {
        run(callBack, () -> {
            need(previewing);
            File file = new File(dir, System.currentTimeMillis() + ".jpg");
            write(file, TuyaCameraView.placeholderJpeg(devId));
            return file.getPath();
        });
    }

    @Override
    public void snapshotWithConfig(Context context, IPCSnapshotConfig config, OperationDelegateCallBack callBack) {
        snapshot(config.dir, context, ICameraP2P.PLAYMODE.LIVE, 0, callBack);
    }

    @Override
    public void startRecordLocalMp4(String dir, Context context, int rotate, OperationDelegateCallBack callBack) {
        run(callBack, () -> {
            need(previewing && recordPath == null);
            recordPath = new File(dir, System.currentTimeMillis() + ".mp4").getPath();
            return "";
        });
    }

    /** Writes the placeholder recording and its cover picture (same name, .jpg). */
    @Override
    public void stopRecordLocalMp4(OperationDelegateCallBack callBack) {
        run(callBack, () -> {
            need(recordPath != null);
            String path = recordPath;
            recordPath = null;
            write(new File(path), ("placeholder recording of " + devId).getBytes());
            write(new File(path.replace(".mp4", ".jpg")), TuyaCameraView.placeholderJpeg(devId));
            return path;
        });
    }

    @Override
    public boolean isRecording() {
        return recordPath != null;
    }

    @Override
    public void startAudioTalk(OperationDelegateCallBack callBack) {
        run(callBack, () -> {
            need(isConnected);
            if (!talking) handler.postDelayed(microphone, FRAME_MS);
            talking = true;
            return "";
        });
    }

    @Override
    public void stopAudioTalk(OperationDelegateCallBack callBack) {
        run(callBack, () -> {
            talking = false;
            return "";
        });
    }

    @Override
    public boolean isTalking() {
        return talking;
    }

    /** The device's speaker takes the audio while talking; returns the bytes taken. */
    @Override
    public int sendAudioTalkData(byte[] data, int length) {
        if (!talking) return ERR_NOT_READY;
        CloudStandIn.play(devId, length);
        return length;
    }

    @Override
    public void setVideoClarity(int clarity, OperationDelegateCallBack callBack) {
        run(callBack, () -> {
            need(isConnected);
            this.clarity = clarity;
            return String.valueOf(clarity);
        });
    }

    private static void write(File file, byte[] data) throws Failure {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            throw new Failure(ERR_NOT_READY);
        }
    }
}
