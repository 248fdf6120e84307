/*
 * Checks, in a landscape tablet configuration, that a ColumnGridLayoutManager created with a count
 * of 2 reports 4 spans once its RecyclerView is attached. It then detaches and reattaches the view
 * and expects 4 again, so a later attach does not build on the span count an earlier one left
 * behind.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
public class ColumnGridLayoutManagerTest {

    /** The README's use on a tablet: each attach computes the columns from the count given. */
    @Test
    public void everyAttachStartsFromTheCountGiven() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout window = new FrameLayout(activity);
        activity.setContentView(window);
        RecyclerView grid = new RecyclerView(activity);
        // The grid is laid out twice as wide as the screen and 800 pixels high. The expected count
        // of 4 depends on this width together with the count of 2.
        grid.setLayoutParams(new FrameLayout.LayoutParams(2 * ThemeAttrs.getScreenWidth(activity), 800));
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("Row " + position);
            }

            @Override
            public int getItemCount() {
                return 20;
            }
        });
        ColumnGridLayoutManager columns = new ColumnGridLayoutManager(activity, 2);
        grid.setLayoutManager(columns);

        window.addView(grid);
        // Idling the main looper runs the posted attach and layout, so the span count is read
        // after they finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, columns.getSpanCount());
        // Removing and re-adding the same view detaches and reattaches it, which runs the
        // manager's attach work a second time.
        window.removeView(grid);
        window.addView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, columns.getSpanCount());
    }
}
