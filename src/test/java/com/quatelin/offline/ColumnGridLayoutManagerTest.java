/*
 * Checks that ColumnGridLayoutManager, built with 2 spans, changes its span count during layout so
 * the columns fit the RecyclerView's width, and that it does so again when the view is attached a
 * second time. A Robolectric activity hosts a RecyclerView of 12 fixed-height views, the main
 * looper is idled so layout runs, and the children's positions are then read.
 */
package com.quatelin.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    @Test
    public void afterTheFirstLayoutTheColumnsFitTheWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = new View(parent.getContext());
                // A fixed 50 px height puts each row 50 px below the last, so 12 items in rows of
                // 5 (5, 5, 2) fit within 400 px and all twelve children are laid out.
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 12;
            }
        });
        // A target width of 480 px over 2 spans is 240 px a column: 1200 px holds 5 of them.
        activity.setContentView(recyclerView, new FrameLayout.LayoutParams(1200, 400));
        // Layout runs from tasks posted to the main looper, so nothing is measured until the
        // looper is idled.
        Host.idle();

        assertEquals(5, layoutManager.getSpanCount());
        View first = recyclerView.getChildAt(0);
        assertEquals(first.getTop(), recyclerView.getChildAt(4).getTop());
        // Five 240 px columns across 1200 px put the fifth child at 4 × 240 = 960.
        assertEquals(960, recyclerView.getChildAt(4).getLeft());
        // The sixth child wraps to the second row.
        assertTrue(recyclerView.getChildAt(5).getTop() > first.getTop());

        // Attached again, it adapts from the 2 spans that it was given, not from the 5.
        activity.setContentView(new FrameLayout(activity));
        activity.setContentView(recyclerView, new FrameLayout.LayoutParams(1200, 400));
        Host.idle();
        assertEquals(5, layoutManager.getSpanCount());
    }
}
