/*
 * RecyclerView layout that returns the focused item's own view when a focus search finds no
 * target, and lays out extra space beyond the viewport.
 */
package com.velnotix.systems.utils;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CustomLinearLayoutManager extends LinearLayoutManager {
    public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public View onFocusSearchFailed(View focused, int direction, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Super still runs, but both branches return the view at the focused item's position, so
        // super's result never reaches the caller.
        View view = super.onFocusSearchFailed(focused, direction, recycler, state);
        if (view == null) {
            return findViewByPosition(getPosition(focused));
        }
        return findViewByPosition(getPosition(focused));
    }

    /**
     * Lays out an extra 1000 pixels beyond the visible area.
     */
    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        return 1000;
    }
}
