/*
 * Message reminder: tells the open group screen (MultipleControlActivity's NotificationReceiver)
 * that a notification was posted or removed.
 */
package com.dalrelin.gunilamppro.activity;

import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class MyNLService extends NotificationListenerService {
	private static final String ACTION = "com.dalrelin.gunilamppro.activity.NOTIFICATION_LISTENER_EXAMPLE";

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		send("posted");
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		send("removed");
	}

	private void send(String command) {
		Intent intent = new Intent(ACTION);
		intent.putExtra("command", command);
		sendBroadcast(intent);
	}
}
