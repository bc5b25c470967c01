/*
 * Checks that RListView turns vertical drags into its refresh and load-more callbacks. showList
 * builds a list inside a bare activity, and drag feeds it a down event, ten moves and an up event,
 * idling the main looper after each move so layout keeps up with the finger. Each test records the
 * callbacks in calls and expects exactly one of them.
 */
package com.sina.sinareader.common.viewsupport.listview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RListViewTest {
    /**
     * This is an instance field, so each test starts with an empty record; entries appear in the
     * order the callbacks fired.
     */
    private final List<String> calls = new ArrayList<String>();

    private RListView showList(int rows) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RListView list = new RListView(activity);
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < rows; i++) {
            items.add("row " + i);
        }
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items));
        list.setRefreshListener(new RListView.RefreshListener() {
            @Override
            public void onRefresh() {
                calls.add("refresh");
            }

            @Override
            public void onLoadMore() {
                calls.add("loadMore");
            }
        });
        activity.setContentView(list);
        // Idling lays out the list, so the touch events that follow act on measured rows.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** A finger going from y0 to y1 in ten moves, a frame laid out after each, then lifted. */
    private static void drag(RListView list, float y0, float y1) {
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y0, 0));
        for (int i = 1; i <= 10; i++) {
            // Step i puts the finger at y0 + (y1 - y0) * i / 10; for a drag from 100 to 700 that
            // gives 160, 220, … up to 700, or 60 px per step.
            list.onTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10, y0 + (y1 - y0) * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The up event is stamped 200 ms after the down, later than the last move at 100 ms.
        list.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pullDownRefreshes() {
        RListView list = showList(3);
        // A 600 px pull downward on a list resting at its top must fire refresh alone.
        drag(list, 100, 700);
        assertEquals("[refresh]", calls.toString());
    }

    @Test
    public void pullUpAtTheEndLoadsMore() {
        RListView list = showList(60);
        // Selecting past the last row scrolls the list to its end, so the upward pull counts as
        // being at the bottom.
        list.setSelection(60);
        shadowOf(Looper.getMainLooper()).idle();
        drag(list, 700, 100);
        assertEquals("[loadMore]", calls.toString());
    }

    @Test
    public void pullUpOnAListThatFitsOnScreenLoadsMore() {
        RListView list = showList(3);
        // Three rows fit on screen, so the list is already at its end and an upward pull must load
        // more without any scrolling.
        drag(list, 700, 100);
        assertEquals("[loadMore]", calls.toString());
    }
}
