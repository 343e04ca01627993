// Stand-in for Play services' GoogleApiAvailability: a device that has them.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
	public static GoogleApiAvailability getInstance() { return new GoogleApiAvailability(); }

	/**
	 * Always SUCCESS; Play services really checks the device.
	 */
	public int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }
}
