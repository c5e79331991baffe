/*
 * On every broadcast it receives, disables the system keyguard through a KeyguardLock. When the
 * action is screen-off, it also starts the lockscreen activity.
 */
package com.telvanix.launcher9.lock;

import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Broadcast extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {		
		context.getSharedPreferences("gogonea", Context.MODE_PRIVATE);
		KeyguardManager mKeyGuardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		KeyguardLock mLock = mKeyGuardManager.newKeyguardLock("keyguard");
		mLock.disableKeyguard();
		 if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			 Intent showIntent;
			showIntent = new Intent(context, IphoneLockscreenActivity.class);
		    // CLEAR_TOP with SINGLE_TOP reuses an instance already at the top instead of stacking
		    // another.
		    showIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    showIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    // NEW_TASK is required because a receiver's context is not an activity.
		    showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    context.startActivity(showIntent);
		}
	}
}
