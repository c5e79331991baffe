/* Stand-in for Google Play services location, which no registry serves here as a jar: it hands on the last location that Android's LocationManager holds, then the fixes its enabled providers deliver until the client disconnects. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
	public static final Api API = new Api();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static class FusedLocationProviderApi {
		/**
		 * Hands the listener the newest last known location of any provider, if there is one, then
		 * each fix that an enabled provider delivers until the client disconnects.
		 */
		public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
			// The request is ignored: every enabled provider is asked for every fix, with no
			// minimum time or distance, whereas the fused provider honours the request's priority.
			LocationManager manager = (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
			android.location.LocationListener update = new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(location);
				}
			};
			client.updates.add(update);
			Location newest = null;
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
				manager.requestLocationUpdates(provider, 0, 0, update, Looper.getMainLooper());
			}
			if (newest != null) {
				listener.onLocationChanged(newest);
			}
		}
	}
}
