package com.renneza.recyclerviewfastscroll;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the list's scroll position: on each scroll it moves the scroller's handle (unless the
 * user is dragging it) and tells the listeners the relative position, 0 at the top, 1 at the end.
 */
public class RecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    public interface ScrollerListener {
        void onScroll(float relativePos);
    }

    private final FastScroller scroller;
    private final List<ScrollerListener> listeners = new ArrayList<>();

    public RecyclerViewScrollListener(FastScroller scroller) {
        this.scroller = scroller;
    }

    public void addScrollerListener(ScrollerListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        float relativePos = range > 0 ? Utils.getValueInRange(recyclerView.computeVerticalScrollOffset() / (float) range, 1, 0) : 0;
        if (!scroller.isDragging()) scroller.setScrollerPosition(relativePos);
        for (ScrollerListener listener : listeners) listener.onScroll(relativePos);
    }
}
