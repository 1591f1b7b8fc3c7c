/*
 * Draws a 2-pixel blue line under each visible row of a RecyclerView. getItemOffsets reserves 2
 * pixels below every row, and onDraw fills that gap across the list's width, inside its start and
 * end padding.
 */
package com.dalnetra.adapter;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecyclerItemDecoration extends RecyclerView.ItemDecoration {
    private Paint paint = new Paint();

    public RecyclerItemDecoration() {
        paint.setColor(Color.BLUE);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        int left = parent.getPaddingStart();
        int right = parent.getWidth() - parent.getPaddingEnd();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            // The line starts at the child's bottom edge, inside the reserved gap; for example, a
            // child ending at y=100 gets a line from 100 to 102.
            final int top = child.getBottom();
            final int bottom = top + 2;
            c.drawRect(left, top, right, bottom, paint);
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.bottom = 2;
    }
}
