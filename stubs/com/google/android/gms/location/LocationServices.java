/* Stand-in for Google Play services location, which no registry serves here as a jar: it hands on the last location that Android's LocationManager holds. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
	public static final Api API = new Api();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static class FusedLocationProviderApi {
		/** Hands the listener the newest last known location of any provider, if there is one. */
		public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
			LocationManager manager = (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
			Location newest = null;
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			}
			if (newest != null) {
				listener.onLocationChanged(newest);
			}
		}
	}
}
