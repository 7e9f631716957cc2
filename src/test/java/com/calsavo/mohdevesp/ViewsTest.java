/*
 * Checks two views once they are on screen: ColumnGridLayoutManager's span count on a large
 * landscape screen and on the default one, including after the list is attached more than once,
 * and CustomCheckboxPreference letting a long title wrap. The preference is bound by hand, by
 * inflating its layout and widget and passing a test view holder to onBindViewHolder, in place of
 * a preference screen.
 */
package com.calsavo.mohdevesp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** ColumnGridLayoutManager and CustomCheckboxPreference, attached to an activity's window. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * setup takes the activity through create, start and resume, so its window can host the views.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** The span count after the list is attached to the window this many times. */
    int spanCountOnScreen(int attachments) {
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        // Each pass first swaps in another view, so the list is detached and then attached again.
        for (int i = 0; i < attachments; i++) {
            activity.setContentView(new FrameLayout(activity));
            activity.setContentView(recyclerView);
            // Lets the layout and attach callbacks queued on the main looper run before the span
            // count is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1600dp-h1200dp-large-land-mdpi")
    public void largeScreenHeldSidewaysGetsMoreColumns() {
        // The large landscape screen gives one column more than the 3 asked for, and a second
        // attachment leaves it at 4 instead of adding another.
        assertEquals(4, spanCountOnScreen(1));
        assertEquals(4, spanCountOnScreen(2));
    }

    @Test
    public void normalScreenKeepsTheSpanCount() {
        // Default qualifiers leave the span count as constructed.
        assertEquals(3, spanCountOnScreen(1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void checkboxPreferenceTitleWraps() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A long title that takes more than one line on a narrow screen, and wraps onto the next");
        FrameLayout parent = new FrameLayout(activity);
        View view = LayoutInflater.from(activity).inflate(preference.getLayoutResource(), parent, false);
        // The widget layout goes into the widget_frame of the inflated row, as the preference
        // framework would place it.
        LayoutInflater.from(activity).inflate(preference.getWidgetLayoutResource(), (ViewGroup) view.findViewById(android.R.id.widget_frame));
        parent.addView(view);
        // createInstanceForTests wraps the row so onBindViewHolder can be called without a
        // RecyclerView.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        activity.setContentView(parent);
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = view.findViewById(android.R.id.title);
        // After binding, the title has no line limit, and the long title takes more than one line.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
        assertTrue(title.getLineCount() > 1);
    }
}
