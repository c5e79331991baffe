/*
 * Runs a one-shot memory boost. onCreate calls boostMemory, which checks the time since the last
 * boost against a stored delay; if that delay has passed, it records available memory and kills
 * background processes. BoostTask then waits off the main thread when launched from the widget,
 * and reports the change in available memory in a toast before finishing. Launches that come
 * before the delay ends show a toast and finish at once. The last boost time and the next delay
 * live in the private "CACHE" preferences.
 */
package com.galvolin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.telvanix.launcher9.launcher.Home;

import java.util.List;
import java.util.Random;

public class BoostActivity extends Activity {

	/**
	 * Set in boostMemory and read in onPostExecute; the task only starts when boostMemory returned
	 * true, so this is always filled before the subtraction.
	 */
	private long memAvailBefore;
	private long memAvailAfter;
	private ProgressDialog progressDialog;
	Context context;
	private boolean fromWidget;
	SharedPreferences prefs;
	Random random;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		// Defaults to true, so a launch without the extra behaves like a widget launch: it shows
		// the wait toast and gets the 1.5 s pause.
		fromWidget = getIntent().getBooleanExtra("fromwidget", true);
		random = new Random();
		prefs = context.getSharedPreferences("CACHE", Context.MODE_PRIVATE);
		if(fromWidget){
			Toast.makeText(getApplicationContext(), "Please wait...", Toast.LENGTH_LONG).show();
		}
		
		boolean boosted =boostMemory();
		if(boosted){
			new BoostTask().execute();
		}else{
			Toast.makeText(this.getBaseContext(), "Your phone is the fastest! Please try later", Toast.LENGTH_LONG).show();
			this.finish();
		}
	}
	
	// Kills background processes unless the randomized delay since the last boost has not yet passed
	private boolean boostMemory(){
		boolean boosted = false;
		// With no stored time, lastBoost is 0 and elapsed is the whole epoch time, so a first
		// boost always passes the default 90000 ms delay.
		long lastBoost = prefs.getLong("date_last", 0);
		long now = System.currentTimeMillis();
		long elapsed = now-lastBoost;
		
		if(elapsed > prefs.getLong("delay", 90000)){
			// Caps elapsed at one day (86400000 ms).
			elapsed = elapsed>86400000?86400000:elapsed;
			// nextInt(200000) yields 0..199999, so the next required gap is 90 s to just under 290
			// s.
			long delay = 90000 + random.nextInt(200000);
			long date = System.currentTimeMillis();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("date_last", date);
			editor.putLong("delay", delay);
			// commit writes synchronously, so the new time and delay are stored before any process
			// is killed.
			editor.commit();
			Home.scheduleBoosterIcon();

				final int secondsConst = 360;
				int seconds = (int) (elapsed/1000);
				int w = seconds/secondsConst ;
				Random generator = new Random(); 
				if(w>0){	
					seconds = seconds*w;
				}
				// Example: elapsed 720000 ms gives seconds 720 and w 2, so seconds becomes 1440;
				// then 0..20160 is added, since the bound is 14*1440+1. Elapsed exceeds at least
				// 90000 ms here, so seconds is at least 90 and the bound stays positive.
				seconds = seconds + generator.nextInt(seconds * 15 - seconds + 1);

				ActivityManager act = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
				act.getMemoryInfo(mi);
				memAvailBefore = mi.availMem;
				
				List<ActivityManager.RunningAppProcessInfo> procs = act.getRunningAppProcesses();
				for (int i = 0; i < procs.size(); i++) {	
					String name = procs.get(i).processName;
					
					// Its own package and these core system processes are skipped; every other
					// listed process is passed to killBackgroundProcesses three times.
					if(name.equals(getPackageName()) ||
							name.equals("android") ||
							name.equals("com.android.bluetooth") ||
							name.equals("android.process.acore")||
							name.equals("system") ||
							name.equals("com.android.phone") ||
							name.equals("com.android.systemui") ||
							name.equals("com.android.launcher")
							){}else{
								for (int attempt = 0; attempt < 3; attempt++) {					
									act.killBackgroundProcesses(procs.get(i).processName);
								}
					} 
				}
				act.getRunningAppProcesses();
				boosted =true;
		}
		
		return boosted;
	}
	
	private class BoostTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			if(fromWidget){
				try {
					// Widget launches take the after-reading 1.5 s after the kills.
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog!=null) {
				progressDialog.dismiss();
			}
			
			ActivityManager act = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			act.getMemoryInfo(mi);
			memAvailAfter = mi.availMem;
			
			String msg = 
				String.format("%s %s %s", 
					"Amazing optimization: ", 
					formatSize(memAvailAfter - memAvailBefore, 0),
					"RAM freed");
			// When available memory did not grow, a fixed zero message is shown instead of the
			// formatted difference.
			if(memAvailAfter - memAvailBefore > 0){
				
				Toast tt =Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
				tt.show();
			}else{
				
				Toast tt =Toast.makeText(getApplicationContext(), "Cleaned memory: 0", Toast.LENGTH_LONG);
				tt.show();
			}
			finish();
		}

	}

	/**
	 * Picks the unit by powers of 1024; for example, 3500000 with toFixed 0 gives 3500000/1048576
	 * ≈ 3.34, shown as "3 MB". GB always uses two decimals and ignores toFixed, and anything below
	 * 1024, negatives included, is returned as the raw number plus " B".
	 */
	public static String formatSize(long size, int toFixed) {
		String suffix = null;
		if (1024 > size) {
			suffix = " B";
		} else if (1024 * 1024 > size) {
			suffix = " KB";
			return String.valueOf(String.format("%."+toFixed+"f", size/1024f)) + suffix;
		} else if (1024 * 1024 * 1024 > size) {
			suffix = " MB";
			return String.valueOf(String.format("%."+toFixed+"f", size/(1024f*1024f))) + suffix;
		} else {
			suffix = " GB";
			return String.valueOf(String.format("%.2f", size/(1024f*1024f*1024f))) + suffix;
		}
		return String.valueOf(size) + suffix;
	}

}
