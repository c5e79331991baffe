/* Stand-in for Google Play services location, which no registry serves here as a jar: it hands on the last location that Android's LocationManager holds, then the fixes its enabled providers deliver until the client disconnects. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public final Context context;
	/** The LocationManager listeners that the location API registered for this client. */
	public final List<LocationListener> updates = new ArrayList<LocationListener>();
	private final List<ConnectionCallbacks> callbacks;

	private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
		this.context = context;
		this.callbacks = callbacks;
	}

	/** Tells every callback that it is connected. */
	public void connect() {
		// Calls onConnected at once, before connect returns, unlike Play services, which connects
		// asynchronously.
		for (ConnectionCallbacks callback : callbacks) {
			callback.onConnected(null);
		}
	}

	/** The location updates asked for through this client stop. */
	public void disconnect() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (LocationListener update : updates) {
			manager.removeUpdates(update);
		}
		updates.clear();
	}

	public static class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * The API is ignored.
		 */
		public Builder addApi(Api api) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
			callbacks.add(callback);
			return this;
		}

		/**
		 * The listener is never called here, whereas Play services reports failed connections to
		 * it.
		 */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context, callbacks);
		}
	}
}
