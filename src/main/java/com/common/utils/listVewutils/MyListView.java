/*
 * A ListView whose header and footer bars stay hidden behind a negative top padding equal to their
 * own measured height. onTouchEvent drives a four-state header machine by changing that padding as
 * the finger moves. onScroll keeps firstVisibleItem so that onTouchEvent only counts a pull when
 * the list is at its top. onScrollStateChanged reveals the footer and asks for more rows. Both
 * bars stay shown until the caller calls hideHeaderView or hideFooterView.
 */
package com.common.utils.listVewutils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.common.R;

/**
 * A ListView with a pull-down refresh header and a load-more footer. Pulling the list down from
 * its top past the header's height and releasing calls onDownPullRefresh; scrolling to the end
 * calls onLoadingMore. The caller hides the header/footer when its loading is done.
 */
public class MyListView extends ListView implements AbsListView.OnScrollListener {
    /**
     * The header goes from DONE to PULL_REFRESH while pulled less than its height, and to
     * RELEASE_REFRESH at or past it. Releasing in RELEASE_REFRESH gives REFRESHING, which lasts
     * until hideHeaderView.
     */
    private static final int STATE_DONE = 0;
    private static final int STATE_PULL_REFRESH = 1;
    private static final int STATE_RELEASE_REFRESH = 2;
    private static final int STATE_REFRESHING = 3;
    // the header follows the finger at half its speed
    private static final int PULL_RATIO = 2;

    private LinearLayout headerView;
    private ProgressBar headerProgress;
    private TextView headerText;
    private int headerHeight;
    private LinearLayout footerView;
    private int footerHeight;

    private int state = STATE_DONE;
    private boolean isLoadingMore = false;
    /**
     * -1 means no finger position is held. It is reset on up or cancel, and set on the first move
     * if no down was seen.
     */
    private int downY = -1;
    /**
     * 0 means the header row is the first one visible. Only then does a downward drag move the
     * header.
     */
    private int firstVisibleItem;
    private OnRefreshListener onRefreshListener;

    public MyListView(Context context) {
        super(context);
        init(context);
    }

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        headerView = newBar(context);
        headerProgress = (ProgressBar) headerView.getChildAt(0);
        headerText = (TextView) headerView.getChildAt(1);
        // The bar is measured before it is added, so its height is known for the hiding padding
        // and the release threshold.
        headerHeight = measureHeight(headerView);
        headerView.setPadding(0, -headerHeight, 0, 0);
        // The header row is not selectable.
        addHeaderView(headerView, null, false);

        footerView = newBar(context);
        ((TextView) footerView.getChildAt(1)).setText(R.string.loading_more);
        footerHeight = measureHeight(footerView);
        footerView.setPadding(0, -footerHeight, 0, 0);
        addFooterView(footerView, null, false);

        setOnScrollListener(this);
        // Starts the header on the pull-down text with the progress circle gone.
        updateHeader();
    }

    /**
     * A row with a small progress circle and a text, centred.
     */
    private LinearLayout newBar(Context context) {
        int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER);
        ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        TextView text = new TextView(context);
        text.setPadding(pad, pad, pad, pad);
        bar.addView(progress);
        bar.addView(text);
        return bar;
    }

    private int measureHeight(View view) {
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        // UNSPECIFIED specs let the bar report its natural wrap-content height.
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    /**
     * Ends a refresh: the header goes back out of sight.
     */
    public void hideHeaderView() {
        state = STATE_DONE;
        headerView.setPadding(0, -headerHeight, 0, 0);
        updateHeader();
    }

    /**
     * Ends a load-more: the footer goes back out of sight.
     */
    public void hideFooterView() {
        isLoadingMore = false;
        footerView.setPadding(0, -footerHeight, 0, 0);
    }

    private void updateHeader() {
        switch (state) {
            case STATE_RELEASE_REFRESH:
                headerProgress.setVisibility(View.GONE);
                headerText.setText(R.string.release_refresh);
                break;
            case STATE_REFRESHING:
                headerProgress.setVisibility(View.VISIBLE);
                headerText.setText(R.string.refreshing);
                break;
            default:
                headerProgress.setVisibility(View.GONE);
                headerText.setText(R.string.pull_down_refresh);
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = (int) ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // While a refresh runs, moves go straight to the normal list scrolling.
                if (state == STATE_REFRESHING) {
                    break;
                }
                if (downY == -1) {
                    downY = (int) ev.getY();
                }
                // Example: with headerHeight 100, a 300 px drag gives dy 150. The top padding
                // becomes 50 and the state becomes RELEASE_REFRESH. A 120 px drag gives dy 60,
                // padding -40 and PULL_REFRESH.
                int dy = ((int) ev.getY() - downY) / PULL_RATIO;
                if (firstVisibleItem == 0 && dy > 0) {
                    headerView.setPadding(0, -headerHeight + dy, 0, 0);
                    int newState = dy >= headerHeight ? STATE_RELEASE_REFRESH : STATE_PULL_REFRESH;
                    if (newState != state) {
                        state = newState;
                        updateHeader();
                    }
                    // The move is consumed so the list does not scroll while the header is being
                    // pulled.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                if (state == STATE_RELEASE_REFRESH) {
                    state = STATE_REFRESHING;
                    // Zero padding shows the header at exactly its natural height while
                    // refreshing.
                    headerView.setPadding(0, 0, 0, 0);
                    updateHeader();
                    if (onRefreshListener != null) {
                        onRefreshListener.onDownPullRefresh();
                    }
                } else if (state == STATE_PULL_REFRESH) {
                    // Released short of the threshold: the header springs back and no refresh is
                    // requested.
                    hideHeaderView();
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // More rows than header plus footer means at least one data row exists. Last visible
        // position equal to the last index means the footer has come into view. isLoadingMore
        // blocks repeat requests until hideFooterView.
        if ((scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_FLING)
                && !isLoadingMore && getCount() > getHeaderViewsCount() + getFooterViewsCount()
                && getLastVisiblePosition() == getCount() - 1) {
            isLoadingMore = true;
            footerView.setPadding(0, 0, 0, 0);
            // Scrolls to the footer so its now-visible bar is on screen.
            setSelection(getCount() - 1);
            if (onRefreshListener != null) {
                onRefreshListener.onLoadingMore();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
    }
}
