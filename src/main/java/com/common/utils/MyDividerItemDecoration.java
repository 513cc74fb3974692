package com.common.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.common.R;

/**
 * 自定义分割线
 */
public class MyDividerItemDecoration extends RecyclerView.ItemDecoration {

	private boolean hasFooter;

	/**
	 * Throws IllegalArgumentException unless orientation is HORIZONTAL_LIST or VERTICAL_LIST. The
	 * divider is a solid colour taken from R.color.transf.
	 */
	public MyDividerItemDecoration(Context context, int orientation, boolean hasFooter) {
		this.hasFooter = hasFooter;
		mDivider = new ColorDrawable(ContextCompat.getColor(context, R.color.transf));
        setOrientation(orientation);
	}

	public static final int HORIZONTAL_LIST = LinearLayoutManager.HORIZONTAL;

	public static final int VERTICAL_LIST = LinearLayoutManager.VERTICAL;

	private static final int[] ATTRS = new int[]{
			android.R.attr.listDivider
	};

	private Drawable mDivider;


	private int mOrientation;

	public void setOrientation(int orientation) {
		if (orientation != HORIZONTAL_LIST && orientation != VERTICAL_LIST) {
			throw new IllegalArgumentException("invalid orientation");
		}
		mOrientation = orientation;
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		// Any orientation other than vertical draws upright lines to the right of each child.
		if (mOrientation == VERTICAL_LIST) {
			drawVertical(c, parent);
		} else {
			drawHorizontal(c, parent);
		}

	}


	public void drawVertical(Canvas c, RecyclerView parent) {
		final int left = parent.getPaddingLeft();
		final int right = parent.getWidth() - parent.getPaddingRight();

		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			// Compares the adapter position, not the loop index, because the children are only the
			// laid-out views. With hasFooter set, the last item gets no line.
			if(hasFooter && parent.getChildLayoutPosition(child) == parent.getLayoutManager().getItemCount() - 1){
				continue;
			}
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
					.getLayoutParams();
			// The line starts just below the child's bottom margin, inside the space reserved by
			// getItemOffsets.
			final int top = child.getBottom() + params.bottomMargin;
			final int bottom = top + mDivider.getIntrinsicHeight();
			mDivider.setBounds(left, top, right, bottom);
			mDivider.draw(c);
		}
	}

	public void drawHorizontal(Canvas c, RecyclerView parent) {
		final int top = parent.getPaddingTop();
		final int bottom = parent.getHeight() - parent.getPaddingBottom();

		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
					.getLayoutParams();
			final int left = child.getRight() + params.rightMargin;
			final int right = left + mDivider.getIntrinsicHeight();
			mDivider.setBounds(left, top, right, bottom);
			mDivider.draw(c);
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
		// Reserves space below every item (vertical) or to its right (horizontal). This includes a
		// footer whose line onDraw skips.
		if (mOrientation == VERTICAL_LIST) {
			outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
		} else {
			outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
		}
	}
}
