/* Stand-in for the StartApp ad SDK, which no registry serves here: it serves no ad. */
package com.startapp.android.publish;

public interface AdEventListener {
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad);
}
