package com.common.utils.listVewutils;

/**
 * Callbacks of MyListView.
 */
public interface OnRefreshListener {
    /**
     * The list was pulled down and released: reload, then call hideHeaderView().
     */
    void onDownPullRefresh();

    /**
     * The list was scrolled to its end: load more, then call hideFooterView().
     */
    void onLoadingMore();
}
