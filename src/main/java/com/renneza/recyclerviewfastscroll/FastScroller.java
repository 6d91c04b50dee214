/*
 * Draws the handle in code as a rounded green bar at the top end and moves it only through setY.
 * Positions travel both ways as fractions from 0 to 1. The listener that setRecyclerView attaches
 * feeds setScrollerPosition, while a touch converts the finger's y, moves the handle and scrolls
 * the list itself. The dragging flag keeps the listener off the handle while a finger holds it.
 */
package com.renneza.recyclerviewfastscroll;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical track with a handle beside a RecyclerView. The handle follows the list's position
 * (through RecyclerViewScrollListener); touching or dragging the track scrolls the list to the
 * same relative position.
 */
public class FastScroller extends FrameLayout {

    private final View handle;
    private final RecyclerViewScrollListener scrollListener = new RecyclerViewScrollListener(this);
    private RecyclerView recyclerView;
    private boolean dragging;

    public FastScroller(Context context) {
        this(context, null);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xFF43A047);
        shape.setCornerRadius(4 * density);
        handle = new View(context);
        Utils.setBackground(handle, shape);
        // Sizes are dp times density; at density 2 the handle is 16 by 96 px.
        addView(handle, new LayoutParams((int) (8 * density), (int) (48 * density), Gravity.END | Gravity.TOP));
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }

    public void addScrollerListener(RecyclerViewScrollListener.ScrollerListener listener) {
        scrollListener.addScrollerListener(listener);
    }

    boolean isDragging() {
        return dragging;
    }

    /**
     * Places the handle at relativePos (0 = top, 1 = bottom) of the track.
     */
    void setScrollerPosition(float relativePos) {
        // The handle travels the view height minus its own height. For example, with a 500 px view
        // and a 100 px handle, y runs from 0 to 400, and 0.5 gives 200.
        float track = getHeight() - handle.getHeight();
        handle.setY(Utils.getValueInRange(relativePos * track, track, 0));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || recyclerView.getAdapter() == null) return super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                // Keeps a scrolling parent from stealing the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                float track = getHeight() - handle.getHeight();
                // The finger grabs the handle's middle: with a track of 400, a handle of 100 and a
                // touch at y 250, the result is (250 - 50) / 400 = 0.5. With no track, the result
                // is 0 instead of a division by zero.
                float relativePos = track > 0 ? Utils.getValueInRange((event.getY() - handle.getHeight() / 2f) / track, 1, 0) : 0;
                setScrollerPosition(relativePos);
                scrollListTo(relativePos);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void scrollListTo(float relativePos) {
        int count = recyclerView.getAdapter().getItemCount();
        if (count == 0) return;
        // Maps the fraction onto the first to last item: 0.5 with 11 items gives round(5.0) = 5.
        int position = Math.round(relativePos * (count - 1));
        // With a LinearLayoutManager the item lands at the very top; other managers only scroll
        // until it is visible.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager)
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        else recyclerView.scrollToPosition(position);
    }
}
