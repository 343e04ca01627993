/*
 * Receives Firebase pushes and new tokens and passes both to TractPushProvider, after unpacking a
 * push's data keys.
 */
package org.telegram.messenger;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class TractMessagingService extends FirebaseMessagingService {
	@Override
	public void onMessageReceived(RemoteMessage message) {
		Map<String, String> data = message.getData(); String clock = data.get("event_clock");
		// A missing event_clock becomes 0, and a non-numeric one throws NumberFormatException;
		// local_history is true only for the exact string "true".
		TractPushProvider.receive(data.get("payload_id"), data.get("action"), "true".equals(data.get("local_history")), clock == null ? 0 : Long.parseLong(clock));
	}

	@Override
	public void onNewToken(String token) { TractPushProvider.registerToken(token); }
}
