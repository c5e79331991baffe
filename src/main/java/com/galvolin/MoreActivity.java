/*
 * Shows a panel of quick controls for device settings over a background picture: screen
 * brightness, auto brightness, Wi-Fi, Bluetooth, airplane mode, auto-rotate, ringer mode, torch,
 * location and mobile data. onCreate builds the background, wires one touch listener per control
 * and paints most icons from the current system state. onWindowFocusChanged repaints most icons
 * and the auto-brightness guard each time focus changes, so changes made in the settings screens
 * this panel opens appear on return. Two broadcast receivers and a content observer, registered in
 * onCreate and removed in onDestroy, repaint the Wi-Fi, location and rotation icons when the
 * system changes. The camera field is shared by the torch listener and onDestroy, which releases
 * it if the torch is still held.
 */
package com.galvolin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.telvanix.launcher9.R;
import com.telvanix.launcher9.common.BitmapUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * All UI work happens on the main thread: listeners, receivers registered without a handler, the
 * rotation observer and the delayed data check all run there and call findViewById directly.
 */
public class MoreActivity extends Activity{

	/**
	 * Root layout whose background is the wallpaper drawable chosen in onCreate.
	 */
	FrameLayout container;
	/**
	 * Its progress is treated as a percentage: onProgressChanged divides it by 100, and the stored
	 * 0–255 system brightness is scaled to 0–100 before setProgress.
	 */
	SeekBar brightnessSlider;
	/**
	 * Measured in onCreate before the custom wallpaper is loaded, because loadWallpaper uses these
	 * two fields as its target size.
	 */
	private int screenWidth;
	private int screenHeight;
	private Drawable wallpaper;
	/**
	 * Created in registerRotationObserver and removed in onDestroy; it repaints the rotation icon,
	 * which the rotation listener itself never updates.
	 */
	private ContentObserver rotationObserver; 
	/**
	 * Passed to BitmapUtil.cropCenter on every crop in loadWallpaper, so a single instance serves
	 * all of them.
	 */
	private final Matrix matrix = new Matrix();
	
	/**
	 * Null while the torch is off; holds the opened camera from the tap that turns the torch on
	 * until the tap that turns it off, or until onDestroy releases it.
	 */
	private Camera camera = null;
	
	/**
	 * Decides from the active network rather than from the broadcast's extras, so the Wi-Fi icon
	 * shows on only while Wi-Fi carries the connection.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
			// With no connection the active network is null and the icon goes off; with mobile
			// data active the type is not TYPE_WIFI, so the icon also goes off even if the Wi-Fi
			// radio is on.
			if (activeNetwork != null && activeNetwork.getType()== ConnectivityManager.TYPE_WIFI ){
				updateWifiIcon(true);
			}else{
				updateWifiIcon(false);
			}
		}
	};
	
	/**
	 * Repaints the location icon from isLocationEnabled whenever the set of enabled location
	 * providers changes.
	 */
	private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.matches("android.location.PROVIDERS_CHANGED")){
				if(isLocationEnabled()){
					((ImageView)findViewById(R.id.gps)).setImageResource(R.drawable.more_gps);
				}else{
					((ImageView)findViewById(R.id.gps)).setImageResource(R.drawable.more_gps_2);
				}
			}
		}
	};

	/**
	 * Reports true only when both the GPS and the network provider are on; an exception from
	 * either query leaves that flag false. Example: GPS on and network off gives false, so the
	 * icon shows more_gps_2.
	 */
	public boolean isLocationEnabled() {
		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = false;
		boolean networkEnabled = false;
		try {
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}catch(Exception ex ) {
		}
		try {
			networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}catch(Exception ex ) {
		}
		return (gpsEnabled && networkEnabled);
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_layout);

		// Runs after setContentView because every receiver and the observer call findViewById;
		// firing before the layout is set would find no views.
		registerReceivers();

		// The value "custom" means a file path is stored under the custom-wallpaper key; any other
		// value is taken as a file name under the app's wallpapers asset folder.
		SharedPreferences settings = getSharedPreferences("gogonea", Context.MODE_PRIVATE);
		String wallset = settings.getString(getString(R.string.preferences_lock_wallpaper_key), getString(R.string.preferences_lock_wallpaper_default));
		
		container = ((FrameLayout)findViewById(R.id.morecontainer));
		
		// determine screen size
		Display display = getWindowManager().getDefaultDisplay();
		// Display.getSize exists from API 13 on; older devices fall back to the separate width and
		// height getters.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		} else {
			screenWidth = getWindowManager().getDefaultDisplay().getWidth();
			screenHeight = getWindowManager().getDefaultDisplay().getHeight();          
		}
		
		
		// Any failure while reading the path or decoding the file, including an IOException from
		// loadWallpaper, falls back to the bundled main_bg drawable.
		if ( wallset.equals("custom") ){
			try{
				Bitmap bmp = loadWallpaper(settings.getString(getString(R.string.preferences_lock_wallpaper_custom_key), getString(R.string.preferences_lock_wallpaper_default)));
				wallpaper = new BitmapDrawable(getResources(), bmp);
			}catch(Exception e){
				wallpaper = getResources().getDrawable(R.drawable.main_bg);
			}
		}else{
			try {
				// The bounds passed to the decoder come from the display size, e.g. 720x1280 gives
				// w = 1280 and h = 921600. This branch reads the display again rather than the
				// screenWidth and screenHeight fields.
				int w = Math.max(display.getWidth(), display.getHeight());
				int h = display.getWidth()*display.getHeight();
				Bitmap bmp = BitmapUtil.decodeStreamSampled(
						w, h,
						getAssets().open("wallpapers/"+wallset), null);
				wallpaper = new BitmapDrawable(getResources(), bmp);
			}catch (Exception e) {
				wallpaper = getResources().getDrawable(R.drawable.main_bg);
			}
		}

		container.setBackgroundDrawable(wallpaper);
		
		brightnessSlider = (SeekBar)findViewById(R.id.brightness_slider);
		brightnessSlider.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				// Clamps the brightness fraction to at least 0.01. Example: progress 0 gives 0.01
				// and writes (int)(2.55) = 2; progress 50 gives 0.5 and writes 127.
				float value = Math.max(0.01f, (float) progress / (float) 100);
				try {
					// Brightness is written only in manual mode and for the user's own change; the
					// progress set from the stored value writes nothing back. In automatic mode the
					// slider moves but changes neither the system setting nor the window.
					if (fromUser && android.provider.Settings.System.getInt(getContentResolver(),android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE) == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
						// The system setting uses a 0–255 scale while the window attribute takes a
						// 0–1 fraction, so both are written; the window value changes this screen
						// at once.
						Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS, (int)(value*255.0f));
						android.view.WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
						layoutParams.screenBrightness = value;
	                    getWindow().setAttributes(layoutParams);
					}
				} catch (SettingNotFoundException e) {
					
				}
			}
		});
		
		try {
			// Seeds the slider only in manual mode. Example: stored brightness 128 gives 50.19
			// percent, which is truncated to progress 50. In automatic mode the slider keeps its
			// layout value.
			if (android.provider.Settings.System.getInt(getContentResolver(),android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE) == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
				int p = Settings.System.getInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS);
				float percent = ((float)p/(float)255)*100.0f;
				brightnessSlider.setProgress((int)percent);
			}
		} catch (SettingNotFoundException e) {
		}
		
		
		
		// Dims the inner settings image while pressed, then on release restores it, plays the
		// click through performClick and opens the system settings screen.
		findViewById(R.id.more_settings_btn).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getActionMasked()){
				case MotionEvent.ACTION_DOWN:{
					v.findViewById(R.id.settings_btn).setAlpha(0.5f);
					break;
				}
				case MotionEvent.ACTION_UP:{
					v.setSoundEffectsEnabled(true);
					v.performClick();
					v.findViewById(R.id.settings_btn).setAlpha(1f);
					Intent intent = new Intent(Settings.ACTION_SETTINGS);
					startActivity(intent);
					break;
				}
				}
				// Returning true claims the whole gesture; if ACTION_DOWN were not consumed, the
				// later ACTION_UP would not reach this listener.
				return true;
			}
		});
		
		((ImageView)findViewById(R.id.torch)).setImageResource(R.drawable.more_torch_2);
		
		// On release, opens the camera if none is held, then asks isTorchOn, which reads the flash
		// mode of the held camera. Turning on sets torch mode and starts the preview. Turning off
		// clears the flash, stops the preview, and in the finally block always releases the camera
		// and sets it to null, so the next tap opens it again.
		findViewById(R.id.torchWrapper).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getActionMasked()){
				case MotionEvent.ACTION_UP:{
					v.performClick();
					if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
						// If opening fails, camera stays null and a toast is shown; the next tap
						// tries to open it again.
						if ( camera == null ) camera = openCamera();
						if (!isTorchOn(v.getContext())) {
							if ( camera == null  )
								Toast.makeText(getApplicationContext(), "Cannot open torch!", Toast.LENGTH_SHORT).show();
							else {
								((ImageView)findViewById(R.id.torch)).setImageResource(R.drawable.more_torch);
								Camera.Parameters parameters = camera.getParameters();
								parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
								camera.setParameters(parameters);
								camera.startPreview();
							}
						} else {
							((ImageView)findViewById(R.id.torch)).setImageResource(R.drawable.more_torch_2);
							try {
								Camera.Parameters parameters = camera.getParameters();
								parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
								camera.setParameters(parameters);
								camera.stopPreview();
							} finally {
								camera.release();
								camera = null;
							}
						}
					} else Toast.makeText(getApplicationContext(), "Flash not available", Toast.LENGTH_SHORT).show();
					break;
				}
				}
				return true;
			}
			
			// Exceptions are swallowed and null is returned. If setDisplayOrientation throws after
			// Camera.open succeeded, the opened camera is still returned, because mCam was already
			// assigned.
			public Camera openCamera() {
				Camera mCam = null;
				
				try {
					mCam = Camera.open();
					mCam.setDisplayOrientation(90);		/*	Rotates the preview by 90 degrees	*/
				} catch (Exception e) {
					
				}
				return mCam;
			}
			
			// With no camera held this returns false, which sends the listener to the turn-on
			// branch.
			public boolean isTorchOn(Context context) {
				if (camera != null) {
					return (Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode()));
				}
				return false;
			}
		});
		
		// getDefaultAdapter returns null on devices without Bluetooth; isEnabled then throws, the
		// catch dims the control to 0.2 alpha, and no listener is attached.
		try{
			final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if(bluetoothAdapter.isEnabled()){
				((ImageView)findViewById(R.id.bluetooth)).setImageResource(R.drawable.more_bluetooth);
			}else{
				((ImageView)findViewById(R.id.bluetooth)).setImageResource(R.drawable.more_bluetooth_2);
			}
			findViewById(R.id.blueWrapper).setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getActionMasked()){
					case MotionEvent.ACTION_UP:{
						v.performClick();
						// enable and disable only start the change, so the icon is set from the
						// requested state, not from a confirmed one.
						if(bluetoothAdapter.isEnabled()) {
							bluetoothAdapter.disable();
							((ImageView)v.findViewById(R.id.bluetooth)).setImageResource(R.drawable.more_bluetooth_2);
						}else {
							bluetoothAdapter.enable();
							((ImageView)v.findViewById(R.id.bluetooth)).setImageResource(R.drawable.more_bluetooth);
						}
						break;
					}
					}
					return true;
				}
			});
		}
		catch(Exception e){
			findViewById(R.id.blueWrapper).setAlpha(0.2f);
		}
		
		// Shared by the Wi-Fi listener and the initial Wi-Fi icon check below.
		final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		
		findViewById(R.id.airplaneWrapper).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getActionMasked()){
				case MotionEvent.ACTION_UP:{
					v.performClick();
					// Flips the stored flag, reading a missing value as 0. Example: 0 gives mode
					// 1, and 1 gives mode 0.
					int mode = Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 0 ? 1 : 0;
					Settings.System.putInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, mode);
					// Before API 17 the change is broadcast with a boolean "state" extra and the
					// icon is painted here. From API 17 on, the airplane settings screen opens
					// instead, and onWindowFocusChanged repaints the icon on return.
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
						Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
						intent.putExtra("state", mode == 1 );
						sendBroadcast(intent);
						if(mode == 0){
							((ImageView)v.findViewById(R.id.airplane)).setImageResource(R.drawable.more_airplane_2);
							v.setSelected(!v.isSelected());
						}else{
							((ImageView)v.findViewById(R.id.airplane)).setImageResource(R.drawable.more_airplane);
						}						
					} else {
						startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
					break;

				}
				}
				return true;
			}
			
		});
		
				
		// A missing airplane setting reads as 0, so the icon shows off.
		if(android.provider.Settings.System.getInt(getContentResolver(),Settings.System.AIRPLANE_MODE_ON, 0) == 1){
			((ImageView)findViewById(R.id.airplane)).setImageResource(R.drawable.more_airplane);
		}else{
			((ImageView)findViewById(R.id.airplane)).setImageResource(R.drawable.more_airplane_2);
		}
		
		
		findViewById(R.id.wifiWrapper).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getActionMasked()){
				case MotionEvent.ACTION_UP:{
					v.performClick();
					// Only WIFI_STATE_ENABLED counts as on. Any other state, including enabling or
					// disabling, makes the tap call setWifiEnabled(true). The icon follows the
					// request, and connectivityReceiver later repaints it from the active network.
					if(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
						wifiManager.setWifiEnabled(false);
						((ImageView)findViewById(R.id.wifi)).setImageResource(R.drawable.more_wifi_2);
					} else {
						wifiManager.setWifiEnabled(true);
						((ImageView)findViewById(R.id.wifi)).setImageResource(R.drawable.more_wifi);
					}
					break;	
				}
				}
				return true;
			}
		});
		
		if(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED){
			((ImageView)findViewById(R.id.wifi)).setImageResource(R.drawable.more_wifi);
		}else{
			((ImageView)findViewById(R.id.wifi)).setImageResource(R.drawable.more_wifi_2);
		}
		
		findViewById(R.id.rotationWrapper).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getActionMasked()){
				case MotionEvent.ACTION_UP:{
					v.performClick();
					// Passes the inverse of the current value. The icon is left to
					// rotationObserver, which fires once the setting is written.
					if (isAutoRotateEnabled(getApplicationContext())) 
						setAutoRotateEnabled(getApplicationContext(), false);
					else
						setAutoRotateEnabled(getApplicationContext(), true);
					break;
				}
				}
				return true;
			}
		});
		
		if(isAutoRotateEnabled(getApplicationContext())){
			((ImageView)findViewById(R.id.rotation)).setImageResource(R.drawable.more_rotation);
		}else{
			((ImageView)findViewById(R.id.rotation)).setImageResource(R.drawable.more_rotation_2);
		}
		
		final AudioManager audioManager = (AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE);
		findViewById(R.id.soundWrapper).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getActionMasked()){
				case MotionEvent.ACTION_UP:{
					v.performClick();
					// Cycles normal to vibrate to silent and back to normal. The else-if chain
					// stops after the first match, so re-reading the mode in later branches cannot
					// advance it twice in one tap.
					if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL){
						audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
						((ImageView)findViewById(R.id.sound)).setImageDrawable(getResources().getDrawable(
								R.drawable.more_sound_vibrate
								));
						((TextView)findViewById(R.id.soundtext)).setText("Vibrate");
					}
					else if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE){
						audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
						((ImageView)findViewById(R.id.sound)).setImageDrawable(getResources().getDrawable(
								R.drawable.more_sound_silent
								));
						((TextView)findViewById(R.id.soundtext)).setText("Mute");
					}
					else if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT){
						audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
						((ImageView)findViewById(R.id.sound)).setImageDrawable(getResources().getDrawable(
								R.drawable.more_sound_normal
								));
						((TextView)findViewById(R.id.soundtext)).setText("Sound");
					}
					break;
				}
				}
				return true;
			}
		});
		
		// Any other ringer mode leaves the icon and label as the layout defines them.
		if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL){
			((ImageView)findViewById(R.id.sound)).setImageDrawable(getResources().getDrawable(
					R.drawable.more_sound_normal
					));
			((TextView)findViewById(R.id.soundtext)).setText("Sound");
		}else if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE){
			((ImageView)findViewById(R.id.sound)).setImageDrawable(getResources().getDrawable(
					R.drawable.more_sound_vibrate
					));
			((TextView)findViewById(R.id.soundtext)).setText("Vibrate");
		}else if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT){
			((ImageView)findViewById(R.id.sound)).setImageDrawable(getResources().getDrawable(
					R.drawable.more_sound_silent
					));
			((TextView)findViewById(R.id.soundtext)).setText("Mute");
		}
		
		findViewById(R.id.autoWrapper).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getActionMasked()){
				case MotionEvent.ACTION_UP:{
					v.performClick();
					try {
						// Flips the brightness mode, then reads it back so the icon and the slider
						// guard follow the value actually stored. A missing mode setting throws
						// before anything is written.
						if (android.provider.Settings.System.getInt(getContentResolver(),android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE) == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
							Settings.System.putInt(getContentResolver(),android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
						} else {
							Settings.System.putInt(getContentResolver(),android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
						}
						
						try {
							if (android.provider.Settings.System.getInt(getContentResolver(),android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE) == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
								((ImageView)findViewById(R.id.autobrightness)).setImageResource(R.drawable.more_auto_brightness_2);
								brightnessSlider.setOnTouchListener(null);
							}else{
								((ImageView)findViewById(R.id.autobrightness)).setImageResource(R.drawable.more_auto_brightness);
								// In automatic mode this listener consumes every slider touch and
								// shows a toast on release, so the slider cannot be dragged.
								// Manual mode removes the listener again.
								brightnessSlider.setOnTouchListener(new OnTouchListener() {								
									
									@Override
									public boolean onTouch(View v, MotionEvent event) {
										if(event.getAction() == MotionEvent.ACTION_UP)
											Toast.makeText(getBaseContext(), "Please disable auto brightness", Toast.LENGTH_SHORT).show();
										return true;
									}
								}); 
							}
						} catch (SettingNotFoundException e) {
							e.printStackTrace();
						}
						
					} catch (SettingNotFoundException e) {
						e.printStackTrace();
					}
					
					break;
				}
				}
				return true;
			}
			
		});
		
		// Only opens the location settings screen; the icon is repainted by gpsReceiver or by
		// onWindowFocusChanged on return.
		findViewById(R.id.gpsWrapper).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getActionMasked()){
				case MotionEvent.ACTION_UP:{
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
						v.performClick();
					break;
				}
				}
				return true;
			}
		});
		
		findViewById(R.id.dataWrapper).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getActionMasked()){
				case MotionEvent.ACTION_UP:{
					try{
						// Uses the first reflective strategy of setMobileData and sets the icon
						// from the requested state; any exception here is swallowed.
						if(isMobileDataEnabled()){
							setMobileData(false, 1);
							((ImageView)findViewById(R.id.data)).setImageResource(R.drawable.more_data_2);
						}else{
							setMobileData(true, 1);
							((ImageView)findViewById(R.id.data)).setImageResource(R.drawable.more_data);
						}
					}catch( Exception e ){
						
					}
					v.performClick();
					
					// The Handler binds to the UI thread's looper, so the check runs on the main
					// thread. Two seconds later it repaints the icon from the actual state,
					// correcting the earlier icon if the change did not take effect.
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if(isMobileDataEnabled()){
								((ImageView)findViewById(R.id.data)).setImageResource(R.drawable.more_data);
							}else{
								((ImageView)findViewById(R.id.data)).setImageResource(R.drawable.more_data_2);
							}	
						}
					}, 2000);
					break;
				}
				}
				return true;
			}
		});
	}
	
	private void registerReceivers(){		
		// "android.net.wifi.STATE_CHANGE" is the Wi-Fi network-state broadcast, so the Wi-Fi icon
		// tracks connection changes while this activity exists.
		registerReceiver(connectivityReceiver, new IntentFilter("android.net.wifi.STATE_CHANGE"));
		registerRotationObserver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.location.PROVIDERS_CHANGED");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// All three registrations made here are undone in onDestroy.
		registerReceiver(gpsReceiver, intentFilter);
	}
	
	/**
	 * The wallset parameter here holds a file path. A null decode gives a blank ARGB_8888 bitmap
	 * of screen size; otherwise the bitmap is center-cropped unless its size already equals the
	 * screen. Example: a 1080x1920 decode on a 720x1280 screen is cropped, while an exact 720x1280
	 * decode is returned as is. IOException propagates to the caller.
	 */
	private Bitmap loadWallpaper(String wallset) throws IOException{	
		int wallpaperWidth = screenWidth;
		int wallpaperHeight = screenHeight;
		
		int w = Math.max(screenWidth, screenHeight);
		int h = screenWidth*screenHeight;
		
		Bitmap wallPaper = BitmapUtil.decodeFileOriented(w, h, wallset, null);
		if (wallPaper == null) {
			wallPaper = Bitmap.createBitmap(wallpaperWidth, wallpaperHeight, Bitmap.Config.ARGB_8888); 
		}else{
			int width = wallPaper.getWidth();	
			int height = wallPaper.getHeight();		
			if(width != wallpaperWidth || height != wallpaperHeight ){
				wallPaper = BitmapUtil.cropCenter(matrix, wallPaper, wallpaperWidth, wallpaperHeight, true, true);
			}
		}	
		return wallPaper;
	}
	
	
	@Override	
	protected void onResume() {
		super.onResume();
	}
	
	
	/**
	 * Called from connectivityReceiver on the main thread; true shows the on icon.
	 */
	private void updateWifiIcon(boolean status){
		if(status){
			((ImageView)findViewById(R.id.wifi)).setImageResource(R.drawable.more_wifi);
		}else{
			((ImageView)findViewById(R.id.wifi)).setImageResource(R.drawable.more_wifi_2);
		}
	}
		
	@Override
	protected void onDestroy() {
		// Each removal sits in its own try block, so a failure in one does not skip the others or
		// the camera release. unregisterReceiver throws IllegalArgumentException for a receiver
		// that is not registered.
		try {
			unregisterReceiver(connectivityReceiver);
		}
		catch(IllegalArgumentException e){

		}

		try {
			getContentResolver().unregisterContentObserver(rotationObserver);
		}catch( Exception e ){
			
		}

		try {
			unregisterReceiver(gpsReceiver);
		}
		catch(IllegalArgumentException e){

		}
		
		// release camera
		if (camera != null) {
			try {
				Camera.Parameters parameters = camera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(parameters);
				camera.stopPreview();
			} finally {
				camera.release();		
				camera = null;
			}
		}
		super.onDestroy();
	}

	/**
	 * Checks whether or not autorotation is enabled.
	 */
	public static boolean isAutoRotateEnabled(Context context) {
		// A missing rotation setting is logged and left at 0, so the method reports false.
		int permission = 0;
		try {
			permission = android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION);
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
		}
		return permission == 1;
	}

	/**
	 * Enables or disables system-wide autorotation.
	 */
	public static void setAutoRotateEnabled(Context context, boolean enabled) {
		try {
			// The first write depends on the current value, but the write after the if/else always
			// stores the requested state last. Example: current 1 and enabled false saves the
			// display rotation as user_rotation, then writes 0 twice. Current 0 and enabled true
			// writes 1 twice. Current 1 and enabled true saves the rotation, writes 0, then ends
			// on 1. A missing setting throws before any write.
			int phoneOrientation = android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION);
			if (phoneOrientation == 1) {
				final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				android.provider.Settings.System.putInt(context.getContentResolver(), "user_rotation", display.getRotation());// set the current orientation from the sensor, then turn off sensor

				android.provider.Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);// turn off sensor
			} else {
				android.provider.Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 1);// turn on sensor
			}
			// set rotation mode
			android.provider.Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
		}	
	}


	private void registerRotationObserver() {
		// The Handler binds to the thread running onCreate, so onChange runs on the main thread;
		// descendant URIs are also observed.
		rotationObserver = new ContentObserver(new Handler()){
			@Override
			public void onChange(boolean selfChange){
				if (isAutoRotateEnabled(getApplicationContext())){
					((ImageView)findViewById(R.id.rotation)).setImageResource(R.drawable.more_rotation);
				}
				else{
					((ImageView)findViewById(R.id.rotation)).setImageResource(R.drawable.more_rotation_2);
				}
			}
		};

		getContentResolver().registerContentObserver(
				Settings.System.getUriFor("accelerometer_rotation"), true,
				rotationObserver);
	}
	
	
	/**
	 * Runs on both focus gain and focus loss. It repaints brightness, airplane, Wi-Fi, sound, auto
	 * brightness, location, Bluetooth and data. Rotation is left to its observer, and the torch to
	 * its own listener.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		
		try {
			// Same scaling as in onCreate, e.g. 255 gives progress 100 and 64 gives (int)25.098 =
			// 25.
			if (android.provider.Settings.System.getInt(getContentResolver(),android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE) == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
				int p = Settings.System.getInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS);
				float percent = ((float)p/(float)255)*100.0f;
				brightnessSlider.setProgress((int)percent);
			}
		} catch (SettingNotFoundException e) {
			
		}

		if(android.provider.Settings.System.getInt(getContentResolver(),Settings.System.AIRPLANE_MODE_ON, 0) == 1){
			((ImageView)findViewById(R.id.airplane)).setImageResource(R.drawable.more_airplane);
		}else{
			((ImageView)findViewById(R.id.airplane)).setImageResource(R.drawable.more_airplane_2);
		}
		
		final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED){
			((ImageView)findViewById(R.id.wifi)).setImageResource(R.drawable.more_wifi);
		}else{
			((ImageView)findViewById(R.id.wifi)).setImageResource(R.drawable.more_wifi_2);
		}
		
		final AudioManager audioManager = (AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE);
		if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL){
			((ImageView)findViewById(R.id.sound)).setImageDrawable(getResources().getDrawable(
					R.drawable.more_sound_normal
					));
			((TextView)findViewById(R.id.soundtext)).setText("Sound");
		}else if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE){
			((ImageView)findViewById(R.id.sound)).setImageDrawable(getResources().getDrawable(
					R.drawable.more_sound_vibrate
					));
			((TextView)findViewById(R.id.soundtext)).setText("Vibrate");
		}else if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT){
			((ImageView)findViewById(R.id.sound)).setImageDrawable(getResources().getDrawable(
					R.drawable.more_sound_silent
					));
			((TextView)findViewById(R.id.soundtext)).setText("Mute");
		}
		
		try {
			// The auto-brightness icon and the slider guard are set only here and in the
			// auto-brightness listener, never in onCreate, so the guard first appears when the
			// window gains focus.
			if (android.provider.Settings.System.getInt(getContentResolver(),android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE) == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
				((ImageView)findViewById(R.id.autobrightness)).setImageResource(R.drawable.more_auto_brightness_2);
				brightnessSlider.setOnTouchListener(null);
			}else{
				((ImageView)findViewById(R.id.autobrightness)).setImageResource(R.drawable.more_auto_brightness);
				brightnessSlider.setOnTouchListener(new OnTouchListener() {								
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_UP)
							Toast.makeText(getBaseContext(), "Please disable auto brightness", Toast.LENGTH_SHORT).show();
						return true;
					}
				});
			}
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
		}
		
		if(isLocationEnabled()){
			((ImageView)findViewById(R.id.gps)).setImageResource(R.drawable.more_gps);
		}else{
			((ImageView)findViewById(R.id.gps)).setImageResource(R.drawable.more_gps_2);
		}
		
		// Without Bluetooth the adapter is null; the exception is swallowed and the icon keeps its
		// previous image.
		try{
			final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if(bluetoothAdapter.isEnabled()){
				((ImageView)findViewById(R.id.bluetooth)).setImageResource(R.drawable.more_bluetooth);
			}else{
				((ImageView)findViewById(R.id.bluetooth)).setImageResource(R.drawable.more_bluetooth_2);
			}
		}catch (Exception e) {
		}
		
		if(isMobileDataEnabled()){
			((ImageView)findViewById(R.id.data)).setImageResource(R.drawable.more_data);
		}else{
			((ImageView)findViewById(R.id.data)).setImageResource(R.drawable.more_data_2);
		}
	}
	
	/**
	 * Calls a non-public getMobileDataEnabled method found by reflection on the runtime class of
	 * the ConnectivityManager. Any failure, such as the method being absent, yields false.
	 */
	public boolean isMobileDataEnabled()
	{
	    ConnectivityManager conman = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean mobileEnabled = false;
		try {
            Method getMobileDataEnabledMethod = Class.forName(conman.getClass().getName()).getDeclaredMethod("getMobileDataEnabled");

            getMobileDataEnabledMethod.setAccessible(true);

            // Make the method call
            mobileEnabled = (Boolean) getMobileDataEnabledMethod.invoke(conman);
        }
        catch (Exception ex)
        {
            // Do nothing
        }
		return mobileEnabled;
	}
	
	/**
	 * Type 1 calls a one-argument setMobileDataEnabled on the object held in the manager's
	 * mService field. Any failure retries once with type 2, which tries the two-argument form with
	 * this package name. Type 2 never recurses, so at most two attempts run before the data
	 * roaming settings screen opens. Any type other than 1 takes the second path.
	 */
	private void setMobileData(boolean enabled, int type) {
		if (type==1) {
			try {
	            ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	            Field iConnectivityManagerField = Class.forName(cm.getClass().getName()).getDeclaredField("mService");
	            iConnectivityManagerField.setAccessible(true);
	            Object iConnectivityManager = iConnectivityManagerField.get(cm);
	            Class<?> iConnectivityManagerClass =  Class.forName(iConnectivityManager.getClass().getName());
	            Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
	            setMobileDataEnabledMethod.setAccessible(true);
	            setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
			} catch (Exception e) {
				setMobileData(enabled,2);
			}
        } else {
        	try {
	        	// Parameter types for the two-argument form: the caller's package name, then the
	        	// primitive boolean flag.
	        	Class<?>[] parameter = new Class[2];
	        	parameter[0] = String.class;
	        	parameter[1] = Boolean.TYPE;
	            ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	            Field iConnectivityManagerField = Class.forName(cm.getClass().getName()).getDeclaredField("mService");
	            iConnectivityManagerField.setAccessible(true);
	            Object iConnectivityManager = iConnectivityManagerField.get(cm);
	            Class<?> iConnectivityManagerClass =  Class.forName(iConnectivityManager.getClass().getName()); 
	            Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", parameter);
	            Object[] args = new Object[2];
	            args[0] = getPackageName();
	            args[1] = enabled;
	            setMobileDataEnabledMethod.setAccessible(true);
	            setMobileDataEnabledMethod.invoke(iConnectivityManager, args);
        	}
        	catch(Exception e){
        		Intent intent = new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS);
			    // The activity is started with NEW_TASK set, since this is the last fallback when
			    // both reflective calls have failed.
			    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    if (intent != null) 
			        startActivity(intent);	
        	}
		}
	}
}
