/*
 * Drives a first run and then a later run of the app under Robolectric, against the shared stub
 * server. Failures are queued on the stub before LaunchActivity is set up, so the app's first
 * requests already meet them. The test then waits for the error dialog, dismisses it and follows
 * the intents the app starts: first to the category picker, then to the main screen. It checks the
 * stub's subscriptions against the picker's selection. A second LaunchActivity in the same JVM
 * then has to go straight to the main screen.
 */
package com.sina.sinareader;

import static com.sina.sinareader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.sina.sinareader.common.model.RecommendSubscribeCategoryModel;
import com.sina.sinareader.stub.StubServer;
import com.sina.sinareader.subscribe.RecommendCategoryCache;
import com.sina.sinareader.subscribe.RecommendSubscribeCategoryActivity;
import com.sina.sinareader.subscribe.SubscribeCategoryCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The app's start as the host runs it: SinaReaderApp from the manifest, LaunchActivity, the
 * screens it leads to, against the stand-in web API.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The stub server is shared by every test class in the JVM; the failures queued here and the
     * subscriptions read back below live in its state.
     */
    private static final StubServer server = StubServer.startShared();

    @Test
    public void firstRunRetriesFailedCategoriesThenSubscribesPickedOnesAndLaterRunGoesStraightToMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the picker's category request fails, and so does the retry the app makes by itself; the
        // subscribe center's categories fail as well
        server.state().failNext("recommendCategories", "500", "busy");
        // Two failures are queued under the same key: one for the picker's request and one for the
        // retry the app makes by itself. With only one, the retry would succeed and no dialog
        // would appear.
        server.state().failNext("recommendCategories", "500", "busy");
        server.state().failNext("categories", "500", "busy");
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        // No looper time has passed since setup, so a dialog seen later can only come from the
        // queued failures.
        assertNull("nothing has failed yet", ShadowDialog.getLatestDialog());
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // Dismissing the dialog is what makes LaunchActivity start the picker that is read next.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Intent picker = StartRun.nextStartedActivity(app);
        assertEquals(RecommendSubscribeCategoryActivity.class.getName(), picker.getComponent().getClassName());
        // Zero is expected because the stub failed the categories request, so nothing was cached.
        assertEquals("a fresh install holds only what the server sent", 0, SubscribeCategoryCache.countCategories());
        // The finished LaunchActivity is torn down first so it no longer reacts while the picker
        // runs.
        StartRun.destroyIfFinishing(launch);

        // Complete is tapped without adding a pick, so the subscriptions come only from the
        // picker's preselection.
        StartRun.open(picker).get().findViewById(R.id.btn_recommend_subscribe_category_complete).performClick();
        Intent main = StartRun.nextStartedActivity(app);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        List<String> picked = new ArrayList<String>();
        // The selected categories' blogger uids are collected into one list; a uid listed in two
        // categories shows up twice here.
        for (RecommendSubscribeCategoryModel category : new RecommendCategoryCache().getSelectedCategories()) {
            picked.addAll(category.blog_uid);
        }
        assertTrue(picked.size() > 0);
        // Both sides are compared as sets, so order and duplicate uids do not matter.
        assertEquals(new HashSet<String>(picked),
                new HashSet<String>(server.state().subscriptions(SinaReaderApp.getInstance().account.uid)));

        // The app's singletons and caches outlive the first launch in this JVM, so this setup
        // counts as a later run.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        assertEquals(MainActivity.class.getName(), StartRun.nextStartedActivity(app).getComponent().getClassName());
    }
}
