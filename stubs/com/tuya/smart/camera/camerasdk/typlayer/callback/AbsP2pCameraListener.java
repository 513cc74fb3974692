// Stands in for the cloud SDK (camera session events).
package com.tuya.smart.camera.camerasdk.typlayer.callback;

import java.nio.ByteBuffer;

public abstract class AbsP2pCameraListener {
    /** sessionStatus 0 connected; -3/-13 timed out; -12 closed by the device. */
    public void onSessionStatusChanged(Object camera, int sessionId, int sessionStatus) {
    }

    /** Talk audio picked up by the phone, to be sent on with sendAudioTalkData. */
    public void onReceiveSpeakerEchoData(ByteBuffer pcm, int sampleRate) {
    }

    public void receiveFrameDataForMediaCodec(int camera, byte[] frame, int width, int height, byte[] info, boolean keyFrame, int codec) {
    }
}
