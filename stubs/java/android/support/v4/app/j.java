// Stand-in under the shrunk names android.support.v4.app.j.d that the app's code calls: a thin
// NotificationCompat.Builder of the served support-v4 r7. r7 has no priority, so b(int) keeps it
// and c() sets it on the built notification.
// d: a(int) small icon, b(CharSequence) ticker, a(long) when, b() cancel on tap, b(int) priority,
// a(RemoteViews) content view, a(PendingIntent) content intent, c() build.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

public class j {

	public static class d extends NotificationCompat.Builder {
		private int mPriority = Notification.PRIORITY_DEFAULT;

		public d(Context context) {
			super(context);
		}

		public void a(int icon) {
			setSmallIcon(icon);
		}

		public void b(CharSequence tickerText) {
			setTicker(tickerText);
		}

		public void a(long when) {
			setWhen(when);
		}

		public void b() {
			setAutoCancel(true);
		}

		public void b(int priority) {
			mPriority = priority;
		}

		public void a(RemoteViews views) {
			setContent(views);
		}

		public void a(PendingIntent intent) {
			setContentIntent(intent);
		}

		public Notification c() {
			Notification notification = getNotification();
			notification.priority = mPriority;
			return notification;
		}
	}
}
