/* Stand-in for the Parse SDK, the ads backend, which no registry serves here: queries find nothing. */
package com.parse;

import java.util.ArrayList;

public class ParseQuery<T extends ParseObject> {
	public static <T extends ParseObject> ParseQuery<T> getQuery(String className) {
		return new ParseQuery<T>();
	}

	public ParseQuery<T> whereContains(String key, String substring) {
		return this;
	}

	public ParseQuery<T> fromLocalDatastore() {
		return this;
	}

	/**
	 * Calls back at once with an empty list, unlike Parse, which queries in the background.
	 */
	public void findInBackground(FindCallback<T> callback) {
		callback.done(new ArrayList<T>(), null);
	}
}
