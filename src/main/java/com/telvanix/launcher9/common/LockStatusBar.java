/*
 * Keeps the lock-screen overlay's status row current: the operator name and five signal bars, a
 * wifi icon, the battery text and fill bar, and an optional clock. Updates come through three
 * channels: battery and network broadcasts that registerReceivers hooks up, a PhoneStateListener
 * that initialize starts, and a background thread that redraws the clock each minute. Every view
 * is looked up in the static overlayView of IphoneLockscreenActivity, so that view must exist
 * before construction. Call the constructor, then initialize, then registerReceivers;
 * unregisterReceivers detaches the receivers and the signal listener, and the clock thread ends on
 * its own once the activity is finishing or destroyed.
 */
package com.telvanix.launcher9.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvanix.launcher9.R;
import com.telvanix.launcher9.lock.IphoneLockscreenActivity;

import java.util.Calendar;
import java.util.Date;

public class LockStatusBar {
    
    /**
     * When false, the constructor hides the clock view and initialize starts no clock thread.
     */
    private boolean showClock;
	/**
	 * Set by the first initialize call; later calls then skip listener and thread setup, so
	 * neither is duplicated.
	 */
	private boolean started = false;
	private Activity activity;
	private boolean wifiConnected;
	/**
	 * batteryWidth is the fill width in pixels at full charge, computed in initialize; until then
	 * it is 0, and any battery update draws an empty bar.
	 */
	private int batteryWidth, batteryLevel;
	private boolean use24HourFormat;
	private View batteryIcon;
	private TextView batteryLevelText;
	private TextView clockText;
	private ImageView wifiIcon;
	private TextView operatorName;
	private SignalListener signalListener;
	    
    public LockStatusBar(Activity activity, boolean showClock) {
        this.activity = activity;
        this.showClock = showClock;

        Typeface tf = Typeface.createFromAsset(this.activity.getAssets(), "fonts/Helvetica LT 55 Roman.ttf");

        // Each findViewById result is used directly, so the overlay must already be inflated and
        // must contain every one of these ids.
        operatorName = (TextView) IphoneLockscreenActivity.overlayView.findViewById(R.id.operator_name);
        operatorName.setTypeface(tf);
        wifiIcon = (ImageView) IphoneLockscreenActivity.overlayView.findViewById(R.id.wifi_icon);
        batteryLevelText = (TextView) IphoneLockscreenActivity.overlayView.findViewById(R.id.battery_level);
        batteryLevelText.setTypeface(tf);
        batteryIcon = (View)IphoneLockscreenActivity.overlayView.findViewById(R.id.battery_icon);
        clockText = (TextView)IphoneLockscreenActivity.overlayView.findViewById(R.id.clock);
        if (this.showClock)
            clockText.setTypeface(tf);
        else
            clockText.setVisibility(View.GONE);
        
        Log.d("status","constructor");
        
    }
    
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so this runs as soon as the receiver
            // is registered and again on each change; the level extra is shown as the percentage,
            // with 0 when it is absent.
            batteryLevel = intent.getIntExtra("level", 0);
            
            int batteryStatus = intent.getIntExtra("status", 0);
            
            boolean isPlugged = false;
            
            // Charging and full both count as plugged; every other status shows the plain charge
            // icon.
            if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
            		batteryStatus == BatteryManager.BATTERY_STATUS_FULL)
            	isPlugged = true;
            
            updateBattery(batteryLevel, isPlugged);
        }
    };
    
    public final class SignalListener extends PhoneStateListener {
		public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			
			String operator = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
			if (operator == null || operator.length() == 0)
				operator = "No Network";
			
			operatorName.setText(operator);
			
			int signalStrengthValue = signalStrength.getGsmSignalStrength();
			// Maps the GSM strength (0 to 31, or 99 when unknown) to a bar count: 99 or up to 2
			// gives none, 3 to 5 gives two, 6 to 7 three, 8 to 11 four, and 12 and up five. For
			// example, 7 passes the >= 6 test and lights three bars.
			if (signalStrengthValue <= 2 || signalStrengthValue == 99)
				updateSignal(0);
			else if (signalStrengthValue >= 12)
				updateSignal(5);
			else if (signalStrengthValue >= 8)
				updateSignal(4);
			else if (signalStrengthValue >= 6)
				updateSignal(3);
			else if (signalStrengthValue >= 3)
				updateSignal(2);
			else
				updateSignal(1);
		}
	}
    
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent)
		{
			ConnectivityManager connectivityManager = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
				
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			
			// Only an active network of wifi type shows the icon; no active network, mobile data
			// or any other type hides it.
			if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI)
				updateWifi(true);
			else
				updateWifi(false);
		}
	};
	
	public void registerReceivers() {
		activity.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		activity.registerReceiver(networkReceiver, new IntentFilter("android.net.wifi.STATE_CHANGE"));
	}
	
	public void unregisterReceivers() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered;
		// catching it lets this method run before registerReceivers, or twice.
		try {
			activity.unregisterReceiver(batteryReceiver);
		} catch (IllegalArgumentException e) {}
		
		try {
			activity.unregisterReceiver(networkReceiver);
		} catch (IllegalArgumentException e) {}
		
		// signalListener exists only after initialize; LISTEN_NONE stops its callbacks.
		if (signalListener != null) {
			((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).listen(
				signalListener, PhoneStateListener.LISTEN_NONE);
		}
	}
	
	public void initialize() {
		SharedPreferences settings = 
			activity.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE);
		
		Log.d("status","init");
		
		if (! started) {
			TelephonyManager telephonyManager =
				(TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			signalListener = new SignalListener();
			telephonyManager.listen(
				signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			
			// Converts 27 dp to pixels with densityDpi / 160 and truncates the result; at 240 dpi
			// that is 27 × 1.5 = 40.5, stored as 40.
			batteryWidth = (int) ((24f + 3f) * (activity.getResources().getDisplayMetrics().densityDpi / 160f));
			
			if (showClock) {
        		// The time format defaults to "24"; any other stored value selects the 12-hour
        		// form.
        		String timeFormat = settings.getString(activity.getString(R.string.preferences_time_format_key), "24");
        		use24HourFormat = timeFormat.equals("24");
        		updateClock();
        		ClockThread clock = new ClockThread();
        		clock.start();
        	}
			
			started = true;
		}
	}
	    
	/**
	 * The text shows the batteryLevel field, which the receiver sets just before this call. The
	 * fill width scales batteryWidth by percentage with integer division, e.g. 40 × 55 / 100 = 22
	 * px.
	 */
	private void updateBattery(int percentage, boolean isPlugged) {
		batteryLevelText.setText(Integer.toString(batteryLevel) + "%");
		View view = IphoneLockscreenActivity.overlayView.findViewById(R.id.battery_icon_bg);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)view.getLayoutParams();
		layoutParams.width = (batteryWidth * percentage / 100);
		view.setLayoutParams(layoutParams);
		
		if (isPlugged)
			((ImageView)IphoneLockscreenActivity.overlayView.findViewById(R.id.battery_charge)).setImageResource(R.drawable.battery_charge_on);
		else
			((ImageView)IphoneLockscreenActivity.overlayView.findViewById(R.id.battery_charge)).setImageResource(R.drawable.battery_charge);
	}
	
	/**
	 * Each bar is on when level is at least its position, so level 3 lights bars 1 to 3 and level
	 * 0 turns all five off.
	 */
	private void updateSignal(int level) {
		((ImageView)IphoneLockscreenActivity.overlayView.findViewById(R.id.signal_level_1)).setImageResource(
			level >= 1 ? R.drawable.signal_on : R.drawable.signal_off);
		((ImageView)IphoneLockscreenActivity.overlayView.findViewById(R.id.signal_level_2)).setImageResource(
			level >= 2 ? R.drawable.signal_on : R.drawable.signal_off);
		((ImageView)IphoneLockscreenActivity.overlayView.findViewById(R.id.signal_level_3)).setImageResource(
			level >= 3 ? R.drawable.signal_on : R.drawable.signal_off);
		((ImageView)IphoneLockscreenActivity.overlayView.findViewById(R.id.signal_level_4)).setImageResource(
			level >= 4 ? R.drawable.signal_on : R.drawable.signal_off);
		((ImageView)IphoneLockscreenActivity.overlayView.findViewById(R.id.signal_level_5)).setImageResource(
			level >= 5 ? R.drawable.signal_on : R.drawable.signal_off);
	}
	
	private void updateWifi(boolean connected) {
		wifiConnected = connected;
		wifiIcon.setVisibility(connected ? View.VISIBLE : View.GONE);
	}
	
	public void updateClock() {
		// Example for 12-hour mode: HOUR 9 gives (9 + 11) % 12 + 1 = 9.
		final int hours = use24HourFormat ? Calendar.getInstance().get(Calendar.HOUR_OF_DAY) : (Calendar.getInstance().get(Calendar.HOUR) + 11) % 12 + 1;
		final int minutes =  Calendar.getInstance().get(Calendar.MINUTE);
		final int amPm =  Calendar.getInstance().get(Calendar.AM_PM);
		
		// The values are read on the calling thread, which is the background ClockThread when it
		// calls this. Only the view update is posted to the UI thread, because views must be
		// changed there.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				String minutesString = String.format("%02d", minutes);
				
        		if (use24HourFormat) {
        			// In 24-hour mode the hours are zero-padded, e.g. "07:05".
        			String hoursString = String.format("%02d", hours);
        			clockText.setText(hoursString + ":" + minutesString);
        		} else {
        			// Calendar.AM is 0. In 12-hour mode the hour runs 1–12 (HOUR's 0 reads 12) and
        			// is printed without padding, e.g. "9:05 PM", "12:05 PM".
        			String amPmString = amPm == 0 ? "AM" : "PM";
        			String hoursString = String.format("%d", hours);
        			clockText.setText(hoursString + ":" + minutesString + " " + amPmString);
        		}
			}
		});	
	}
    
	/**
	 * Started by initialize only when the clock is shown. No field keeps a reference to it, and it
	 * runs until its loop check fails.
	 */
	public class ClockThread extends Thread {
	    public void run() {
	    	try {
	    		// The finishing and destroyed checks run once per loop, so the thread can outlive
	    		// the activity by about a minute. An interrupt ends it at once.
	    		while (!activity.isFinishing() && !activity.isDestroyed()) {
	    			updateClock();
	    			// Wake up just after the next full minute
	    			Thread.sleep(60000 - ((new Date()).getTime() % 60000) + 1000);
	    		}
	    	} catch (InterruptedException e) {}
	    }
	}

}
