/*
 * Holds the push plumbing that providers share: the interface a provider implements, the step that
 * records a token in SharedConfig, and the step that turns a received push into a system
 * notification.
 */
package org.telegram.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

final class PushListenerController {
	interface IPushListenerServiceProvider {
		boolean hasServices();
		String getLogTitle();
		int getPushType();
		void onRequestPushToken();
	}

	static void sendRegistrationToServer(int pushType, String token) {
		SharedConfig.pushType = pushType;
		SharedConfig.pushString = token;
	}

	/**
	 * Needs applicationContext, so ApplicationLoader.onCreate must have run. The channel is
	 * created on every call before notifying. The payload identifier is the tag and the id is
	 * always 0, so a later push with the same identifier replaces the earlier notification.
	 * localHistory true makes it silent.
	 */
	static void processRemoteMessage(int pushType, String payloadIdentifier, String action, boolean localHistory, long eventClock) {
		NotificationManager manager = ApplicationLoader.applicationContext.getSystemService(NotificationManager.class);
		manager.createNotificationChannel(new NotificationChannel("tract", "Tract", NotificationManager.IMPORTANCE_DEFAULT));
		manager.notify(payloadIdentifier, 0, new Notification.Builder(ApplicationLoader.applicationContext, "tract").setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentText(action).setWhen(eventClock).setShowWhen(true).setSilent(localHistory).build());
	}
}
