/*
 * Robolectric test of a FastScroller wired beside a 100-row RecyclerView by
 * Utility.AnimUtility.fastScroller. The rows are fixed at 100 px, and a 60-px-wide scroller sits
 * over the full-size list in a FrameLayout, so scroll positions map predictably onto the
 * scroller's height. The test checks that the scroller starts invisible and becomes visible with
 * its handle at the bottom once the list scrolls to the end. It also checks that Utils' raw
 * coordinates equal the window location plus the handle's offset, and that dragging the handle to
 * the top and to the middle scrolls the list to its start and about half-way.
 */
package com.renneza.recyclerviewfastscroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.microguard.utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The fast scroller as Utility.AnimUtility.fastScroller sets it up beside a list. */
@RunWith(RobolectricTestRunner.class)
public class FastScrollerTest {

    @Test
    public void handleFollowsTheListAndDraggingScrollsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        LinearLayoutManager layout = new LinearLayoutManager(activity);
        list.setLayoutManager(layout);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                // A fixed 100-px row height gives 100 rows a content height of 10,000 px.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public int getItemCount() {
                return 100;
            }
        });
        FastScroller scroller = new FastScroller(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A 60-px-wide scroller laid over the list at full height; a touch at x = 30 falls in its
        // middle.
        root.addView(scroller, new FrameLayout.LayoutParams(60, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        // Idling runs the layout passes, so the list and scroller have sizes before they are wired
        // together.
        shadowOf(Looper.getMainLooper()).idle();

        Utility.AnimUtility.fastScroller(list, scroller);
        shadowOf(Looper.getMainLooper()).idle();
        // The scroller stays hidden until the list scrolls.
        assertEquals(View.INVISIBLE, scroller.getVisibility());
        View handle = scroller.getChildAt(0);

        // scrolling the list to its end shows the scroller with the handle at the bottom
        list.scrollToPosition(99);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, scroller.getVisibility());
        // At the end of the list, the handle's top is the scroller's height minus the handle's
        // height, within 1 px.
        assertEquals(scroller.getHeight() - handle.getHeight(), handle.getY(), 1f);
        // the handle's place in the window: the scroller's place plus the handle's offset in it
        int[] track = new int[2];
        scroller.getLocationInWindow(track);
        // Both sides truncate the offset to an int, so they must match exactly.
        assertEquals(track[0] + (int) handle.getX(), Utils.getViewRawX(handle), 0f);
        assertEquals(track[1] + (int) handle.getY(), Utils.getViewRawY(handle), 0f);

        // dragging the handle to the top scrolls the list to its start, to the middle half-way
        long now = SystemClock.uptimeMillis();
        // A press at the top of the track should bring the list back to row 0.
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, layout.findFirstVisibleItemPosition());
        // A move to half the track height should land the first visible row near 50 of 100; the
        // range 41 to 59 allows for the handle's height and the rows in view.
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 30, scroller.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        int middle = layout.findFirstVisibleItemPosition();
        assertTrue("first visible " + middle, middle > 40 && middle < 60);
    }
}
