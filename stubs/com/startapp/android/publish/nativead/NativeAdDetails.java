/* Stand-in for the StartApp ad SDK, which no registry serves here: it serves no ad. */
package com.startapp.android.publish.nativead;

import android.content.Context;
import android.graphics.Bitmap;

public interface NativeAdDetails {
	String getTitle();

	Bitmap getImageBitmap();

	void sendImpression(Context context);

	void sendClick(Context context);
}
