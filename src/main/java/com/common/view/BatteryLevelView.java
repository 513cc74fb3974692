/*
 * Draws a battery icon on the canvas: an outlined rounded body, a small outlined head on its right
 * edge, and a filled bar inside the body whose width scales with mPower as a percentage. All sizes
 * are recomputed in pixels from dp on each draw through getDp2px. setPower stores a new level and
 * requests a redraw, so onDraw always paints the latest value. The fill uses the normal battery
 * colour above 10 and the red colour at 10 or below.
 */
package com.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.common.R;
import com.common.utils.MyLog;

public class BatteryLevelView extends View {
    private Context context;
    /**
     * Read as a percentage and divided by 100 in onDraw to get the fill fraction, so the view
     * starts drawn full.
     */
    private float mPower = 100;
    private String mPowerStr = "";

    public BatteryLevelView(Context context) {
        super(context);
        this.context = context;
    }

    public BatteryLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {


        // Each size carries the half-pixel offset added by getDp2px; at density 2, 30dp becomes
        // 60.5px and 15dp becomes 30.5px.
        float batteryWidth = getDp2px(30f);
        float batteryHeight = getDp2px(15f);
        float batteryCurrentValue = getDp2px(2f);
        float rectHeight = getDp2px(8f);

        //圆角横坐标，圆角纵坐标
        float roundRadius = getDp2px(1f);
        float roundLiens = getDp2px(1f);
        //边界距离
        float batteryBorderWidth = getDp2px(2f);

        //画电池
        Paint bodyPaint = new Paint();
        bodyPaint.setAntiAlias(true);
        bodyPaint.setStyle(Paint.Style.STROKE);
        bodyPaint.setColor(getResources().getColor(R.color.battery));
        bodyPaint.setStrokeWidth(3);
        canvas.drawRoundRect(new RectF(0, 0, batteryWidth, batteryHeight), roundRadius, roundLiens, bodyPaint);

        Paint headPaint = new Paint();
        headPaint.setAntiAlias(true);
        headPaint.setStyle(Paint.Style.STROKE);
        headPaint.setColor(getResources().getColor(R.color.battery));
        // The head spans from the body's right edge to 2dp beyond it and is centred vertically; at
        // density 2 the top is round(15.25 - 8.25) = 7 and the bottom is round(16.5 + 7) = 24.
        canvas.drawRect(new RectF(batteryWidth, Math.round((batteryHeight / 2) - (rectHeight / 2)), Math.round((batteryCurrentValue + batteryWidth)), Math.round((rectHeight + Math.round((batteryHeight / 2) - (rectHeight / 2))))), headPaint);

        // 电量进度
        float powerValue = mPower / 100.0f;
        MyLog.i("BatteryLevelView", "电池电量里面的绿色值: mPower:" + mPower);

        Paint powerPaint = new Paint();
        powerPaint.setAntiAlias(true);
        powerPaint.setStyle(Paint.Style.FILL);
        powerPaint.setStrokeWidth(4);
        // Exactly 10 and 0 both take the red branch.
        if (mPower > 10) {
            powerPaint.setColor(getResources().getColor(R.color.battery));
        } else {
            powerPaint.setColor(getResources().getColor(R.color.battery_red));
        }

        MyLog.i("BatteryLevelView", "电池电量里面的绿色值:" + powerValue);
        // The fill starts at the border and spans the inner width, so right = border +
        // (batteryWidth - 2 * border) * fraction. At density 2 this is 4.5 + (60.5 - 9) * 0.5 = 30 for 50%.
        int right = Math.round(batteryBorderWidth + (batteryWidth - 2 * batteryBorderWidth) * (powerValue));

        MyLog.i("BatteryLevelView", "电池电量里面的绿色值 right:" + right);
        // The bottom equals body height minus one border, which keeps the fill inside the outline;
        // at density 2 this is round(30.5 + 4.5 - 9) = 26.
        int bottom = Math.round((batteryHeight + batteryBorderWidth) - (2 * batteryBorderWidth));
        MyLog.i("BatteryLevelView", "电池电量里面的绿色值 bottom:" + bottom);
        canvas.drawRoundRect(new RectF(batteryBorderWidth, batteryBorderWidth, right, bottom), roundRadius, roundLiens, powerPaint);


        super.onDraw(canvas);
    }


    /**
     * postInvalidate queues the redraw on the UI thread, so this may be called from a background
     * thread.
     */
    public synchronized void setPower(int power) {
        this.mPower = power;
        postInvalidate();
    }

    /**
     * Multiplies by screen density and adds 0.5 but keeps the float, so the half pixel stays in
     * the result; at density 3, 2dp gives 6.5.
     */
    private float getDp2px(Float dpVal) {
        float scale = context.getResources().getDisplayMetrics().density;
        return dpVal * scale + 0.5f;
    }

}
