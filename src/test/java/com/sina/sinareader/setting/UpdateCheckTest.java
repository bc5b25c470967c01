/*
 * Tests the settings screen's update check against StubServer, counting only version requests that
 * carry this install's device id, so other installs sharing the server do not disturb the count.
 * The server starts with newest version 0. The test waits for the start-up check to be answered,
 * then sets the newest version to the installed versionCode, which must give the no-update toast.
 * It then sets versionCode + 1, which must give an "update" dialog fragment whose OK downloads the
 * apk and starts an install intent.
 */
package com.sina.sinareader.setting;

import static com.sina.sinareader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.stub.State;
import com.sina.sinareader.stub.StubServer;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The update check of the settings screen (its own JVM: it counts this install's version checks on the stand-in). */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private static State st;
    private SinaReaderApp app;

    @BeforeClass
    public static void startServer() {
        st = StubServer.startShared().state();
        st.setNewestVersion(0); // no update at start-up
    }

    @Before
    public void appReady() {
        app = (SinaReaderApp) RuntimeEnvironment.getApplication();
    }

    /** Version checks this install has sent. */
    int versionChecks() {
        // Counts recorded version requests whose device_id matches this app; two checks from this
        // install and one from another give 2.
        int n = 0;
        for (Map<String, String> params : st.requests("version")) {
            n += app.getAppDeviceId().equals(params.get("device_id")) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void updateCheckSaysNoUpdateThenOffersTheNewerVersionAndItsDownload() throws Exception {
        int current = Integer.parseInt(app.versionCode);
        // Newest equal to the installed code, so the manual check below must report no update.
        st.setNewestVersion(current);
        waitFor(() -> versionChecks() == 1); // the start-up check is answered before the server changes
        final SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        screen.findViewById(R.id.setting_app_update_layout).performClick();
        final String noUpdate = screen.getString(R.string.apk_new_version_check_no_update);
        // Waiting on the count as well as the toast ties the result to the request this click
        // sent: the count is 1 after start-up and 2 after the click.
        waitFor(() -> ShadowToast.showedToast(noUpdate) && versionChecks() == 2);
        // With equal versions no fragment tagged update may exist.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("update"));

        // One above the installed code, so the next check must offer the update.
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
        // getNextStartedActivity takes the intent that peek only looked at; its type must be the
        // package archive MIME type and its data must point to a non-empty downloaded file.
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(install.getData().getPath()).length() > 0);
    }
}
