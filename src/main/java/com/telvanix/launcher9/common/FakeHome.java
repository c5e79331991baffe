/*
 * Declares an activity that adds nothing to the base Activity class.
 */
package com.telvanix.launcher9.common;

import android.app.Activity;

public class FakeHome extends Activity{
}
