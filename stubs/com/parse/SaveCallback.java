/* Stand-in for the Parse SDK, the ads backend, which no registry serves here: queries find nothing. */
package com.parse;

public interface SaveCallback {
	void done(ParseException e);
}
