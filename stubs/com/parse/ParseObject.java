/* Stand-in for the Parse SDK, the ads backend, which no registry serves here: queries find nothing. */
package com.parse;

public class ParseObject {
	public boolean hasSameId(ParseObject other) {
		return this == other;
	}

	public Object get(String key) {
		return null;
	}

	public String getString(String key) {
		return null;
	}

	public void fetchInBackground() {
	}

	/**
	 * Calls back at once and pins nothing, unlike Parse.
	 */
	public void pinInBackground(SaveCallback callback) {
		callback.done(null);
	}

	public void unpin() throws ParseException {
	}
}
