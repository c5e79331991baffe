/*
 * Brings up the Home activity each time the service is started, then stops itself.
 */
package com.telvanix.launcher9.common;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.telvanix.launcher9.launcher.Home;

public class RestartService extends Service {

	@Override
	public void onStart(Intent intent, int startId) {
		Log.d("service", "here");

		Intent homeIntent = new Intent(this, Home.class);
		// A service has no activity task of its own, so the new-task flag is required here.
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(homeIntent);
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
}
