// Stands in for the cloud SDK's video view: a renderer that shows a plain placeholder frame
// (grey, with the device's name or id) while a session plays into it.
package com.tuya.smart.camera.middleware.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.tuya.smart.camera.camerasdk.typlayer.callback.IRegistorIOTCListener;

import java.io.ByteArrayOutputStream;

/**
 * createVideoView adds its MonitorView only on the first call but hands it to the callback on
 * each; a session drives it through onPreviewChanged, which swaps the label and redraws black when
 * stopped or the grey frame turned by angle when playing. placeholderJpeg draws that frame at
 * 640×360 with 30-pixel text (360 / 12).
 */
public class TuyaCameraView extends FrameLayout {
    private AbsVideoViewCallback callback;
    private MonitorView monitor;
    private int angle;

    public TuyaCameraView(Context context) {
        super(context);
    }

    public TuyaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TuyaCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setViewCallback(AbsVideoViewCallback callback) {
        this.callback = callback;
    }

    /** Creates the render surface and hands it to the callback. */
    public void createVideoView(String devId) {
        if (monitor == null) {
            monitor = new MonitorView(getContext());
            addView(monitor, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        monitor.label = devId;
        if (callback != null) callback.onCreated(monitor);
    }

    /** The render surface, or null before createVideoView. */
    public Object createdView() {
        return monitor;
    }

    public void setRotateAngle(int angle) {
        this.angle = angle;
        if (monitor != null) monitor.invalidate();
    }

    public void onPause() {
        if (monitor != null) monitor.setVisibility(INVISIBLE);
    }

    public void onResume() {
        if (monitor != null) monitor.setVisibility(VISIBLE);
    }

    /** The placeholder frame as a JPEG (snapshots, album photos). */
    public static byte[] placeholderJpeg(String label) {
        Bitmap bitmap = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        drawFrame(new Canvas(bitmap), 640, 360, label);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    private static void drawFrame(Canvas canvas, int width, int height, String label) {
        canvas.drawColor(Color.rgb(96, 104, 112));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(height / 12f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(label == null ? "" : label, width / 2f, height / 2f, paint);
    }

    private class MonitorView extends View implements IRegistorIOTCListener {
        String label;
        boolean playing;

        MonitorView(Context context) {
            super(context);
        }

        @Override
        public void onPreviewChanged(String label, boolean playing) {
            this.label = label;
            this.playing = playing;
            postInvalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (!playing) {
                canvas.drawColor(Color.BLACK);
                return;
            }
            canvas.save();
            canvas.rotate(angle, getWidth() / 2f, getHeight() / 2f);
            drawFrame(canvas, getWidth(), getHeight(), label);
            canvas.restore();
        }
    }
}
