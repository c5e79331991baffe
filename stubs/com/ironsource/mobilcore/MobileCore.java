/* Stand-in for the MobileCore ad SDK, which no registry serves here: no interstitial is ever ready. */
package com.ironsource.mobilcore;

import android.app.Activity;

public class MobileCore {
	public static boolean isInterstitialReady() {
		return false;
	}

	public static void showInterstitial(Activity activity, Object callback) {
	}
}
