/* Stand-in for AdColony's ad object under the short name the code calls, which no registry serves here: it has no ad. */
package com.jirbo.adcolony;

public class s {
	/** Whether an ad is ready to show. */
	public boolean b() {
		return false;
	}

	/** Shows the ad. */
	public void f() {
	}
}
