/*
 * Supplies Firebase push tokens and incoming push payloads to PushListenerController as push type
 * 2. A token request runs only when Google Play services report success, initializes Firebase once
 * on the global queue, and passes a non-empty token to the stage queue, where the application is
 * initialized, a ready status is recorded and the token is sent for registration. The requesting
 * flag, guarded by the class lock, allows one token request at a time and is cleared on each
 * completion or failure path.
 */
package org.telegram.messenger;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

public final class TractPushProvider implements PushListenerController.IPushListenerServiceProvider {
	public static final TractPushProvider INSTANCE = new TractPushProvider();
	private static boolean requesting;
	private static boolean initialized;

	private TractPushProvider() { }

	/**
	 * A null from initializeApp is logged as a rejected config and leaves initialized false, so
	 * the next call tries again.
	 */
	static synchronized boolean initialize(Context context) {
		if (initialized) return true;
		if (FirebaseApp.initializeApp(context) == null) { event(Event.CONFIG_REJECTED); return false; }
		event(Event.INITIALIZED);
		return initialized = true;
	}

	@Override
	public boolean hasServices() {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ApplicationLoader.applicationContext) == ConnectionResult.SUCCESS;
	}

	@Override
	public String getLogTitle() {
		return "Tract Firebase";
	}

	@Override
	public int getPushType() {
		// Must match the type 2 passed to processRemoteMessage and sendRegistrationToServer below.
		return 2;
	}

	@Override
	public void onRequestPushToken() {
		if (!hasServices()) {
			return;
		}
		// The check and set happen under one lock, so a concurrent second request returns without
		// starting another.
		synchronized (TractPushProvider.class) {
			if (requesting) {
				return;
			}
			requesting = true;
		}
		Utilities.globalQueue.postRunnable(() -> {
			if (!initialize(ApplicationLoader.applicationContext)) { failed(); return; }
			event(Event.TOKEN_REQUEST);
			try { FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
				// Cleared before the result is checked, so a failed or empty token still allows a
				// later retry.
				synchronized (TractPushProvider.class) { requesting = false; }
				if (!task.isSuccessful() || TextUtils.isEmpty(task.getResult())) { failed(); return; }
				registerToken(task.getResult());
			}); } catch (Exception e) { failed(); }
		});
	}

	static void registerToken(String token) {
		Utilities.stageQueue.postRunnable(() -> onTokenRegistered(token));
	}

	static void receive(String payloadIdentifier, String action, boolean localHistory, long eventClock) {
		// An uninitialized Firebase, or an empty identifier or action, drops the payload.
		if (!initialize(ApplicationLoader.applicationContext) || TextUtils.isEmpty(payloadIdentifier) || TextUtils.isEmpty(action)) { event(Event.PAYLOAD_REJECTED); return; }
		event(Event.PAYLOAD_RECEIVED);
		Utilities.stageQueue.postRunnable(() -> PushListenerController.processRemoteMessage(2, payloadIdentifier, action, localHistory, eventClock));
	}

	private static void onTokenRegistered(String token) {
		ApplicationLoader.postInitApplication();
		SharedConfig.pushStringStatus = "__TRACT_FCM_TOKEN_READY__";
		event(Event.TOKEN_READY);
		PushListenerController.sendRegistrationToServer(2, token);
	}

	private static void failed() {
		synchronized (TractPushProvider.class) { requesting = false; }
		SharedConfig.pushStringStatus = "__TRACT_FCM_TOKEN_FAILED__";
		event(Event.TOKEN_FAILED);
	}

	private static void event(Event event) { Log.i("TractPush", event.name()); }
	private enum Event { INITIALIZED, CONFIG_REJECTED, TOKEN_REQUEST, TOKEN_READY, TOKEN_FAILED, PAYLOAD_RECEIVED, PAYLOAD_REJECTED }
}
