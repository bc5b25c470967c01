/*
 * Exercises the main screen's sliding menu with real MainActivity instances. One test signs a
 * guest in through the menu header and waits for the account to change. Others check that a menu
 * entry starts its screen and closes the menu, while the day/night switch leaves the menu open.
 * The last two recreate the activity to check that pages, the menu and a handled push are not set
 * up twice, and that a tap just before recreation does not crash. Looper idling after clicks lets
 * posted view updates and the menu's closing animation run.
 */
package com.sina.sinareader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.sinareader.applist.AppListActivity;
import com.sina.sinareader.stub.StubServer;
import com.sina.sinareader.subscribe.SubscribeCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The main screen's left menu: its entries open their screens and close the menu, the day/night
 * switch changes the app's mode, and a guest's tap on the header signs in with Weibo.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static {
        StubServer.startShared();
    }

    @Test
    public void guestSignsInFromTheMenuHeader() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the start-up guest sign-in is done (it ends with the init request)
        StartRun.waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return SinaReaderApp.getInstance().initRequestId != -1;
            }
        });
        // The menu is opened first so its header is laid out and clickable.
        main.getSlidingMenu().toggle();
        main.findViewById(R.id.layout_menu_blogger_info).performClick();
        // Both conditions are needed: the account changes first, and the header's name view is
        // updated afterwards.
        StartRun.waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !SinaReaderApp.getInstance().account.isGuest && SinaReaderApp.getInstance().account.nick
                        .equals(((TextView) main.findViewById(R.id.app_user_name)).getText().toString());
            }
        });
        assertEquals("1000000001", SinaReaderApp.getInstance().account.uid);
        assertEquals(SinaReaderApp.getInstance().account.nick,
                ((TextView) main.findViewById(R.id.app_user_name)).getText().toString());
        // the user's picture shows, and again after a night-and-back switch
        ImageView avatar = (ImageView) main.findViewById(R.id.app_user_avatar);
        // 255 is a fully opaque image alpha, meaning the loaded avatar is showing.
        assertEquals(255, avatar.getImageAlpha());
        main.findViewById(R.id.layout_night_daytime_switch).performClick();
        // Two taps switch to night and back to day; the check below is that the avatar comes back
        // fully opaque after the round trip.
        main.findViewById(R.id.layout_night_daytime_switch).performClick();
        // Runs the view updates the switch posted before alpha is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, avatar.getAlpha(), 0f);
    }

    @Test
    public void menuEntryOpensItsScreenAndClosesTheMenuNightSwitchStaysOpen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getSlidingMenu().toggle();
        main.findViewById(R.id.layout_night_daytime_switch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SinaReaderApp.getInstance().nightMode);
        // In night mode the switch's label shows the daytime option, the mode a further tap would
        // go to.
        assertEquals(main.getString(R.string.common_daytime_mode),
                ((TextView) main.findViewById(R.id.text_view_menu_night_daytime_switch)).getText().toString());
        // The night switch is the one entry that leaves the menu open.
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_menu_layout).getVisibility());

        main.findViewById(R.id.layout_menu_app_list).performClick();
        // Read straight from the shadow without waiting: the tap starts the activity
        // synchronously.
        Intent appList = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppListActivity.class.getName(), appList.getComponent().getClassName());
        // 800 ms of looper time lets the menu's close run to its end before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(View.GONE, main.findViewById(R.id.main_menu_layout).getVisibility());

        // The app list page: its title bar at the normal height on top of the (night) page background.
        AppListActivity page = Robolectric.buildActivity(AppListActivity.class, appList).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(page.getResources().getDimensionPixelSize(R.dimen.title_bar_height),
                root.getChildAt(0).getLayoutParams().height);
        // The night background is expected because this test turned night mode on above.
        assertEquals(page.getResources().getColor(R.color.night_common_bg_color),
                ((ColorDrawable) root.getBackground()).getColor());
    }

    @Test
    public void recreatedMainScreenHasOneSetOfPagesAndMenuAndDoesNotReopenThePushedScreen() {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("push", true).putExtra("jump", "Subscribe_Category");
        // The push extras make MainActivity start SubscribeCenterActivity during setup.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, push).setup();
        assertEquals(SubscribeCenterActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Recreating the activity rebuilds it while the intent still carries the push extras.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = controller.get();
        // Three pages and one menu mean the recreated screen did not add its views a second time.
        assertEquals(3, ((ViewGroup) main.findViewById(R.id.main_page_layout)).getChildCount());
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.main_menu_layout)).getChildCount());
        // No started activity after recreation: the push was not handled again.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void menuEntryTappedJustBeforeTheScreenIsRecreatedDoesNotCrash() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        controller.get().getSlidingMenu().toggle();
        // The entry is tapped and the activity recreated at once, so work the tap posted runs
        // after the old instance is gone.
        controller.get().findViewById(R.id.layout_menu_collection).performClick();
        controller.recreate();
        // The check is that the delayed work causes no crash and that the new instance's menu ends
        // up hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(View.GONE, controller.get().findViewById(R.id.main_menu_layout).getVisibility());
    }
}
