/*
 * Turns push payloads into system notifications: notifyLocal handles reminders the app raises
 * itself, keyed by a push-type enum, and notifyRemote handles server pushes keyed by an integer
 * messagetype, handing type 4 to notifySubject. Remote pushes share buildPendingIntent, which
 * picks the screen a tap opens and, for app updates, also records the new version in the
 * app_newinfo table, on the application object and in AppConfig. Each path builds its notification
 * one way before Jelly Bean and another way after it. It then posts the notification under
 * notificationIdBase plus a per-push offset, so a push with the same offset replaces the earlier
 * one.
 */
package com.sina.sinareader.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.sina.sinareader.R;
import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.model.NewAppInfo;
import com.sina.sinareader.common.AppConfig;
import com.sina.sinareader.common.util.DeviceUtils;
import com.sina.sinareader.common.util.IntentFactory;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.core.cache.ImageLoader;

public class PushAlertManager {

    private static final String TAG = PushAlertManager.class.getSimpleName();

    private static PushAlertManager instance;

    private NotificationManager notificationManager;

    private Context context;

    /**
     * Starts true and nothing in this class changes it; notifyRemote posts nothing while it is
     * false.
     */
    private boolean remotePushEnabled = true;

    /**
     * Same rule for notifyLocal.
     */
    private boolean localPushEnabled = true;

    /**
     * Set in the constructor from the package name's hash. Every notification id adds an offset to
     * it: the type ordinal for local pushes, contentText.hashCode() for remote ones and
     * subject_id.hashCode() for subjects. Int addition wraps on overflow, so the id stays stable
     * for equal inputs.
     */
    public static int notificationIdBase = 0;

    /**
     * Looks up the NotificationManager once. Because the instance is kept in a static field, the
     * context passed on first creation is used for all later notifications.
     */
    private PushAlertManager(Context context) {
        this.context = context;
        notificationIdBase = this.context.getPackageName().hashCode();
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Lazily creates the singleton; the context argument only matters on the first call, and later
     * calls ignore it.
     */
    public static PushAlertManager getInstance(Context context) {
        if (instance == null)
            instance = new PushAlertManager(context);
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public final synchronized void notifyLocal(PushLocalModel data) {
        if (!localPushEnabled)
            return;
        long when = System.currentTimeMillis();
        // The push content serves as both ticker and body text in every branch.
        String tickerText = data.getPushContent();
        String contentTitle;
        String contentText;
        PendingIntent contentIntent;
        // Every branch assigns the title, text and intent used below. Each branch passes the push
        // type's ordinal as request code, so with FLAG_UPDATE_CURRENT only a later push of the
        // same type replaces the extras.
        switch (data.getPushType()) {
            // Opens the main screen with the article-detail extras plus a jump marker, so the main
            // activity can forward to the article; log_mode differs per branch.
            case After_NetDisable:
                Logger.debug(TAG, "notifyInLocal network disabled");
                contentTitle = context.getString(R.string.push_title_after_netdisable);
                contentText = tickerText;
                Bundle bundle = IntentFactory.articleDetailIntent(context, data.getBlogUid(),
                        data.getArticleId(), data.getArticleTitle(), null, null, "", "Push_Notification")
                        .getExtras();
                bundle.putBoolean("push", true);
                bundle.putString("log_mode", "way2_3");
                Intent intent = IntentFactory.mainIntent(context);
                intent.putExtras(bundle);
                intent.putExtra("jump", "Article_Content");
                contentIntent = PendingIntent.getActivity(context, data.getPushType().ordinal(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            // Same article jump as the network case; only the title (the app name) and log_mode
            // differ.
            case CallUser_Back:
                Logger.debug(TAG, "notifyInLocal CallUser_Back");
                contentTitle = context.getString(R.string.app_name);
                contentText = tickerText;
                Bundle b = IntentFactory.articleDetailIntent(context, data.getBlogUid(),
                        data.getArticleId(), data.getArticleTitle(), null, null, "", "Push_Notification")
                        .getExtras();
                b.putBoolean("push", true);
                b.putString("log_mode", "way2_2");
                Intent i = IntentFactory.mainIntent(context);
                i.putExtras(b);
                i.putExtra("jump", "Article_Content");
                contentIntent = PendingIntent.getActivity(context, data.getPushType().ordinal(), i, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            // Opens the main screen on position 0 with no article jump.
            case Offline_Download:
                Logger.debug(TAG, "notifyInLocal Offline_Download");
                contentTitle = context.getString(R.string.push_title_offline_download);
                contentText = tickerText;
                Intent intentDownload = IntentFactory.mainIntent(context);
                intentDownload.putExtra("position", 0);
                intentDownload.putExtra("log_mode", "way2_1");
                contentIntent = PendingIntent.getActivity(context, data.getPushType().ordinal(), intentDownload, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            // Any other type also opens position 0 but sets no log_mode.
            default:
                Logger.debug(TAG, "notifyInLocal default");
                contentTitle = context.getString(R.string.app_name);
                contentText = tickerText;
                Intent intentMain = IntentFactory.mainIntent(context);
                intentMain.putExtra("position", 0);
                contentIntent = PendingIntent.getActivity(context, data.getPushType().ordinal(), intentMain, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
        }
        Notification notification = null;
        // Before Jelly Bean, the deprecated constructor and setLatestEventInfo are used, with
        // auto-cancel, lights and the default sound set by hand. From Jelly Bean on, the builder
        // sets the same options plus high priority, and BigTextStyle lets long text expand.
        if (!DeviceUtils.isJellyBeanOrLater()) {
            notification = new Notification(R.drawable.icon_launcher, tickerText, when);
            notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
            notification.contentIntent = contentIntent;
            notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
            notification.defaults |= Notification.DEFAULT_SOUND;
        } else {
            Notification.Builder builder = new Notification.Builder(context).setWhen(when).setSmallIcon(
                    R.drawable.icon_launcher).setTicker(tickerText)
                    .setContentTitle(contentTitle).setContentText(contentText)
                    .setContentIntent(contentIntent).setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND);
            notification = new Notification.BigTextStyle(builder).bigText(contentText).build();
        }
        // Example: a second Offline_Download push gets the same id, base plus that ordinal, and
        // replaces the first, while pushes of different types stack.
        notificationManager.notify(notificationIdBase + data.getPushType().ordinal(), notification);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public final synchronized void notifyRemote(PushData data) {
        if (!remotePushEnabled)
            return;
        // Subject pushes need a picture and a custom layout, so they leave this path entirely;
        // notifySubject posts nothing if subject_id is empty.
        if (data.messagetype == 4) {
            notifySubject(data);
        } else {
            // The ticker stays null when the payload has no aps block.
            String tickerText = null;

            if (data.aps != null) {
                tickerText = data.aps.getAlert();
            }

            // Types 1, 3 and 5, and any type without a case, keep the app name as title and the
            // content as text; only type 2 changes the title.
            String contentTitle = context.getString(R.string.app_name);
            String contentText = data.content;

            long when = System.currentTimeMillis();


            switch (data.messagetype) {
                case 2:
                    // skip update pushes for versions that are not newer than the installed one
                    if (!TextUtils.isEmpty(SinaReaderApp.getInstance().versionCode)
                            && data.version <= DeviceUtils.getVersionCode(context)) {
                        // Example: with installed version code 30, a push with version 30 or lower
                        // returns here before anything is written, while version 31 goes on.
                        return;
                    }
                    // The version check only runs when versionCode is non-empty; otherwise the
                    // update notification is always posted.
                    if (!TextUtils.isEmpty(data.content)) {
                        Logger.error("PushAlertManager", "apk update push : "
                                + data.content);
                    }
                    // Fixed title used only for update notifications.
                    contentTitle = "\u73b0\u5728\u66f4\u65b0 \u65b0\u9605\u5929\u4e0b";
                    contentText = data.content;
                    break;
                // Assigns the same text as the default, so type 1 differs from types 3 and 5 only
                // in buildPendingIntent.
                case 1:
                    contentText = data.content;
                    break;
            }

            // This is built after the type switch. For type 2, the app_newinfo row, the latest
            // version and isFirstRun are therefore written only when the version check lets the
            // notification through.
            PendingIntent contentIntent = buildPendingIntent(data);

            Notification notification = null;
            // Same two-way build as in notifyLocal.
            if (!DeviceUtils.isJellyBeanOrLater()) {
                notification = new Notification(R.drawable.icon_launcher, tickerText, when);
                notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
                notification.contentIntent = contentIntent;
                notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
                notification.defaults |= Notification.DEFAULT_SOUND;
            } else {
                Notification.Builder builder = new Notification.Builder(context).setWhen(when).setSmallIcon(
                        R.drawable.icon_launcher).setTicker(tickerText)
                        .setContentTitle(contentTitle).setContentText(contentText)
                        .setContentIntent(contentIntent).setPriority(Notification.PRIORITY_HIGH)
                        .setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND);
                notification = new Notification.BigTextStyle(builder).bigText(contentText).build();
            }
            // The id depends only on the body text, so two remote pushes with identical content
            // share one slot, and the later one replaces the earlier whatever their types.
            notificationManager.notify(notificationIdBase + contentText.hashCode(),
                    notification);
        }
    }

    /**
     * Maps messagetype to the tap action. Types 1, 3, 4 and 5 open the jump activity with
     * screen-specific extras and a jump marker, type 2 sends a broadcast, and any other value
     * returns null.
     */
    private PendingIntent buildPendingIntent(PushData data) {
        PendingIntent contentIntent = null;
        switch (data.messagetype) {

            case 1:
                Logger.debug(TAG, "push article");
                Bundle bundle = IntentFactory.articleDetailIntent(context,
                        data.blog_uid, data.article_id, data.content, null,
                        null, "", "Push_Notification").getExtras();
                bundle.putBoolean("push", true);
                bundle.putString("log_mode", "way1_1");

                Intent new_intent = IntentFactory.jumpIntent(context);
                new_intent.putExtras(bundle);
                new_intent.putExtra("jump", "Article_Content");
                // The request code is the article id's hash, so different articles keep separate
                // PendingIntents, and a repeat push for the same article only refreshes the
                // extras.
                contentIntent = PendingIntent.getActivity(context,
                        data.article_id.hashCode(), new_intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case 2:
                Logger.debug(TAG, "push apk update");
                // A broadcast rather than an activity; the download url and type 3 travel as
                // extras.
                Intent update_intent = new Intent(
                        "com.sina.sinareader.receiver.APK_UPDATE");

                update_intent.putExtra("log_mode", "way1_3");
                update_intent.putExtra("type", 3);
                Bundle bundle_doc = new Bundle();
                bundle_doc.putString("url", data.url);
                update_intent.putExtras(bundle_doc);
                SinaReaderApp.getInstance().isFirstRun = true;
                // Upserts by version. If a row with this version exists, only url and version are
                // rewritten; otherwise the new row also gets the fixed title and the push content
                // as summary.
                Cursor cursor1 = SinaReaderApp.getInstance().cacheManager.getWritableDb().query("app_newinfo",
                        null, "version=?", new String[]{String.valueOf(data.version)}, null, null,
                        null);
                ContentValues values = new ContentValues();
                values.put("url", data.url);
                values.put("version", data.version);
                if (cursor1.getCount() > 0) {
                    SinaReaderApp.getInstance().cacheManager.getWritableDb().update(
                            "app_newinfo",
                            values, "version=?",
                            new String[]{String.valueOf(data.version)});
                } else {
                    values.put("title", "\u65b0\u9605\u5929\u4e0b\u65b0\u7248\u672c");
                    values.put("summary", data.content);
                    SinaReaderApp.getInstance().cacheManager.getWritableDb().insert("app_newinfo", null,
                            values);
                }

                // The cursor is only used for its row count, and is closed after the write.
                cursor1.close();
                // isFirstRun above tells the settings screen an update exists; it reads newAppInfo.
                NewAppInfo appInfo = new NewAppInfo();
                appInfo.title = "\u65b0\u9605\u5929\u4e0b\u65b0\u7248\u672c";
                appInfo.summary = data.content;
                appInfo.url = data.url;
                appInfo.version = data.version;
                SinaReaderApp.getInstance().newAppInfo = appInfo;

                // Records the pushed version as the latest one known.
                AppConfig appConfig = SinaReaderApp.getInstance().appConfig;
                appConfig.setAppLatestVersion(data.version);
                // Request code 0 for every update push, so a newer update push replaces the url
                // extra in the one pending broadcast.
                contentIntent = PendingIntent.getBroadcast(context, 0, update_intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case 3:
                Logger.debug(TAG, "push subscribe author");

                Bundle bundle_source = IntentFactory.subscribeSourceIntent(context, data.blog_uid,
                        data.user_nick, data.user_pic, 0L).getExtras();
                bundle_source.putBoolean("push", true);
                bundle_source.putString("log_mode", "way1_4");
                Intent new_source_intent = IntentFactory.jumpIntent(context);
                new_source_intent.putExtras(bundle_source);
                new_source_intent.putExtra("jump", "Source_Article_List");
                // Keyed by the blog_uid hash: one PendingIntent per author.
                contentIntent = PendingIntent.getActivity(context, data.blog_uid.hashCode(),
                        new_source_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case 4:
                Logger.debug(TAG, "push subject");

                Bundle bundle_subject = IntentFactory.subjectArticleListIntent(context,
                        data.subject_id,
                        data.subject_title).getExtras();
                bundle_subject.putBoolean("push", true);
                bundle_subject.putString("log_mode", "way1_2");
                Intent new_subject_intent = IntentFactory.jumpIntent(context);
                new_subject_intent.putExtras(bundle_subject);
                new_subject_intent.putExtra("jump", "Special_Topic");
                // Keyed by the subject_id hash, the same hash notifySubject adds to form the
                // notification id.
                contentIntent = PendingIntent.getActivity(context, data.subject_id.hashCode(),
                        new_subject_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case 5:
                Logger.debug(TAG, "push category");

                Bundle bundle_category_scription = IntentFactory
                        .subscribeCenterIntent(context, data.category_id).getExtras();
                bundle_category_scription.putBoolean("push", true);
                bundle_category_scription.putString("log_mode", "way1_5");
                Intent new_category_subscription_intent = IntentFactory.jumpIntent(context);
                new_category_subscription_intent.putExtras(bundle_category_scription);
                new_category_subscription_intent.putExtra("jump", "Subscribe_Category");
                // Keyed by the category_id hash: one PendingIntent per category.
                contentIntent = PendingIntent.getActivity(context, data.category_id.hashCode(),
                        new_category_subscription_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
        }

        return contentIntent;
    }

    /**
     * Posts a subject push with its picture in a custom layout, and only when subject_id is
     * non-empty. If the picture is not loaded yet, it starts a load and returns.
     * SubjectImageCallback then calls back in, and the notification is posted once loadBitmap
     * returns a bitmap.
     */
    public final void notifySubject(PushData data) {
        if (data != null && !TextUtils.isEmpty(data.subject_id)) {
            String subject_pic = data.subject_pic;
            Bitmap bitmap = ImageLoader.getInstance().loadBitmap(subject_pic);

            if (bitmap == null) {
                // load the image first; the callback posts the notification once it is available.
                // The loader sizes the picture from the view's layout params, so the view needs some.
                ImageView imageView = new ImageView(context);
                imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The ImageView is never attached to any layout; it only gives the loader a
                // target, with the default portrait as placeholder.
                ImageLoader.getInstance().display(imageView,
                        subject_pic, R.drawable.icon_portrait_default,
                        new SubjectImageCallback(data));
            } else {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(
                        context);
                long when = System.currentTimeMillis();

                builder.setSmallIcon(R.drawable.icon_launcher);
                // The ticker is empty here, unlike the other paths, which use the aps alert.
                builder.setTicker("");
                builder.setWhen(when);

                builder.setAutoCancel(true);

                // Custom layout showing the picture and the push content as the title.
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                        R.layout.layout_notify_of_subject);
                remoteViews.setImageViewBitmap(R.id.iv_notify_of_subject_image, bitmap);
                remoteViews.setTextViewText(R.id.tv_notify_of_subject_title, data.content);

                PendingIntent contentIntent = buildPendingIntent(data);
                builder.setContent(remoteViews);
                builder.setContentIntent(contentIntent);
                // Priority is set on the built notification rather than on the compat builder.
                Notification notification = builder.getNotification();
                notification.priority = Notification.PRIORITY_HIGH;

                // One notification per subject: a later push for the same subject_id replaces it.
                notificationManager.notify(notificationIdBase + data.subject_id.hashCode(),
                        notification);
            }
        }
    }

    /**
     * Links one image load back to notifySubject by holding the push, so the second call sees the
     * same data.
     */
    public final class SubjectImageCallback implements ImageLoader.BitmapProcessor {

        private PushData pushData;

        public SubjectImageCallback(PushData data) {
            pushData = data;
        }

        @Override
        public final boolean isNoTransition() {
            // Always true; the target view is never displayed anyway.
            return true;
        }

        @Override
        public final Bitmap transform(Bitmap bitmap) {
            // Retries notifySubject with the stored push and returns the bitmap unchanged; if
            // loadBitmap still returns null then, notifySubject starts another load.
            notifySubject(pushData);
            return bitmap;
        }

    }
}
