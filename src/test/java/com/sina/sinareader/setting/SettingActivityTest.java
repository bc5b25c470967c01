package com.sina.sinareader.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.stub.State;
import com.sina.sinareader.stub.StubServer;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private static final int[] TOGGLES = { R.id.setting_auto_download_subscribe_article_check,
            R.id.setting_auto_download_favorit_check, R.id.setting_picture_load_only_wifi_check,
            R.id.setting_app_push_check };
    private static State st;
    private SinaReaderApp app;

    @BeforeClass
    public static void startServer() {
        st = StubServer.startShared().state();
        st.setNewestVersion(0); // no update at start-up
    }

    @Before
    public void appReady() throws Exception {
        app = (SinaReaderApp) RuntimeEnvironment.getApplication();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void eachToggleIsReadBackWhenTheScreenReopens() {
        ActivityController<SettingActivity> first = Robolectric.buildActivity(SettingActivity.class).setup();
        boolean[] set = new boolean[TOGGLES.length];
        for (int i = 0; i < TOGGLES.length; i++) {
            ToggleButton toggle = (ToggleButton) first.get().findViewById(TOGGLES[i]);
            toggle.performClick();
            set[i] = toggle.isChecked();
        }
        first.pause().stop().destroy();

        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        for (int i = 0; i < TOGGLES.length; i++) {
            assertEquals("toggle " + i, set[i], ((ToggleButton) again.findViewById(TOGGLES[i])).isChecked());
        }
    }

    @Test
    public void updateCheckSaysNoUpdateThenOffersTheNewerVersionAndItsDownload() throws Exception {
        int current = Integer.parseInt(app.processName);
        app.isFirstRun = false;
        st.setNewestVersion(current);
        final SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        screen.findViewById(R.id.setting_app_update_layout).performClick();
        final String noUpdate = screen.getString(R.string.apk_new_version_check_no_update);
        waitFor(() -> ShadowToast.showedToast(noUpdate));
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("update"));

        st.setNewestVersion(current + 1);
        screen.findViewById(R.id.setting_app_update_layout).performClick();
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("update") != null);
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("update");
        for (Dialog shown : ShadowDialog.getShownDialogs()) { // the check's progress dialog is closed
            assertTrue(shown == dialog.getDialog() || !shown.isShowing());
        }
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK downloads the apk and hands it to the installer.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(install.getData().getPath()).length() > 0);
    }

    @Test
    public void feedbackReachesTheServer() throws Exception {
        final FeedBackActivity screen = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.edittext_feedback)).setText("夜间模式太暗");
        screen.findViewById(R.id.btn_feedback_send).performClick();
        waitFor(() -> screen.isFinishing());
        assertTrue(st.feedbacks().toString().contains("夜间模式太暗"));
    }
}
