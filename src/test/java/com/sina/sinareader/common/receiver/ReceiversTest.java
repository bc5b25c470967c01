/*
 * Drives the app's broadcast receivers under Robolectric and checks what they pass on. The two
 * state tests register a listener on the app's event bus for an internal action, send system
 * broadcasts, drain the main looper and compare the recorded type codes in order. The update test
 * sends the app's own update broadcast, follows the service intent it starts into
 * AutoDownloadService, and polls for the activity that the download opens. All three share one
 * stub server started once for the class, and its state supplies the version that gets downloaded.
 */
package com.sina.sinareader.common.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.autodownload.AutoDownloadService;
import com.sina.sinareader.stub.State;
import com.sina.sinareader.stub.StubServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /**
     * Server state shared by the class; the update test reads the newest version from it.
     */
    private static State st;

    @BeforeClass
    public static void startServer() {
        // Runs once before any test, so every test here talks to the same server state.
        st = StubServer.startShared().state();
    }

    @Test
    public void connectivityChangeTellsTheAppOfflineThenOnline() {
        SinaReaderApp app = (SinaReaderApp) RuntimeEnvironment.getApplication();
        List<Integer> states = new ArrayList<Integer>();
        // The lambda keeps only the type argument, so the list ends up as the sequence of codes
        // the bus delivered for this action.
        app.getEventBus().register(app.getEventBus().createReceiver((action, type, extras) -> states.add(type)),
                new IntentFilter("net_state_change_action"));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network is how the shadow reports no connection, so the first broadcast
        // must be read as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are handled on the main looper; without this idle both would run after the
        // connected network info is set and both would see the connection as up.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // Order matters: 5 must come from the offline broadcast and 4 from the online one.
        assertEquals(Arrays.asList(5, 4), states);
    }

    @Test
    public void screenOffThenOnReachesTheApp() {
        SinaReaderApp app = (SinaReaderApp) RuntimeEnvironment.getApplication();
        List<Integer> states = new ArrayList<Integer>();
        app.getEventBus().register(app.getEventBus().createReceiver((action, type, extras) -> states.add(type)),
                new IntentFilter("screen_state_change_action"));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Both broadcasts are queued before a single idle, and the list must still show them in
        // send order, off before on.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(7, 6), states);
    }

    @Test
    public void apkUpdateBroadcastDownloadsTheNewVersionAndOpensTheInstaller() throws Exception {
        SinaReaderApp app = (SinaReaderApp) RuntimeEnvironment.getApplication();
        // Marks external storage as mounted before the broadcast, so any storage check on the
        // download path sees it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int version = st.newestVersion();
        // Sets the app's latest known version to the server's newest before the update broadcast
        // arrives.
        app.appConfig.setAppLatestVersion(version);
        app.sendBroadcast(new Intent("com.sina.sinareader.receiver.APK_UPDATE")
                .putExtra("url", "http://app.sina.cn/reader/download/SinaReader_" + version + ".apk"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        // The broadcast may start other services first, so intents without an operation_type extra
        // are skipped until one carries it.
        while (!service.hasExtra("operation_type")) {
            service = shadowOf(app).getNextStartedService();
        }
        // The download service intent must carry operation 21.
        assertEquals(21, service.getIntExtra("operation_type", -1));
        // Robolectric only records startService calls, so the recorded intent is replayed into a
        // real AutoDownloadService to run the download.
        ServiceController<AutoDownloadService> download = Robolectric.buildService(AutoDownloadService.class, service);
        download.create().startCommand(0, 1);

        Intent installer = null;
        // The download finishes off the main thread, so the test polls for up to 20 seconds,
        // sleeping 5 ms between checks, until an activity start is recorded.
        for (long end = System.currentTimeMillis() + 20000; installer == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
            installer = shadowOf(app).getNextStartedActivity();
        }
        // The expected file sits in the parent of the article body directory and is named after
        // the version; for version 12 that is SinaReader_12.apk.
        File apk = new File(app.articleManager.articleBodyDir.getParentFile(), "SinaReader_" + version + ".apk");
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(apk.getAbsolutePath(), installer.getData().getPath());
        // A non-empty file shows that the bytes were written, not only that the installer intent
        // fired.
        assertTrue(apk.length() > 0);
        // Destroys the service built above once the checks are done.
        download.destroy();
    }
}
