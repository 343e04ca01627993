// Stand-in for Firebase Messaging: one random token per install.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
	private static String token;

	public static FirebaseMessaging getInstance() {
		FirebaseApp.getInstance();
		return new FirebaseMessaging();
	}

	public Task<String> getToken() {
		// A random in-memory UUID, not a token issued by FCM.
		synchronized (FirebaseMessaging.class) { if (token == null) token = UUID.randomUUID().toString(); return new Task<>(token); }
	}
}
