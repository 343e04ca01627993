/*
 * Starts the app once per process: onCreate keeps the application context, then
 * postInitApplication builds the enrollment, queues its first ensure on the global background
 * queue (logging the credential's expiry or the failure), and asks the push provider for a token.
 */
package org.telegram.messenger;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class ApplicationLoader extends Application {
	static Context applicationContext;
	static TractPublicEnrollment enrollment;
	private static boolean initialized;

	@Override
	public void onCreate() {
		super.onCreate();
		applicationContext = this;
		postInitApplication();
	}

	/**
	 * Synchronized with the flag so a second call does nothing and only one enrollment object is
	 * ever built.
	 */
	static synchronized void postInitApplication() {
		if (initialized) return;
		initialized = true;
		enrollment = new TractPublicEnrollment(applicationContext);
		Utilities.globalQueue.postRunnable(() -> {
			try { Log.i("Tract", "enrolled until " + enrollment.ensure().expiresAt); }
			catch (Exception e) { Log.e("Tract", "enrollment failed: " + e.getMessage()); }
		});
		TractPushProvider.INSTANCE.onRequestPushToken();
	}
}
