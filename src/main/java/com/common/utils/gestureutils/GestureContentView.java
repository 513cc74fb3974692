/*
 * Builds a 3×3 grid of node images sized from the screen dimensions, records each node's bounds as
 * a numbered GesturePoint, and creates a GestureDrawline from that point list, the verify flag and
 * the gesture password read through SpUtils. setParentView must then be called to give both views
 * a square screen-width layout and add them to a parent. Node bounds are computed with the same
 * formula twice, once for the GesturePoint areas in addChild and once for the real child layout in
 * onLayout, so the two must change together.
 */
package com.common.utils.gestureutils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.common.R;
import com.common.utils.SpUtils;

import java.util.ArrayList;
import java.util.List;

public class GestureContentView extends ViewGroup {
    private final String TAG = GestureContentView.class.getSimpleName();
    private Context context;
    private boolean isVerify;
    //存放九个小圆点状态  正常、选中、错误   类型
    private List<GesturePoint> list;
    private int vertical_spac_circle;//控件之间的垂直间距
    private int horizontal_spac_circle;
    //每个区域宽高（3*3宫格，所以 每个区域是 1/3）
    private int blockWidth;
    private final static int NODE_ROW_COUNT = 3;//行
    //手势连线视图
    private GestureDrawline gestureDrawline;
    private int[] screenDispaly;

    private int baseNum = 3;


    public GestureContentView(Context context, boolean isVerify, GestureDrawline.GestureCallBack gestureCallBack) {
        super(context);
        //获取屏幕尺寸
        screenDispaly = AppUtil.getScreenDispaly(context);

        // Example with a 1080×1920 screen: 1080/3 = 360 gives horizontal spacing 54, and 1920/3 =
        // 640 gives vertical spacing 96.
        horizontal_spac_circle = (int) (0.15 * ((screenDispaly[0] / 3)));
        vertical_spac_circle = (int) (0.15 * ((screenDispaly[1] / 3)));

        // With the numbers above, blockWidth = 360 − 96 + 54 = 318.
        blockWidth = (screenDispaly[0] / 3) - vertical_spac_circle + horizontal_spac_circle;//每个区域的宽高
        list = new ArrayList<GesturePoint>();//存放GesturePoint对象
        this.context = context;
        this.isVerify = isVerify;
        addChild();//添加九个子View，背景为正常状态图标
        // Runs after addChild, so the point list already holds all nine points when it is passed
        // in.
        gestureDrawline = new GestureDrawline(context, list, isVerify, SpUtils.getGesturePsd(context), gestureCallBack);
    }

    private void addChild() {
        // i 在创建 GesturePoint 时自增
        for (int i = 0; i < 9; ) {//九宫格
            //给每一个子view设置背景
            ImageView iv = new ImageView(context);
            iv.setBackgroundResource(R.drawable.gesture_node_normal);
            addView(iv);
            invalidate();//控件重绘
            //计算每一个宫格的四个点 左上 右上 左下 右下
            //0  1  2
            //3  4  5
            //6  7  8
            int row = i / NODE_ROW_COUNT;
            int coloum = i % NODE_ROW_COUNT;
            //左
            int leftX = coloum * blockWidth + (blockWidth / baseNum) + (vertical_spac_circle - horizontal_spac_circle);
            int rightX = coloum * blockWidth + blockWidth - (blockWidth / baseNum) + (vertical_spac_circle - horizontal_spac_circle) + (horizontal_spac_circle);

            //上
            int topY = row * blockWidth + (blockWidth / baseNum) + (vertical_spac_circle - horizontal_spac_circle);
            int bottomY = row * blockWidth + blockWidth - (blockWidth / baseNum) + (vertical_spac_circle - horizontal_spac_circle) + horizontal_spac_circle;
            // ++i both advances the loop and numbers the points 1 to 9, one above their list
            // index.
            GesturePoint gesturePoint = new GesturePoint(leftX, rightX, topY, bottomY, iv, ++i);
            list.add(gesturePoint);
        }
    }

    public void setParentView(ViewGroup parentView) {
        //设置布局宽高
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(screenDispaly[0], screenDispaly[0]);
        this.setLayoutParams(layoutParams);
        gestureDrawline.setLayoutParams(layoutParams);
        //加入到父view
        parentView.addView(gestureDrawline);
        parentView.addView(this);
    }

    @Override
    //子view布局，大小确定了调用此方法
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Ignores l, t, r and b and uses the addChild formulas, so each image lands exactly on its
        // GesturePoint's bounds.
        for (int i = 0; i < getChildCount(); i++) {
            int row = i / NODE_ROW_COUNT;
            int coloum = i % NODE_ROW_COUNT;

            View child = getChildAt(i);//得到对应的小imageview
            int leftX = coloum * blockWidth + (blockWidth / baseNum) + (vertical_spac_circle - horizontal_spac_circle);
            int topY = row * blockWidth + (blockWidth / baseNum) + (vertical_spac_circle - horizontal_spac_circle);

            int rightX = coloum * blockWidth + blockWidth - (blockWidth / baseNum) + (vertical_spac_circle - horizontal_spac_circle) + (horizontal_spac_circle);
            int bottomY = row * blockWidth + blockWidth - (blockWidth / baseNum) + (vertical_spac_circle - horizontal_spac_circle) + horizontal_spac_circle;
            child.layout(leftX , topY , rightX, bottomY);
        }
    }

    @Override
    //根据每个子view的大小 计算自己大小
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //子view进行测量
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Children get this view's own measure specs; their final size comes from the bounds
            // set in onLayout.
            child.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void clearDrawlineState(long delayTime) {
        gestureDrawline.clearDrawlineState(delayTime);
    }
}
