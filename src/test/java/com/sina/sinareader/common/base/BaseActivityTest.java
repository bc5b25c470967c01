/*
 * Checks the hooks of BaseActivity and BaseFragment through subclasses that log each call in
 * order. The app's own startup is kept out by using a plain Application. Screen's log shows the
 * setup order and how broadcasts sent through BroadcastHelper arrive while the screen lives. After
 * destroy nothing more must arrive. Tab, added with replaceFragment, must follow night and day
 * mode until its activity is destroyed. The last test opens the title bar's more menu, picks its
 * one item, and checks that the item reaches the options callback and the popup closes.
 */
package com.sina.sinareader.common.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sina.sinareader.R;
import com.sina.sinareader.common.broadcast.BroadcastHelper;
import com.sina.sinareader.common.viewsupport.titlebar.Menu;
import com.sina.sinareader.common.viewsupport.titlebar.MenuItem;
import com.sina.sinareader.common.viewsupport.titlebar.OptionsMenuCallback;
import com.sina.sinareader.common.viewsupport.titlebar.TitleBarLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/**
 * Uses a plain Application so that SinaReaderApp's start-up, with its sign-in and network calls,
 * stays out of these view-level tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseActivityTest {

    /** A screen as the app writes them: hooks record their order. */
    public static class Screen extends BaseActivity {
        /**
         * Holds the hook names in call order; tests compare the exact order, not just which hooks
         * ran.
         */
        final List<String> calls = new ArrayList<String>();
        View base;
        MenuItem picked;

        @Override
        protected int getLayoutId() {
            // Borrows an app layout, which must contain layout_base and
            // layout_subscribe_category_fragment for these tests to work.
            return R.layout.activity_subscribe_center;
        }

        @Override
        protected void findViewById() {
            calls.add("findViewById");
            base = findViewById(R.id.layout_base);
        }

        @Override
        protected void initDate(Bundle savedInstanceState) {
            calls.add("initDate");
        }

        @Override
        protected void initTitle(TitleBarLayout titleBar) {
            calls.add("initTitle");
            titleBar.setTitleRes(R.string.app_name);
            titleBar.setOptionsCallback(new OptionsMenuCallback() {
                @Override
                public Menu onCreateOptionsMenu() {
                    Menu menu = new Menu();
                    // Adds two items, and only the second is made non-checkable. Per the test
                    // below, the first shows as a bar button and the second goes into the more
                    // popup.
                    menu.addItem(R.id.menu_submit, R.string.app_name, R.string.app_name, true);
                    menu.addItem(R.id.menu_delete_subscribe, 0, R.string.app_name, true).setCheckable(false);
                    return menu;
                }

                @Override
                public void onPrepareOptionsMenu(Menu menu) {
                }

                @Override
                public boolean onOptionsItemSelected(MenuItem item, View source) {
                    picked = item;
                    // Records the picked item for moreMenuOpensAndPicksItem; the return value is
                    // not checked.
                    return false;
                }
            });
        }

        @Override
        protected boolean registerReceiver() {
            // Returning true makes the base class register the receiver; without it no broadcast
            // in these tests would arrive.
            return true;
        }

        @Override
        protected void setBroadcaseFilter(IntentFilter filter) {
            // Calls super first so the base actions stay in the filter; this only adds the test's
            // own action.
            super.setBroadcaseFilter(filter);
            filter.addAction("screen_test_action");
        }

        @Override
        public void onReceive(String action, int type, Bundle extras) {
            // Lets the base handling run before recording, so a night-mode broadcast still leads
            // to nightMode.
            super.onReceive(action, type, extras);
            calls.add(action + ":" + type);
        }

        @Override
        public void nightMode() {
            super.nightMode();
            calls.add("night");
        }

        @Override
        public void daytimeMode() {
            super.daytimeMode();
            calls.add("day");
        }
    }

    @Test
    public void screenOpensReactsToNightModeAndUnregistersOnDestroy() {
        // setup() drives create, start, resume and visible, so every opening hook has run before
        // the asserts.
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = controller.get();
        // "day" last shows that daytime mode is applied when the screen opens.
        assertEquals(Arrays.asList("findViewById", "initDate", "initTitle", "day"), screen.calls);
        assertNotNull(screen.base);
        TextView title = (TextView) screen.mTitleBarLayout.findViewById(R.id.title_bar_title);
        assertEquals(screen.getString(R.string.app_name), title.getText().toString());

        BroadcastHelper bus = new BroadcastHelper(screen);
        bus.send("night_mode_action", 0);
        bus.send("screen_test_action", 3);
        // Runs the posted broadcast deliveries on the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.calls.contains("night"));
        assertTrue(screen.calls.contains("screen_test_action:3"));

        // After destroy the receiver must be gone; clearing the log first means any entry after
        // the next broadcast would show it still listening.
        controller.pause().stop().destroy();
        screen.calls.clear();
        bus.send("screen_test_action", 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.calls.isEmpty());
    }

    /** A tab as the app writes them. */
    public static class Tab extends BaseFragment {
        final List<String> calls = new ArrayList<String>();

        @Override
        public int getLayoutId() {
            return R.layout.view_pinned_header;
        }

        @Override
        public void initViews(View view) {
            calls.add("initViews");
        }

        @Override
        public void initData(Bundle savedInstanceState) {
            calls.add("initData");
        }

        @Override
        public void applyNightMode() {
            calls.add("night");
        }

        @Override
        public void applyDaytimeMode() {
            calls.add("day");
        }
    }

    @Test
    public void fragmentShownByReplaceFragmentFollowsNightModeUntilDestroyed() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Tab tab = new Tab();
        // The container id is in the borrowed layout; the fragment transaction is only applied
        // once the looper idles.
        controller.get().replaceFragment(R.id.layout_subscribe_category_fragment, tab);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("initViews", "initData", "day"), tab.calls);

        new BroadcastHelper(controller.get()).send("night_mode_action", 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Index 3 follows the three opening calls, so night mode comes in right after them.
        assertEquals("night", tab.calls.get(3));

        controller.pause().stop().destroy();
        // A daytime broadcast after destroy must not reach the tab, so its log stays at four
        // entries.
        new BroadcastHelper(controller.get()).send("daytime_mode_action", 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, tab.calls.size());
    }

    @Test
    public void moreMenuOpensAndPicksItem() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        ViewGroup actions = (ViewGroup) screen.mTitleBarLayout.findViewById(R.id.layout_title_bar_action);
        // One bar button for the checkable item, then the "more" button.
        assertEquals(2, actions.getChildCount());
        // The more button's clickable view is title_bar_action_visiable_item inside the second
        // child.
        actions.getChildAt(1).findViewById(R.id.title_bar_action_visiable_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.mTitleBarLayout.isMoreMenuShowing());

        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        // The popup lists only the non-checkable item.
        assertEquals(1, list.getAdapter().getCount());
        // Clicks row 0 with id 0, which must reach onOptionsItemSelected and close the popup.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(R.id.menu_delete_subscribe, screen.picked.getItemId());
        assertFalse(screen.mTitleBarLayout.isMoreMenuShowing());
    }
}
