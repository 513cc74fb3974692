// Stand-in for AnimRefreshRecyclerView's linear layout manager (a vertical LinearLayoutManager).
package com.sch.rfview.manager;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class AnimRFLinearLayoutManager extends LinearLayoutManager {
    public AnimRFLinearLayoutManager(Context context) {
        super(context);
    }
}
