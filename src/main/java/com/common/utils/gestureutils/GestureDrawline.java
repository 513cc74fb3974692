package com.common.utils.gestureutils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The touch layer of the gesture pad: the finger links points of the nine, lines are drawn
 * between them, and on release the code (the point numbers in order, e.g. "14789") is either
 * checked against the stored one (verify mode) or handed to the caller (set mode). The pad then
 * takes no input until clearDrawlineState is called.
 */
public class GestureDrawline extends View {
    private static final int COLOR_LINE = Color.rgb(0x2F, 0x9C, 0xFF);
    private static final int COLOR_WRONG = Color.rgb(0xF5, 0x3E, 0x3E);

    private final List<GesturePoint> list;
    private final boolean isVerify;
    private final String passWord;
    private final GestureCallBack callBack;
    private final List<GesturePoint> selected = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int fingerX;
    private int fingerY;
    private boolean drawing = false;
    private boolean isDrawEnable = true;

    public interface GestureCallBack {
        /**
         * Set mode: the code drawn.
         */
        void onGestureCodeInput(String inputCode);

        /**
         * Verify mode: the code matches.
         */
        void checkedSuccess();

        /**
         * Verify mode: the code does not match.
         */
        void checkedFail();
    }

    public GestureDrawline(Context context, List<GesturePoint> list, boolean isVerify, String passWord,
                           GestureCallBack callBack) {
        super(context);
        this.list = list;
        this.isVerify = isVerify;
        this.passWord = passWord;
        this.callBack = callBack;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(8 * context.getResources().getDisplayMetrics().density);
        paint.setColor(COLOR_LINE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isDrawEnable) {
            return true;
        }
        fingerX = (int) event.getX();
        fingerY = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                drawing = true;
                addPointAt(fingerX, fingerY);
                break;
            case MotionEvent.ACTION_MOVE:
                addPointAt(fingerX, fingerY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                drawing = false;
                finishInput();
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private void addPointAt(int x, int y) {
        for (GesturePoint point : list) {
            if (point.contains(x, y) && !selected.contains(point)) {
                point.setPointState(Constants.POINT_STATE_SELECTED);
                selected.add(point);
                return;
            }
        }
    }

    private void finishInput() {
        if (selected.isEmpty()) {
            return;
        }
        isDrawEnable = false;
        StringBuilder code = new StringBuilder();
        for (GesturePoint point : selected) {
            code.append(point.getNum());
        }
        if (isVerify) {
            if (code.toString().equals(passWord)) {
                callBack.checkedSuccess();
            } else {
                for (GesturePoint point : selected) {
                    point.setPointState(Constants.POINT_STATE_WRONG);
                }
                paint.setColor(COLOR_WRONG);
                callBack.checkedFail();
            }
        } else {
            callBack.onGestureCodeInput(code.toString());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 1; i < selected.size(); i++) {
            GesturePoint from = selected.get(i - 1);
            GesturePoint to = selected.get(i);
            canvas.drawLine(from.getCenterX(), from.getCenterY(), to.getCenterX(), to.getCenterY(), paint);
        }
        // the line following the finger
        if (drawing && !selected.isEmpty()) {
            GesturePoint last = selected.get(selected.size() - 1);
            canvas.drawLine(last.getCenterX(), last.getCenterY(), fingerX, fingerY, paint);
        }
    }

    /**
     * After delayTime ms the points and lines are cleared and the pad takes input again.
     */
    public void clearDrawlineState(long delayTime) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                for (GesturePoint point : list) {
                    point.setPointState(Constants.POINT_STATE_NORMAL);
                }
                selected.clear();
                paint.setColor(COLOR_LINE);
                isDrawEnable = true;
                invalidate();
            }
        }, delayTime);
    }
}
