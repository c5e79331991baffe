/* Stand-in for the Parse SDK, the ads backend, which no registry serves here: queries find nothing. */
package com.parse;

public class ParseException extends Exception {
	public ParseException(String message) {
		super(message);
	}
}
