package com.sina.sinareader.autodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.sinareader.MainActivity;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.stub.State;
import com.sina.sinareader.stub.StubServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoDownloadTest {
    private static State st;
    private SinaReaderApp app;

    @BeforeClass
    public static void startServer() {
        st = StubServer.startShared().state();
    }

    @Before
    public void guestSignedIn() throws Exception {
        app = (SinaReaderApp) RuntimeEnvironment.getApplication();
        // the guest login's callback switches the database, then asks for the init data
        waitFor(() -> !TextUtils.isEmpty(app.account.uid) && app.initRequestId != -1);
    }

    @After
    public void forgetSubscriptions() {
        st.reset();
    }

    @Test
    public void scheduledTaskInTheBackgroundDownloadsSubscribedArticlesAndNotifies() throws Exception {
        List<String> bloggers = st.bloggerUids().subList(0, 2);
        st.subscribe(app.account.uid, bloggers.toArray(new String[0]));
        app.subscribeSyncManager.requestSubscribeArticles();
        waitFor(() -> app.subscribeSyncManager.getArticles().size() == 2);
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Home");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));

        app.sendBroadcast(new Intent("com.sina.sinareader.receiver.SCHEDULED_TASK"));
        idle();
        Intent service = nextStartedDownload();
        assertEquals(11, service.getIntExtra("operation_type", -1));
        ServiceController<AutoDownloadService> download = Robolectric.buildService(AutoDownloadService.class, service);
        download.create().startCommand(0, 1);

        List<String> articleIds = new ArrayList<String>();
        for (String blogger : bloggers) {
            articleIds.addAll(st.articleIds(blogger));
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        for (String id : articleIds) {
            assertTrue(id, app.articleManager.getBodyFile(id).exists());
        }
        for (String blogger : bloggers) {
            assertEquals(Integer.valueOf(10), ScheduleDownloadDao.queryDownloadStates().get(blogger));
        }
        Notification notice = shadowOf(nm).getAllNotifications().get(0);
        String text = notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.contains(st.bloggerNick(bloggers.get(0))) && text.contains(st.bloggerNick(bloggers.get(1))));
        assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        download.destroy();
    }

    @Test
    public void apkUpdateBroadcastDownloadsTheNewVersion() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int version = st.newestVersion();
        app.appConfig.setAppLatestVersion(version);
        app.sendBroadcast(new Intent("com.sina.sinareader.receiver.APK_UPDATE")
                .putExtra("url", "http://app.sina.cn/reader/download/SinaReader_" + version + ".apk"));
        idle();
        Intent service = nextStartedDownload();
        assertEquals(21, service.getIntExtra("operation_type", -1));
        ServiceController<AutoDownloadService> download = Robolectric.buildService(AutoDownloadService.class, service);
        download.create().startCommand(0, 1);

        File apk = new File(app.articleManager.articleBodyDir.getParentFile(), "SinaReader_" + version + ".apk");
        Intent[] installer = new Intent[1];
        waitFor(() -> (installer[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals(apk.getAbsolutePath(), installer[0].getData().getPath());
        assertTrue(apk.length() > 0);
        download.destroy();
    }

    private Intent nextStartedDownload() {
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && !started.hasExtra("operation_type")) {
            started = shadowOf(app).getNextStartedService();
        }
        return started;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
            Thread.sleep(5);
        }
    }
}
