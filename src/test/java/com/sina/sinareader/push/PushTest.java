/*
 * Feeds push packets into SinaSpnsMsgService and checks the notifications, token uploads and
 * alarms that follow. push wraps field pairs into a JSON packet and starts the service with it.
 * The notification tests read the saved intents behind each notification's contentIntent from the
 * shadow NotificationManager and replay them through JumpIntentActivity and MainActivity to the
 * target screen. Other tests cover the token upload, the call-back alarm scheduled at start, local
 * pushes from PushAlertManager, and an update push for the installed version. Before each test the
 * main looper is idled for 100 ms.
 */
package com.sina.sinareader.push;

import static com.sina.sinareader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import com.alibaba.fastjson.JSONObject;
import com.sina.sinareader.JumpIntentActivity;
import com.sina.sinareader.MainActivity;
import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.article.ArticleDetailActivity;
import com.sina.sinareader.stub.State;
import com.sina.sinareader.stub.StubServer;
import com.sina.sinareader.subject.ArticleListOfSubjectActivity;
import com.sina.sinareader.subscribe.SubscribeCenterActivity;
import com.sina.sinareader.subscribe.SubscribeSourceHomeNewActivity;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Server state shared by the class.
     */
    private static State st;
    private SinaReaderApp app;
    /**
     * Static, so every packet in the run gets a new msgid (m1, m2, …) across all tests.
     */
    private static int msgId;

    @BeforeClass
    public static void startServer() {
        st = StubServer.startShared().state();
    }

    @Before
    public void appReady() {
        app = (SinaReaderApp) RuntimeEnvironment.getApplication();
        // Lets start-up work queued on the main looper run before each test.
        idle();
    }

    @Test
    public void eachMessageTypePostsANotificationThatOpensItsScreen() throws Exception {
        String blogger = st.bloggerUids().get(0);
        // Five packets, message types 1 to 5, each carrying its own name/value field pairs.
        push(1, "content", "article push", "blog_uid", blogger, "article_id", st.articleIds(blogger).get(0));
        push(2, "content", "update push", "version", st.newestVersion(), "url", "http://app.sina.cn/reader/download/SinaReader_"
                + st.newestVersion() + ".apk");
        push(3, "content", "author push", "blog_uid", blogger, "user_nick", st.bloggerNick(blogger));
        push(4, "content", "subject push", "subject_id", st.subjectIds().get(0), "subject_title", "topic",
                "subject_pic", "http://photos.example/subject_push.png");
        push(5, "content", "category push", "category_id", st.categoryIds().get(0));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<String, Intent> byJump = new HashMap<String, Intent>();
        Map<String, Notification> notices = new HashMap<String, Notification>();
        // Notifications appear asynchronously; each poll refills both maps from every current
        // notification until five distinct keys are seen.
        waitFor(100, () -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                Intent saved = shadowOf(n.contentIntent).getSavedIntent();
                // The key is the jump extra, or the intent action when that extra is absent, as
                // with the update notification, which is keyed by its broadcast action.
                String key = saved.hasExtra("jump") ? saved.getStringExtra("jump") : saved.getAction();
                byJump.put(key, saved);
                notices.put(key, n);
            }
            return byJump.size() == 5;
        });
        assertEquals("http://app.sina.cn/reader/download/SinaReader_" + st.newestVersion() + ".apk",
                byJump.get("com.sina.sinareader.receiver.APK_UPDATE").getStringExtra("url"));
        // The subject notification must use its own custom layout.
        assertEquals(R.layout.layout_notify_of_subject, notices.get("Special_Topic").contentView.getLayoutId());
        assertOpens(byJump.get("Article_Content"), ArticleDetailActivity.class);
        assertOpens(byJump.get("Source_Article_List"), SubscribeSourceHomeNewActivity.class);
        assertOpens(byJump.get("Special_Topic"), ArticleListOfSubjectActivity.class);
        assertOpens(byJump.get("Subscribe_Category"), SubscribeCenterActivity.class);
    }

    @Test
    public void tokenFromThePushClientIsUploaded() throws Exception {
        // The upload below is checked under the visitor id, so the test waits for that id first.
        waitFor(100, () -> !TextUtils.isEmpty(app.getVisitorId()));
        Intent fromClient = null;
        // Drains every recorded service start and keeps the last one with an aid extra.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (i.hasExtra("aid")) {
                fromClient = i;
            }
        }
        assertNotNull(fromClient);
        // Starting the push service with that intent makes it handle the token.
        Robolectric.buildService(SinaSpnsMsgService.class, fromClient).create().startCommand(0, 1);
        String token = fromClient.getStringExtra("aid");
        // The server records tokens by visitor id; a match shows the upload reached it.
        waitFor(100, () -> token.equals(st.pushTokens().get(app.getVisitorId())));
    }

    @Test
    public void theCallBackAlarmSetAtStartNotifiesTheLatestSubscribedArticle() throws Exception {
        // Waits until the account uid is set and initRequestId is no longer -1.
        waitFor(100, () -> !TextUtils.isEmpty(app.account.uid) && app.initRequestId != -1);
        String blogger = st.bloggerUids().get(3);
        st.subscribe(app.account.uid, blogger);
        app.subscribeSyncManager.requestSubscribeArticles();
        // With one subscribed blogger, the sync must yield exactly one article.
        waitFor(100, () -> app.subscribeSyncManager.getArticles().size() == 1);
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Keeps the last scheduled alarm whose saved intent carries the call-back action; it
            // stays null if none does.
            alarm = "com.sina.sinareader.receiver.CALL_USER_BACK".equals(shadowOf(a.operation).getSavedIntent().getAction()) ? a : alarm;
        }
        // The alarm must be set more than six days ahead: 6 * 24 * 3600 * 1000 = 518,400,000 ms.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 6L * 24 * 3600 * 1000);

        // The app in the background (another app's screen on top), online, push on: the alarm goes off.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Home");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        // Broadcasting the alarm's saved intent delivers what the alarm sends when it goes off.
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected, naming the latest article of the subscribed
        // blogger.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification notice = shadowOf(nm).getAllNotifications().get(0);
        String latest = st.articleIds(blogger).get(0);
        String text = notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.contains(st.articleTitle(latest)));
        // Creating MainActivity with the notification's intent must forward it to the article
        // screen for that article.
        Robolectric.buildActivity(MainActivity.class, shadowOf(notice.contentIntent).getSavedIntent()).create();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(latest, opened.getStringExtra("article_id"));
    }

    @Test
    public void twoLocalPushesOfDifferentTypesEachOpenTheirOwnArticle() {
        String blogger = st.bloggerUids().get(0);
        String first = st.articleIds(blogger).get(0);
        String second = st.articleIds(blogger).get(1);
        // Two local pushes of different types are posted one after the other.
        PushAlertManager.getInstance(app).notifyLocal(local(PushLocalType.CallUser_Back, blogger, first));
        PushAlertManager.getInstance(app).notifyLocal(local(PushLocalType.After_NetDisable, blogger, second));
        Map<String, String> opened = new HashMap<String, String>();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            Intent saved = shadowOf(n.contentIntent).getSavedIntent();
            // Results are keyed by log_mode, so each push must keep its own notification and
            // extras; if one overwrote the other, a lookup below would fail.
            opened.put(saved.getStringExtra("log_mode"), saved.getStringExtra("article_id"));
        }
        assertEquals(first, opened.get("way2_2"));
        assertEquals(second, opened.get("way2_3"));
    }

    @Test
    public void updatePushForTheInstalledVersionRecordsNoUpdate() {
        // versionCode is held as a string, so it is parsed for the comparison.
        int installed = Integer.parseInt(app.versionCode);
        int newest = st.newestVersion();
        st.setNewestVersion(installed); // the start-up check finds no update either
        try {
            push(2, "content", "old update push", "version", installed, "url",
                    "http://app.sina.cn/reader/download/SinaReader_" + installed + ".apk");
            idle();
            // The push must not set newAppInfo to the installed version; it is either absent or
            // strictly newer.
            assertTrue(app.newAppInfo == null || app.newAppInfo.version > installed);
            assertTrue(app.appConfig.getAppLatestVersion() != installed);
        } finally {
            // Restores the server's newest version even when an assertion fails.
            st.setNewestVersion(newest);
        }
    }

    /**
     * Content and title are built from the article id, so every model is distinct.
     */
    private static PushLocalModel local(PushLocalType type, String blogUid, String articleId) {
        PushLocalModel model = new PushLocalModel();
        model.setPushType(type);
        model.setPushContent("local push " + articleId);
        model.setBlogUid(blogUid);
        model.setArticleId(articleId);
        model.setArticleTitle("title " + articleId);
        return model;
    }

    private void push(int type, Object... fields) {
        JSONObject data = new JSONObject();
        data.put("messagetype", type);
        // Fields come as name/value pairs, so the array needs an even length; an odd trailing name
        // would index past the end.
        for (int i = 0; i < fields.length; i += 2) {
            data.put((String) fields[i], fields[i + 1]);
        }
        JSONObject packet = new JSONObject();
        packet.put("appid", 6002);
        packet.put("msgid", "m" + (++msgId));
        packet.put("data", data);
        // The action and the packet's appid both use 6002.
        Intent intent = new Intent("sina.push.spns.action.msgreceive.6002").putExtra("packet", packet.toJSONString());
        // The start id reuses msgId, so each start gets its own id.
        Robolectric.buildService(SinaSpnsMsgService.class, intent).create().startCommand(0, msgId);
    }

    /** The notification's intent goes through JumpIntentActivity and the main screen to the target. */
    private void assertOpens(Intent tapped, Class<?> screen) {
        // The notification must target JumpIntentActivity.
        assertEquals(JumpIntentActivity.class.getName(), tapped.getComponent().getClassName());
        Robolectric.buildActivity(JumpIntentActivity.class, tapped).create();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Creating MainActivity with the forwarded intent must start the target screen.
        Robolectric.buildActivity(MainActivity.class, main).create();
        assertEquals(screen.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    static void idle() {
        // idleFor moves the main looper clock on by 100 ms and runs the tasks that fall due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

}
