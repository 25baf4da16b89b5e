/*
 * Queues local notifications from start intents and posts each once its time has come. onStart
 * fills missing texts and adds an entry, or empties the queue when the clear extra is true.
 * onHandleIntent then checks the shared list every five seconds on the worker thread, posting and
 * removing due entries, and returns once the list is empty. Each notification opens GameActivity
 * when tapped and uses the start id as its notification id.
 */
package com.fenvimex.samuraiempire;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.fenvimex.platform.JLogger;

import java.util.ArrayList;
import java.util.List;

public class LocalNotificationService extends IntentService {

	/**
	 * Filled by onStart on the main thread and drained by the loop in onHandleIntent on the worker
	 * thread; both hold its lock while they use it.
	 */
	private List notifications = new ArrayList();

	public LocalNotificationService() {
		super("LocalNotificationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		JLogger.i("LocalNotificationService", "onHandleIntent(" + intent + ")");

		while (true) {
			synchronized (notifications) {
				// i advances only when an entry is kept, since a removal shifts the next entry
				// into slot i.
				for (int i = 0; i < notifications.size();) {
					LocalNotification notification = (LocalNotification) notifications
							.get(i);
					if (notification.m_when <= System.currentTimeMillis()) {
						notify(notification);
						notifications.remove(notification);
					} else {
						i++;
					}
				}
				// An empty list ends the handling, which a clear request also causes at the next
				// pass.
				if (notifications.size() == 0) {
					JLogger.i("LocalNotificationService", "notifications is empty");
					return;
				}
			}
			// Sleeps outside the lock so onStart can add entries in the meantime.
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	private void notify(LocalNotification ln) {
		JLogger.i("LocalNotificationService", "notify(" + ln + ")");
		Intent notificationIntent = new Intent(this.getApplicationContext(),
				GameActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(
				this.getApplicationContext(), 0, notificationIntent, 0);
		Notification notification = new Notification(ln.m_icon, ln.m_tickerText, System.currentTimeMillis());
		notification.setLatestEventInfo(this.getApplicationContext(), ln.m_contentTitle,
				ln.m_contentText, contentIntent);
		// The notification disappears once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// A later post with the same id replaces the one already shown.
		nm.notify(ln.m_id, notification);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		JLogger.i("LocalNotificationService", "onStart(" + intent + "," + startId + ")");

		int icon = intent.getIntExtra("icon", R.drawable.icon);
		String tickerText = intent.getStringExtra("tickerText");
		String contentTitle = intent.getStringExtra("contentTitle");
		String contentText = intent.getStringExtra("contentText");
		// Without a when extra, the entry is due at once.
		long when = intent.getLongExtra("when", System.currentTimeMillis());

		boolean clear = intent.getBooleanExtra("clear", false);
		if(clear) {
			JLogger.i("LocalNotificationService", "notifications.clear()");
			synchronized (notifications) {
				notifications.clear();
			}
		} else {
			// Text falls back to the ticker, then to a fixed message; the ticker then falls back
			// to the text, so neither is null afterwards.
			if (contentText == null) {
				if (tickerText == null)
					contentText = "No messsage";
				else
					contentText = tickerText;
			}
			if (contentTitle == null)
				contentTitle = getString(R.string.app_name);
			if (tickerText == null)
				tickerText = contentText;

			LocalNotification ln = new LocalNotification(startId, icon, tickerText, contentTitle, contentText, when);
			synchronized (notifications) {
				notifications.add(ln);
			}
			JLogger.i("LocalNotificationService", "notifications.add(" + ln + ")");
		}

		// The entry is queued before super.onStart hands the intent to the worker, so
		// onHandleIntent finds it.
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		JLogger.i("LocalNotificationService", "onDestroy()");
	}

}
