/* Stand-in for the Parse SDK, the ads backend, which no registry serves here: queries find nothing. */
package com.parse;

import android.content.Context;

public class Parse {
	public static void initialize(Context context, String applicationId, String clientKey) {
	}
}
