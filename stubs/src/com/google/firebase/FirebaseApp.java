// Stand-in for Firebase's FirebaseApp: set up from the app's google_app_id string.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
	private static FirebaseApp instance;

	public static synchronized FirebaseApp initializeApp(Context context) {
		int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
		// Unlike Firebase, the instance keeps no options read from resources.
		if (instance == null && id != 0 && !context.getString(id).isEmpty()) instance = new FirebaseApp();
		return instance;
	}

	public static synchronized FirebaseApp getInstance() {
		if (instance == null) throw new IllegalStateException("FirebaseApp is not initialized");
		return instance;
	}
}
