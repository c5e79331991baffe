/* Stand-in for the Parse SDK, the ads backend, which no registry serves here: queries find nothing. */
package com.parse;

public class ParseFile {
	/**
	 * Always throws here; Parse returns the file's bytes.
	 */
	public byte[] getData() throws ParseException {
		throw new ParseException("no file data in this stand-in");
	}
}
