/*
 * Runs the app from LaunchActivity the way the host would and follows every screen it starts until
 * MainActivity shows subscriptions. Each screen's visible texts and a PNG go to stdout and
 * target/start. The loop keeps one controller at a time: it takes the next started intent,
 * destroys the finished screen, opens the next one and lets it settle. On the category picker it
 * adds one pick and taps complete. The static helpers, which wait for started activities, open
 * intents and step the looper, are shared with the other tests in the package. NATIVE graphics
 * mode makes drawing to a bitmap produce real pixels.
 */
package com.sina.sinareader;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sina.sinareader.stub.StubServer;
import com.sina.sinareader.subscribe.RecommendSubscribeCategoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The README's start command: the stand-in web API, then the app as Robolectric's host runs it
 * from LaunchActivity, following the screens the app starts itself (on a first run: the category
 * picker, a pick, complete, the main screen). Each screen's visible texts are printed and a PNG of
 * it is written under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    static {
        // Before Robolectric creates SinaReaderApp, whose onCreate already calls the web API.
        StubServer.startShared();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        Activity screen = controller.get();
        // n numbers the screens and snapshots in order; it is also part of each PNG's file name.
        int n = 1;
        show(screen, n);
        while (!(screen instanceof MainActivity)) {
            Intent next = nextStartedActivity(app);
            assertNotNull("no screen follows " + screen.getClass().getSimpleName(), next);
            // The previous screen is destroyed before the next is opened, matching the order in
            // which the system would do it.
            destroyIfFinishing(controller);
            controller = open(next);
            screen = controller.get();
            settle();
            // MainActivity is not shown here; it is shown once after its subscription list has
            // loaded, below the loop.
            if (screen instanceof MainActivity) {
                break;
            }
            show(screen, ++n);
            if (screen instanceof RecommendSubscribeCategoryActivity) {
                // a pick (the first category not yet selected) besides the picker's preselection, then complete
                ViewGroup grid = (ViewGroup) screen.findViewById(R.id.grid_view_recommend_subscribe_category);
                // Takes the first cell whose selection cover is hidden, so one not yet selected;
                // if every cell is already selected nothing is clicked.
                for (int i = 0; i < grid.getChildCount(); i++) {
                    if (!grid.getChildAt(i).findViewById(R.id.tv_subscribe_category_cover_for_select).isShown()) {
                        grid.getChildAt(i).performClick();
                        break;
                    }
                }
                // Runs the selection's posted updates so the next snapshot shows the added pick.
                shadowOf(Looper.getMainLooper()).idle();
                show(screen, ++n);
                screen.findViewById(R.id.btn_recommend_subscribe_category_complete).performClick();
            }
        }
        final ListView subscriptions = (ListView) screen.findViewById(R.id.listview_my_subscribe);
        // Waits until the list holds at least one data row besides its header and footer views.
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return subscriptions.isShown() && subscriptions.getCount()
                        > subscriptions.getHeaderViewsCount() + subscriptions.getFooterViewsCount();
            }
        });
        show(screen, ++n);
    }

    /** As the system does once a screen has finished: it is destroyed (and stops listening). */
    static void destroyIfFinishing(ActivityController<? extends Activity> controller) {
        if (controller.get().isFinishing()) {
            // The pause, stop, destroy order follows the lifecycle; calling destroy alone would
            // skip the earlier callbacks.
            controller.pause().stop().destroy();
        }
    }

    static ActivityController<? extends Activity> open(Intent intent) throws ClassNotFoundException {
        // The class is resolved from the intent's component name; asSubclass throws
        // ClassCastException if that class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The next activity the app started, waiting for it (bounded); null if none came. */
    static Intent nextStartedActivity(Application app) {
        // A one-element array carries the result out of the anonymous class, which cannot assign a
        // local variable.
        final Intent[] next = new Intent[1];
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // getNextStartedActivity removes the intent from Robolectric's queue, so each
                // started activity is returned once.
                next[0] = shadowOf(app).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Runs the main looper in 100 ms steps and lets the app's worker threads run, up to 60 s. */
    static boolean waitUntil(BooleanSupplier condition) {
        // Up to 600 rounds of 100 ms looper time each, about 60 s in all; the 10 ms sleeps add
        // real time on top for background threads.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before returning false, so callers can still see
                // it.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Lets a new screen load what it asked for (about 3 s of main-looper time). */
    private static void settle() {
        // The condition becomes true on its 30th call, so the wait always lasts 30 steps of 100
        // ms, about 3 s of looper time, unless the thread is interrupted.
        final int[] steps = { 0 };
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return ++steps[0] >= 30;
            }
        });
    }

    private static void show(Activity activity, int n) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        collectTexts(root, texts);
        System.out.println("== Screen " + n + ": " + activity.getClass().getSimpleName() + " ==");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        // A window that was never laid out has width 0, and a 0×0 bitmap cannot be created; a
        // fixed 480×800 layout is used instead.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file name joins the screen number and the activity's simple name, for example
        // 2-RecommendSubscribeCategoryActivity.png.
        File png = new File("target/start", n + "-" + activity.getClass().getSimpleName() + ".png");
        // mkdirs creates target/start the first time and does nothing once it exists.
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("  [" + png.getPath() + "]");
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not shown is skipped together with its whole subtree, so hidden texts are
        // never printed.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are dropped; the others are stored trimmed.
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
