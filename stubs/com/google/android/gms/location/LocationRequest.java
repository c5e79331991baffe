/* Stand-in for Google Play services location, which no registry serves here as a jar: it hands on the last location that Android's LocationManager holds, then the fixes its enabled providers deliver until the client disconnects. */
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	private int priority;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	/**
	 * Kept but never read here, unlike Play services.
	 */
	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}
}
