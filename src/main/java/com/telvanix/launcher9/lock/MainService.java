package com.telvanix.launcher9.lock;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class MainService extends Service {

	private BroadcastReceiver screenOffReceiver;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Registered in code because ACTION_SCREEN_OFF is not delivered to receivers declared in
		// the manifest. The receiver of a start before goes first, so a screen-off is handled once.
		if (screenOffReceiver != null) {
			unregisterReceiver(screenOffReceiver);
		}
		IntentFilter screenOnFilter = new IntentFilter();
		screenOnFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenOffReceiver = new Broadcast();
        registerReceiver(screenOffReceiver, screenOnFilter);
		// START_STICKY asks the system to recreate the service after it is killed, keeping the
		// screen-off receiver registered.
		return START_STICKY;
	}

	@Override
	public void onDestroy()  {
		unregisterReceiver(screenOffReceiver);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

}
