/*
 * Sends two pushes and a new token through the messaging service. It checks that only the complete
 * first push becomes a notification, carrying its text and time, and that the new token reaches
 * SharedConfig.
 */
package org.telegram.messenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TractMessagingServiceTest {
	@Test
	public void pushNotifiesAndNewTokenRegisters() throws Exception {
		ApplicationLoaderTest.drainQueues();
		TractMessagingService service = Robolectric.setupService(TractMessagingService.class);
		service.onMessageReceived(new RemoteMessage(Map.of("payload_id", "p1", "action", "New message", "local_history", "false", "event_clock", "1700000000000")));
		// Lacks local_history and event_clock, so it arrives with the flag false and clock 0. The
		// count of one below requires that it produce no notification.
		service.onMessageReceived(new RemoteMessage(Map.of("payload_id", "p2", "action", "")));
		service.onNewToken("token-2");
		// Drained again so any work the provider posted to the queues finishes before the checks.
		ApplicationLoaderTest.drainQueues();
		List<Notification> shown = shadowOf(ApplicationLoader.applicationContext.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("New message", String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertEquals(1700000000000L, shown.get(0).when);
		assertEquals("token-2", SharedConfig.pushString);
	}
}
