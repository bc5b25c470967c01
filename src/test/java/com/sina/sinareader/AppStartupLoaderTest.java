/*
 * Checks what the app's start-up tasks leave behind on a fresh install. The test waits until the
 * app reports a first run and the splash image file exists. It then compares the guest uid, the
 * splash file and the newest version with the stub's state. Finally it checks that a second update
 * check on the same day sends no request.
 */
package com.sina.sinareader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sina.sinareader.common.AppConfig;
import com.sina.sinareader.stub.State;
import com.sina.sinareader.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/**
 * The start-up tasks SinaReaderApp runs (AppStartupLoader) against the stand-in web API. One test:
 * the app's singletons outlive a test, so only the first test of a JVM sees a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartupLoaderTest {

    private static final State state = StubServer.startShared().state();

    @Test
    public void startKeepsGuestAccountSplashAndNewVersionThenWaitsForTheUpdateInterval() {
        final SinaReaderApp app = SinaReaderApp.getInstance();
        // waitUntil returns false on timeout instead of failing, so a condition that never holds
        // shows up in the assertions below.
        StartRun.waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return app.isFirstRun && AppConfig.getSplashUrl() != null
                        && app.articleManager.getLaunchImageFile(AppConfig.getSplashUrl()).exists();
            }
        });
        // the guest account row, read back by the uid the stand-in gave this device
        assertEquals(state.guestUid(app.deviceId.substring(0, 32)), app.loginManager.getGuestUid());
        // the splash is saved where LaunchActivity reads it
        assertTrue(app.articleManager.getLaunchImageFile(AppConfig.getSplashUrl()).exists());
        assertEquals(state.newestVersion(), app.newAppInfo.version);

        // checked today: the next check waits for the configured number of days
        int versionRequest = app.startupTasks.versionRequestId;
        // An unchanged versionRequestId after this call means checkAppUpdate issued no new version
        // request.
        app.startupTasks.checkAppUpdate();
        assertEquals(versionRequest, app.startupTasks.versionRequestId);
    }
}
