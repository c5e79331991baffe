/* Stand-in for the Parse SDK, the ads backend, which no registry serves here: queries find nothing. */
package com.parse;

import java.util.List;

public interface FindCallback<T extends ParseObject> {
	void done(List<T> objects, ParseException e);
}
