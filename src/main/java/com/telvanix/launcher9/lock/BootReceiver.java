/*
 * On each broadcast received, starts MainService only if the lock-enabled flag in the private
 * preferences is true. The flag defaults to false when unset.
 */
package com.telvanix.launcher9.lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.telvanix.launcher9.R;

public class BootReceiver extends BroadcastReceiver {
	/**
	 * Read again on every receive.
	 */
	private SharedPreferences prefs;
	@Override
	public void onReceive(Context context, Intent intent) {
		prefs = context.getSharedPreferences("gogonea", Context.MODE_PRIVATE);		
		if(prefs.getBoolean(context.getString(R.string.preferences_lock_enabled_key), false)) {
		Intent pushIntent = new Intent(context, MainService.class);
        context.startService(pushIntent);
		}
	}

}
