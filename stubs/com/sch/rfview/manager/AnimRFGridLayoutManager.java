// Stand-in for AnimRefreshRecyclerView's grid layout manager (AnimRFRecyclerView gives its header and
// footers the full row).
package com.sch.rfview.manager;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public class AnimRFGridLayoutManager extends GridLayoutManager {
    public AnimRFGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
