/* Stand-in for Google Play services location, which no registry serves here as a jar: it hands on the last location that Android's LocationManager holds, then the fixes its enabled providers deliver until the client disconnects. */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
