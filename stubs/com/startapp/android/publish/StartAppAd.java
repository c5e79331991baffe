/* Stand-in for the StartApp ad SDK, which no registry serves here: it serves no ad. */
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd extends Ad {
	public StartAppAd(Context context) {
	}

	/**
	 * Fails at once, before returning, unlike StartApp, which loads asynchronously.
	 */
	public void loadAd(AdEventListener listener) {
		listener.onFailedToReceiveAd(this);
	}

	public boolean isReady() {
		return false;
	}

	public void showAd() {
	}
}
