package com.obnomex.landeszeitung.views.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Equal spacing around and between the cells of a grid with the given number of columns.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private static final int SPACING_DP = 8;

    private final int spanCount;

    /**
     * spanCount must be at least 1; it is a divisor below.
     */
    public GridSpacingItemDecoration(int spanCount) {
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view with no adapter position, e.g. one being removed, gets no offsets.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // 8 dp in pixels, e.g. density 3.0 gives 24 px.
        int spacing = Math.round(SPACING_DP * view.getResources().getDisplayMetrics().density);
        int column = position % spanCount;
        // Each cell takes its share of the outer and inner gaps, so all cells keep the same width.
        outRect.left = spacing - column * spacing / spanCount;
        outRect.right = (column + 1) * spacing / spanCount;
        // Only the first row gets a top gap. Every row gets a bottom gap, so rows are one spacing
        // apart.
        if (position < spanCount) {
            outRect.top = spacing;
        }
        outRect.bottom = spacing;
    }
}
