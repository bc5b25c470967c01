/*
 * Checks the scheduled auto-download path from alarm to notification against the shared StubServer
 * state. A guest is signed in, two bloggers are subscribed and synced, and the app is made to look
 * backgrounded. The SCHEDULED_TASK alarm intent is then broadcast by hand, once with autoload off
 * and once with it on. The service intent started by the second broadcast is fed to
 * AutoDownloadService. Once a notification appears, the test checks the saved article bodies, the
 * per-blogger download states, the notification text and its tap target.
 */
package com.sina.sinareader.autodownload;

import static com.sina.sinareader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.sinareader.MainActivity;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.stub.State;
import com.sina.sinareader.stub.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** One test per class: ScheduledTaskReceiver keeps the AlarmManager of the first app of the JVM. */
@RunWith(RobolectricTestRunner.class)
public class AutoDownloadTest {
    /**
     * Static because the server is started once for the JVM and shared, so anything a test adds
     * must be cleared in forgetSubscriptions.
     */
    private static State st;
    private SinaReaderApp app;

    @BeforeClass
    public static void startServer() {
        st = StubServer.startShared().state();
    }

    @Before
    public void guestSignedIn() throws Exception {
        // The cast holds only while the manifest names SinaReaderApp as the application, which
        // also makes the guest sign-in run at start.
        app = (SinaReaderApp) RuntimeEnvironment.getApplication();
        // the guest login's callback switches the database, then asks for the init data
        waitFor(100, () -> !TextUtils.isEmpty(app.account.uid) && app.initRequestId != -1);
    }

    @After
    public void forgetSubscriptions() {
        // Clears subscriptions so they do not carry over to the next test's app, which reads the
        // same shared state.
        st.reset();
    }

    @Test
    public void scheduledAlarmInTheBackgroundDownloadsSubscribedArticlesAndNotifiesWhenSwitchedOn() throws Exception {
        // Takes the first two bloggers, so the shared state must hold at least two.
        List<String> bloggers = st.bloggerUids().subList(0, 2);
        st.subscribe(app.account.uid, bloggers.toArray(new String[0]));
        app.subscribeSyncManager.requestSubscribeArticles();
        // Waits until the sync manager holds exactly two entries, the same count as the bloggers
        // subscribed above.
        waitFor(100, () -> app.subscribeSyncManager.getArticles().size() == 2);
        // A launcher activity on top of the only running task makes the app look backgrounded to
        // code that checks the top activity.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Home");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));

        // the alarm the app set at start (the next of 08:00/11:45/19:00/21:00) goes off. Its intent is
        // sent by hand: Robolectric loads the receiver class, whose static PendingIntent keeps the app,
        // before the app exists.
        Intent alarmIntent = null;
        // Scans every alarm the app scheduled; if none carries the action, alarmIntent stays null
        // and the broadcasts below have nothing to send.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent sent = shadowOf(alarm.operation).getSavedIntent();
            // The ternary keeps the earlier match when the action differs, so the last matching
            // alarm wins.
            alarmIntent = "com.sina.sinareader.receiver.SCHEDULED_TASK".equals(sent.getAction()) ? sent : alarmIntent;
        }
        // with the settings' 自动下载订阅文章 switch off it starts no download; on, it does
        app.settings.setAutoloadSubscribeArticle(false);
        app.sendBroadcast(alarmIntent);
        // Advances the main looper clock by 100 ms so the receiver and anything it posts run
        // before the check.
        idle();
        assertNull(nextStartedDownload());
        app.settings.setAutoloadSubscribeArticle(true);
        app.sendBroadcast(alarmIntent);
        idle();
        Intent service = nextStartedDownload();
        // The operation type is compared by value only; its meaning lies in AutoDownloadService.
        assertEquals(11, service.getIntExtra("operation_type", -1));
        ServiceController<AutoDownloadService> download = Robolectric.buildService(AutoDownloadService.class, service);
        // Starts the service with flags 0 and start id 1, as the system would for a first start.
        download.create().startCommand(0, 1);

        // Gathers the expected article ids across both bloggers, so every subscribed article must
        // end up with a body file.
        List<String> articleIds = new ArrayList<String>();
        for (String blogger : bloggers) {
            articleIds.addAll(st.articleIds(blogger));
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted at the end of the download, so its arrival marks the point
        // where the files and states below can be checked.
        waitFor(100, () -> !shadowOf(nm).getAllNotifications().isEmpty());
        for (String id : articleIds) {
            assertTrue(id, app.articleManager.getBodyFile(id).exists());
        }
        for (String blogger : bloggers) {
            // Download states are keyed by blogger uid; both bloggers must reach the same value,
            // 10.
            assertEquals(Integer.valueOf(10), ScheduleDownloadDao.queryDownloadStates().get(blogger));
        }
        Notification notice = shadowOf(nm).getAllNotifications().get(0);
        String text = notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The text must name both bloggers, so one notification sums up the whole run.
        assertTrue(text, text.contains(st.bloggerNick(bloggers.get(0))) && text.contains(st.bloggerNick(bloggers.get(1))));
        assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        // Destroys the service so it does not outlive the test.
        download.destroy();
    }

    /**
     * getNextStartedService removes each intent it returns, so this consumes every start up to the
     * first with operation_type and returns null when the queue runs dry.
     */
    private Intent nextStartedDownload() {
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && !started.hasExtra("operation_type")) {
            started = shadowOf(app).getNextStartedService();
        }
        return started;
    }

    /**
     * Package-visible so other tests here can advance the main looper by the same 100 ms step.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

}
