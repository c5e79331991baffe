/*
 * Shows a lock screen as a full-screen overlay view added straight to the WindowManager, above
 * other windows, and removes it only when the user unlocks. onCreate builds the overlay and wires
 * every control: a strip of fading frames, a weekday strip, the wallpaper, a clock, an optional
 * pin pad and a pull-up control center of toggles. One touch listener on outerWrapper runs three
 * gestures: slide right to unlock or reveal the pin pad, drag the camera button up, or pull the
 * control center up. Button listeners choose the gesture by setting shared flags on ACTION_DOWN,
 * and the outer listener reads those flags for the rest of the touch. Views move by margins
 * through moveView and animateMove, and two threads post clock and frame updates to the UI thread
 * while the activity lives.
 */
package com.telvanix.launcher9.lock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvanix.launcher9.MyApplication;
import com.telvanix.launcher9.R;
import com.telvanix.launcher9.common.BitmapUtil;
import com.telvanix.launcher9.common.LockStatusBar;
import com.galvolin.MyCustomLayout;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * The activity keeps the system keyguard disabled in onResume and onPause and owns the background
 * threads. Everything the user sees is in overlayView, which the activity adds to the
 * WindowManager itself.
 */
public class IphoneLockscreenActivity extends Activity {

	// full screen view
	public static ViewGroup overlayView;
	private TextView clockBig;
	private TextView periodLabel;
	private TextView dateText;
	private TextView slideText;
	
	/**
	 * outerWrapper receives the gesture touches. innerWrapper carries the wallpaper and is shifted
	 * up during a camera drag. scrollContainer holds lockscreenLayout and, with a pin, the
	 * inflated pin pad. controlCenterContainer waits just below the visible area until it is
	 * pulled up.
	 */
	private RelativeLayout outerWrapper = null;
	private MyCustomLayout innerWrapper = null;
	private RelativeLayout scrollContainer = null;
	private RelativeLayout lockscreenLayout = null;
	private RelativeLayout pinContainer = null;
	private LinearLayout controlCenterContainer = null;
	
	private Drawable wallpaper;
	/**
	 * Pixel height of the control center panel. When open, the panel's top margin is screenHeight
	 * minus this value.
	 */
	private int controlCenterHeight;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Set to 1 in onResume, 0 in onPause and -1 in onDestroy.
	 */
	private int lockState = 0;
	
	/**
	 * Gesture flags shared by the button listeners and the outer touch listener. A button's
	 * ACTION_DOWN sets its flag, and its listener returns false. The outer listener then uses the
	 * flag to route MOVE and UP events to that gesture.
	 */
	private boolean cameraDragging = false;
	/**
	 * How far, in pixels, the wallpaper layer has been pushed up during a camera drag. It is never
	 * below 0.
	 */
	private int cameraDragOffset = 0;
	private boolean controlCenterDragging = false;
	/**
	 * Top margin the control center was last dragged to. The drag handler never lets it go above
	 * screenHeight - controlCenterHeight, the fully open position.
	 */
	private int controlCenterOffset = 0;
	private boolean controlCenterOpen = false;
	private View controlCenterBtn = null;
	private boolean swipeActive = false;
	/**
	 * X coordinate where the unlock swipe began. Both the live offset and the release distance are
	 * measured from it.
	 */
	private int touchStartX;
	
	private boolean pinEnabled = false;
	private boolean pinVisible = false;
	/**
	 * Digits entered so far, in tap order. The pin is checked when the fourth digit arrives. The
	 * stack is cleared after a wrong entry or when the pad is dismissed with back or cancel.
	 */
	private Stack<Integer> pinDigits = new Stack<Integer>();
	/**
	 * Seventeen pre-rendered copies of one drawable at different alphas. rotateFrames shifts this
	 * list by one each tick, so the bright frame moves along the image views in animWrapper.
	 */
	private ArrayList<Bitmap> bitmapFrames = new ArrayList<Bitmap>();
	
	/**
	 * The pin stored in preferences. It is compared as a string with the digits joined by joinPin.
	 */
	private String pinValue = "0000";
	/**
	 * True when the time_format preference is the string "24". This picks HOUR_OF_DAY and hides
	 * the AM/PM label.
	 */
	private boolean use24HourFormat = true;
	private LockStatusBar statusBarHelper;
	
	protected WindowManager.LayoutParams windowParams;
	/**
	 * onResume starts a new thread only when none exists or the old one has died, so two copies
	 * never run. Each thread leaves its loop once the activity is finishing or destroyed.
	 */
	private Thread clockThread;
	private Thread frameThread;
	/**
	 * Opened on demand by the flash toggle and held while the torch is lit. It is released when
	 * the torch is turned off, or in onDestroy.
	 */
	private Camera cameraInstance = null;
	
	private MyApplication app;
	
	/**
	 * Every ACTION_MOVE clears this, which ends any running animateMove loop so the finger takes
	 * over. Each animated move sets it again.
	 */
	private boolean animating = false;
	
	/**
	 * Calendar day constants in the order the seven labels show them. onCreate rewrites the array
	 * to start on Sunday when the locale's week does.
	 */
	int[] weekdayOrder = new int[] {
		Calendar.MONDAY,
		Calendar.TUESDAY,
		Calendar.WEDNESDAY,
		Calendar.THURSDAY,
		Calendar.FRIDAY,
		Calendar.SATURDAY,
		Calendar.SUNDAY
	};
	/**
	 * Index i shows the day weekdayOrder[i]. Child 0 of each label's parent is the marker made
	 * visible only under today.
	 */
	TextView[] dayLabels;
	WindowManager windowManager;
	LinearLayout animWrapper;
	Typeface robotoLight;
	Typeface robotoBold;
	/**
	 * Index of today in weekdayOrder. updateClock compares against it and restyles the strip only
	 * when the day changes.
	 */
	int todayIndex;
	
	/**
	 * Runs on return from the camera capture, which left the wallpaper layer a full screen height
	 * up. This puts the layer back at its rest position without animation.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		moveView(innerWrapper, 0, 0);
	}

	/**
	 * Back never leaves the lock screen. It closes the pin pad and the control center if open, and
	 * otherwise does nothing, because the superclass is not called.
	 */
	@Override
	public void onBackPressed() {
		if (pinVisible) {
			pinVisible = false;
			// Drops any partial entry so the pad reopens empty. The lock layout then glides back
			// from its shifted-right position.
			pinDigits.clear();
			updatePinIndicators();
			animateMove(lockscreenLayout, 0, 0, true, afterPinHide);
			
		}
		
		if (controlCenterOpen) {
			// Slides the panel below the screen. hideControlCenter then clears the open flag and
			// shows the lock-screen controls again.
			animateMove(controlCenterContainer, 0, screenHeight, true, hideControlCenter);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if (hasFocus) {
			refreshFocus();
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {

		// Everything after this runs once per activity instance. The overlay window is added
		// before any view lookup, and those lookups all go through overlayView.
		super.onCreate(savedInstanceState);
		
		// overlay window parameters
		windowParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT, 
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, 
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, 
                PixelFormat.TRANSPARENT);	
		
		// The overlay window takes no key focus, lets touches outside it pass through, and covers
		// the full screen. From API 18 it is also held to portrait by the sensor.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
			windowParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		}
		windowParams.gravity = Gravity.BOTTOM;
		windowManager = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE));		
		
		// create the main window
		LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		overlayView = (ViewGroup)inflater.inflate(R.layout.lockscreen, null);
		// Adding the view to the WindowManager, not calling setContentView, is what places the
		// lock screen above other windows. Only unlock and onDestroy remove it.
		windowManager.addView(overlayView, windowParams);
		animWrapper = (LinearLayout)overlayView.findViewById(R.id.anim_wrapper);
		
		// One drawable is snapshotted at a series of alphas: up from 0x66 to full, down to 0x0A,
		// then back up to 0x55, 17 frames in all. Each call draws into a new bitmap, so changing
		// the alpha afterwards leaves earlier frames as they are. rotateFrames relies on this
		// count of 17.
		Drawable asset = getResources().getDrawable(R.drawable.lock_anim_asset);
		
		asset.setAlpha(0x66);
		bitmapFrames.add(drawableToBitmap(asset));
		
		asset.setAlpha(0x99);
		bitmapFrames.add(drawableToBitmap(asset));
		
		asset.setAlpha(0xFF);
		bitmapFrames.add(drawableToBitmap(asset));
		
		asset.setAlpha(0x99);
		bitmapFrames.add(drawableToBitmap(asset));
		
		asset.setAlpha(0x66);
		bitmapFrames.add(drawableToBitmap(asset));
		
		asset.setAlpha(0x55);
		bitmapFrames.add(drawableToBitmap(asset));
		
		asset.setAlpha(0x41);
		bitmapFrames.add(drawableToBitmap(asset));
		
		asset.setAlpha(0x2D);
		bitmapFrames.add(drawableToBitmap(asset));
		
		asset.setAlpha(0x19);
		bitmapFrames.add(drawableToBitmap(asset));
		
		asset.setAlpha(0x0F);
		bitmapFrames.add(drawableToBitmap(asset));
		
		asset.setAlpha(0x0A);
		bitmapFrames.add(drawableToBitmap(asset));
		
		asset.setAlpha(0x0A);
		bitmapFrames.add(drawableToBitmap(asset));
		
		asset.setAlpha(0x0F);
		bitmapFrames.add(drawableToBitmap(asset));
		
		asset.setAlpha(0x19);
		bitmapFrames.add(drawableToBitmap(asset));
		
		asset.setAlpha(0x2D);
		bitmapFrames.add(drawableToBitmap(asset));
		
		asset.setAlpha(0x41);
		bitmapFrames.add(drawableToBitmap(asset));
		
		asset.setAlpha(0x55);
		bitmapFrames.add(drawableToBitmap(asset));
		
		// Labels are filled in weekdayOrder, so the first label reads Monday or Sunday depending
		// on the locale.
		dayLabels = new TextView[] {
			(TextView)overlayView.findViewById(R.id.monday),
			(TextView)overlayView.findViewById(R.id.tuesday),
			(TextView)overlayView.findViewById(R.id.wednesday),
			(TextView)overlayView.findViewById(R.id.thursday),
			(TextView)overlayView.findViewById(R.id.friday),
			(TextView)overlayView.findViewById(R.id.saturday),
			(TextView)overlayView.findViewById(R.id.sunday)
		};
		
		robotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		
		int prevWeekDay = 0;
		// start the week on Sunday where the locale does
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        // Only a Sunday start rewrites the array. Any other first day of the week keeps the
        // Monday-first order set in the field.
        int weekday = cal.getFirstDayOfWeek();		
        if (Calendar.SUNDAY == weekday) {
        	weekdayOrder[prevWeekDay++] = Calendar.SUNDAY;
        	weekdayOrder[prevWeekDay++] = Calendar.MONDAY;
        	weekdayOrder[prevWeekDay++] = Calendar.TUESDAY;
        	weekdayOrder[prevWeekDay++] = Calendar.WEDNESDAY;
        	weekdayOrder[prevWeekDay++] = Calendar.THURSDAY;
        	weekdayOrder[prevWeekDay++] = Calendar.FRIDAY;
        	weekdayOrder[prevWeekDay++] = Calendar.SATURDAY;
        }
		
		Typeface robotoThin = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
		robotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");		
		
		// LENGTH_SHORTEST asks for the shortest localized day name. All seven labels start in the
		// light face, and today's is switched to bold below.
		dayLabels[0].setText(DateUtils.getDayOfWeekString(weekdayOrder[0], DateUtils.LENGTH_SHORTEST));
		dayLabels[0].setTypeface(this.robotoLight);
		
		dayLabels[1].setText(DateUtils.getDayOfWeekString(weekdayOrder[1], DateUtils.LENGTH_SHORTEST));
		dayLabels[1].setTypeface(this.robotoLight);
		
		dayLabels[2].setText(DateUtils.getDayOfWeekString(weekdayOrder[2], DateUtils.LENGTH_SHORTEST));
		dayLabels[2].setTypeface(this.robotoLight);
		
		dayLabels[3].setText(DateUtils.getDayOfWeekString(weekdayOrder[3], DateUtils.LENGTH_SHORTEST));
		dayLabels[3].setTypeface(this.robotoLight);
		
		dayLabels[4].setText(DateUtils.getDayOfWeekString(weekdayOrder[4], DateUtils.LENGTH_SHORTEST));
		dayLabels[4].setTypeface(this.robotoLight);
		
		dayLabels[5].setText(DateUtils.getDayOfWeekString(weekdayOrder[5], DateUtils.LENGTH_SHORTEST));
		dayLabels[5].setTypeface(this.robotoLight);
		
		dayLabels[6].setText(DateUtils.getDayOfWeekString(weekdayOrder[6], DateUtils.LENGTH_SHORTEST));
		dayLabels[6].setTypeface(this.robotoLight);
		
		// Finds today's label, bolds it and shows its marker. Neighbours then fade with distance
		// on each side.
		todayIndex = 0;
		for (int i = 0; i < weekdayOrder.length; i++) {
			if (weekdayOrder[i] == Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
				todayIndex = i;
				
				dayLabels[todayIndex].setTypeface(robotoBold);
				
				((ViewGroup)dayLabels[todayIndex].getParent()).getChildAt(0).setVisibility(View.VISIBLE);
				
				// Opacity steps down by 0.2 only while it is above 0.3. Outward from today the
				// labels get 0.8, 0.6, 0.4, then about 0.2 for every label beyond. For example,
				// today at index 1 gives index 0 an alpha of 0.8, and indices 2 to 6 get 0.8, 0.6,
				// 0.4, 0.2, 0.2.
				Float currentOpacity = 0.8f;
				for (int j = todayIndex - 1; j >= 0; j--) {					
					dayLabels[j].setAlpha(currentOpacity.floatValue());
					
					if (currentOpacity > 0.3f) currentOpacity -= 0.2f;
				}
				
				currentOpacity = 0.8f;
				for (int j = todayIndex + 1; j <= 6; j++) {					
					dayLabels[j].setAlpha(currentOpacity.floatValue());
					
					if (currentOpacity > 0.3f) currentOpacity -= 0.2f;
				}
				
				break;
			}
		}
		
		// get current screen size
		Display display = getWindowManager().getDefaultDisplay();
		// getSize is used from API 13, and getWidth/getHeight before that. Either way the result
		// is in pixels.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		}
		else {
			screenWidth = getWindowManager().getDefaultDisplay().getWidth();
	        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		}
		
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        // getDimension converts the resource to pixels, so controlCenterHeight compares directly
        // with touch coordinates.
        controlCenterHeight = (int) getResources().getDimension(R.dimen.control_center_height);
		
		// get all existing ViewGroups
        outerWrapper = (RelativeLayout)overlayView.findViewById(R.id.outer_wrapper);
        innerWrapper = (MyCustomLayout)overlayView.findViewById(R.id.inner_wrapper);
        scrollContainer = (RelativeLayout)overlayView.findViewById(R.id.scroll_container);
        lockscreenLayout = (RelativeLayout)overlayView.findViewById(R.id.lockscreen);
        controlCenterContainer = (LinearLayout)overlayView.findViewById(R.id.control_center_container);
        
        // retrieve the preferences
        SharedPreferences preferences = getSharedPreferences("lockscreen_settings", 0);
        // Preferences come from "lockscreen_settings" in private mode. An unset pin flag means no
        // pin pad is built.
        pinEnabled = preferences.getBoolean(getString(R.string.preferences_lock_pin_enabled_key), false);
        pinValue = preferences.getString(getString(R.string.preferences_lock_pin_value_key), "0000");
        // Any stored value other than "24" selects the 12-hour clock. With nothing stored the
        // default "24" applies.
        use24HourFormat = preferences.getString(getString(R.string.preferences_time_format_key), "24").equals("24");
        
        statusBarHelper = new LockStatusBar(this, false);        
        
        //display the status bar or make it transparent
        if (preferences.getBoolean(getString(R.string.preferences_lock_status_bar_disabled_key), false)) {
        	// With the status bar disabled, a transparent placeholder takes its place and the
        	// activity window leaves fullscreen. Otherwise the helper is initialized and its
        	// receivers registered before the bar is shown.
        	overlayView.findViewById(R.id.status_bar_ct).setVisibility(View.GONE);
        	overlayView.findViewById(R.id.status_bar_transparent_ct).setVisibility(View.VISIBLE);
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {        	
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        	statusBarHelper.initialize();
        	statusBarHelper.registerReceivers();
        	overlayView.findViewById(R.id.status_bar_ct).setVisibility(View.VISIBLE);
        	overlayView.findViewById(R.id.status_bar_transparent_ct).setVisibility(View.GONE);
        }
        
        // retrieve wallpaper image
        String wallpaper = preferences.getString(
    			getString(R.string.preferences_lock_wallpaper_key), 
    			getString(R.string.preferences_lock_wallpaper_default)
    		);
        
        // The value "custom" means the picture comes from a path stored under a second key, loaded
        // by loadWallpaper. Any other value names a file under assets/wallpapers. In both branches
        // any exception falls back to main_bg.
        if (wallpaper.equals("custom")) {
        	try {
            	Bitmap bmp = this.loadWallpaper(preferences.getString(
        			getString(R.string.preferences_lock_wallpaper_custom_key), 
        			getString(R.string.preferences_lock_wallpaper_default)
        		));
            	
            	@SuppressWarnings("deprecation")
				Drawable d = new BitmapDrawable(this.getResources(), bmp);
            	
            	this.wallpaper = d;
            }
            catch (Exception e) {
            	this.wallpaper = getResources().getDrawable(R.drawable.main_bg);
            }
        }
        else {        
        	try {
        		Bitmap bmp = null;
                // The sampled decoder gets the same bounds as in loadWallpaper: the longer screen
                // side, and the screen's width times its height.
                int maxWidth = Math.max(display.getWidth(), display.getHeight());
                int maxHeight = display.getWidth() * display.getHeight();
                
                bmp = BitmapUtil.decodeStreamSampled(
                		maxWidth, 
                		maxHeight, 
                		getAssets().open("wallpapers/" + wallpaper),
                		null
        		);
	        	
	        	@SuppressWarnings("deprecation")
				Drawable d = new BitmapDrawable(this.getResources(), bmp);
	        	
	        	this.wallpaper = d;
	        }
	        catch (Exception e) {        	
	        	this.wallpaper = getResources().getDrawable(R.drawable.main_bg);
	        }
        }
        
        // set new main activity background
        this.innerWrapper.setBackgroundDrawable(this.wallpaper);
        this.innerWrapper.setEnableDarkPaint(true);

        // handle camera hotkey touches
        final ImageView cameraButton = (ImageView)overlayView.findViewById(R.id.camera_btn);
        // This only marks the start of a camera drag. Returning false leaves the move and release
        // to the outer listener. Any other action reaching here clears the flag, and the button is
        // ignored while the control center is open.
        cameraButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				if (!controlCenterOpen) {
					switch (e.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						cameraDragging = true;
						break;

					default:
						cameraDragging = false;
						break;					
					}
				}
				
				return false;
			}
        });
        
        // half of the control center button size in pixels
        int baseWidth = (int)getResources().getDimension(R.dimen.cc_btn_size) / 2;
        Log.d("stuff", "iw=" + baseWidth);
        Log.d("stuff", "sw=" + screenWidth);
        
        // handle control center button
        controlCenterBtn = (FrameLayout)overlayView.findViewById(R.id.control_center_btn);
        // cc_btn_size / 2 is taken off the screen width, so the button spans the screen less half
        // its own dimension.
        controlCenterBtn.getLayoutParams().width = screenWidth - baseWidth;
        // ACTION_DOWN starts a pull of the control center. The panel is made visible, and the
        // slide hint, frame strip, camera button and this button are hidden. hideControlCenter or
        // a cancelled pull brings them back.
        controlCenterBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				if (!controlCenterOpen) {
					switch (e.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						controlCenterDragging = true;
						controlCenterContainer.setVisibility(View.VISIBLE);
						animWrapper.setVisibility(View.INVISIBLE);
						slideText.setVisibility(View.INVISIBLE);
						overlayView.findViewById(R.id.camera_btn).setVisibility(View.INVISIBLE);
						controlCenterBtn.setVisibility(View.GONE);
						break;

					default:
						controlCenterDragging = false;
						break;					
					}
				}
				
				return false;
			}
        });
        
        // cc_top_btn starts a drag only while the panel is open, so the user can push it back
        // down. The outer listener tracks the rest of that drag.
        overlayView.findViewById(R.id.cc_top_btn).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				if (controlCenterOpen) {
					switch (e.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						controlCenterDragging = true;
						break;

					default:
						controlCenterDragging = false;
						break;					
					}
				}
				
				return false;
			}
        });
        
        // While the panel is open and idle, it consumes its own touches. Otherwise taps on it
        // would reach the outer listener, which closes the panel on any touch.
        this.controlCenterContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				if (controlCenterOpen && !controlCenterDragging) {
					return true;
				}
				
				return false;
			}
		});
               
        // initialize the layout parameters
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.innerWrapper.getLayoutParams();
        // innerWrapper is pinned to the screen height and lockscreenLayout to the screen width.
        // The control center's top margin starts at screenHeight, so the panel is visible but sits
        // just below the screen.
        params.height = screenHeight;
        this.innerWrapper.setLayoutParams(params);
        
        params = (RelativeLayout.LayoutParams)this.lockscreenLayout.getLayoutParams();
        params.width = screenWidth;
        this.lockscreenLayout.setLayoutParams(params);
        
        params = (RelativeLayout.LayoutParams)this.controlCenterContainer.getLayoutParams();
        params.topMargin = screenHeight;
        this.controlCenterContainer.setLayoutParams(params);
        this.controlCenterContainer.setVisibility(View.VISIBLE);
        
        // setup pin
        if (pinEnabled) {
            // add pin screen
            View v = this.getLayoutInflater().inflate(R.layout.pin_unlock, null);
            // The pin pad is added beside the lock layout in scrollContainer and given the screen
            // width. Its rightMargin of screenWidth keeps it off-screen until a swipe slides it
            // in.
            this.scrollContainer.addView(v);
            
            // initialize the layout params again
            this.pinContainer = (RelativeLayout)overlayView.findViewById(R.id.pin_container);
            params = (RelativeLayout.LayoutParams)this.pinContainer.getLayoutParams();
            params.width = screenWidth;
            params.rightMargin = screenWidth;
            this.pinContainer.setLayoutParams(params);
            this.pinContainer.setVisibility(View.VISIBLE);        
            
            // handle pin number touches
            final View.OnTouchListener pinKeyListener = new View.OnTouchListener() {			
    			@Override
    			public boolean onTouch(View v, MotionEvent event) {
    				Button b = (Button)v;
    				
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    	v.setAlpha(1);
                    }    
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                    	v.setAlpha((float) 0.4);
                		pinDigits.add(Integer.parseInt((String)b.getText()));
                		
                		// The check runs when the fourth digit arrives. A match unlocks. A
                		// mismatch shows a message and clears the stack, so the next tap starts a
                		// new entry.
                		if (pinDigits.size() >= 4) {
                			if (joinPin(pinDigits).equals(pinValue)) {
                				unlock();
                			}
                			else {
                				IphoneLockscreenActivity.this.showToast("Wrong pin!");
                				pinDigits.clear();
                			}
                		}
                		
                		updatePinIndicators();
                    }
    		
    				return true;
    			}
    		};
    		
    		// add the pin keypad touch listeners and change font
    		ViewGroup pinKeysContainer = (ViewGroup)overlayView.findViewById(R.id.pin_btn_container);
    		// Collects Buttons at any depth under the keypad container. The class name must match
    		// exactly, so subclasses of Button are not picked up.
    		ArrayList<View> keys = findChildrenByClass(pinKeysContainer, Button.class.getName());
    		for (final View key : keys) {
    			((Button)key).setTypeface(robotoThin);
    			key.setOnTouchListener(pinKeyListener);
    		}
        }
        
        // A final copy of the preference for the anonymous listeners below. From here on it hides
        // the field inside onCreate.
        final boolean pinEnabled = this.pinEnabled;
        
        // The flags decide which gesture an event belongs to: camera drag first, then control
        // center drag, then unlock swipe. While the panel is open and no drag is in progress, any
        // touch closes the panel instead. The listener always returns true, so outerWrapper keeps
        // the whole touch sequence.
        final View.OnTouchListener touchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (controlCenterOpen && !controlCenterDragging) {
					animateMove(controlCenterContainer, 0, screenHeight, true, hideControlCenter);
				}
				else {
					switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						// An unlock swipe starts only on a bare background with no other gesture
						// or pin pad active. The pad is made visible now so it is in place as it
						// slides in.
						if (!cameraDragging && !controlCenterDragging && !pinVisible) {
							swipeActive = true;
							touchStartX = (int) event.getX();				
							if (pinEnabled) {
								pinContainer.setVisibility(View.VISIBLE);
							}
						}
						// When a camera drag has begun, the controls that a control-center pull
						// hides are shown again.
						if(cameraDragging){
							controlCenterBtn.setVisibility(View.VISIBLE);
							animWrapper.setVisibility(View.VISIBLE);
							slideText.setVisibility(View.VISIBLE);
							overlayView.findViewById(R.id.camera_btn).setVisibility(View.VISIBLE);
						}
						break;

					case MotionEvent.ACTION_UP:
						if (cameraDragging) {
							cameraDragging = false;
							
							// open the camera if dragged far enough
							if (cameraDragOffset > screenHeight * .45) {
								// Opening needs a drag of more than 45% of the screen height, for
								// example more than 864 pixels on a 1920-pixel screen. The
								// wallpaper layer is pushed fully off the top and the overlay
								// hidden while the camera runs. onActivityResult and onResume
								// restore both.
								moveView(innerWrapper, 0, -screenHeight);
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								startActivityForResult(intent, 0);
								overlayView.setVisibility(View.INVISIBLE);
							}
							else {
								// if not enough, move the camera back in place
								animateMove(innerWrapper, 0, 0, true, null);
							}
						}
						else if (controlCenterDragging) {
							controlCenterDragging = false;
							
							// open the control center if dragged far enough
							if (screenHeight - controlCenterOffset > controlCenterHeight * 0.7) {
								controlCenterOpen = true;
								animateMove(controlCenterContainer, 0, screenHeight - controlCenterHeight, true, null);
							}
							else {
								animateMove(controlCenterContainer, 0, screenHeight, true, hideControlCenter);
							}
						}
						else if (swipeActive) {
							// Unlocking needs a rightward swipe of at least 60% of the width, for
							// example 648 pixels on a 1080-wide screen. With a pin, the lock
							// layout glides a full width right and reveals the pad. Without one,
							// unlock runs at once. A shorter swipe glides the layout back to 0.
							swipeActive = false;
							
							// swiped far enough?
							if (event.getX() - touchStartX >= screenWidth * 0.6) {
							
								if (pinEnabled) {
									// show pin screen
									pinVisible = true;
									animateMove(lockscreenLayout, screenWidth, 0, true, null);
								}
								else {
									unlock();
								}							
								
							}
							else {
								// show lockscreen
								animateMove(lockscreenLayout, 0, 0, true, pinEnabled ? afterPinHide : null);							
							}
							
						}
						break;
						
					case MotionEvent.ACTION_MOVE:
						// Movement ends any animateMove loop that is still running, so the finger
						// sets positions from now on.
						animating = false;
						
						if (cameraDragging) {
							// The offset is the finger's distance from the bottom minus half the
							// button height. With screenHeight 1920, a finger at y 1200 and a
							// 100-pixel button, that is 1920 - 1200 - 50 = 670. Negative values
							// become 0, so the layer never moves down.
							cameraDragOffset = (int) (screenHeight - event.getY() - (cameraButton.getHeight() / 2));
							if (cameraDragOffset < 0) cameraDragOffset = 0;
							moveView(innerWrapper, 0, -cameraDragOffset);
						}
						else if (controlCenterDragging) {
							// The top margin follows the finger less half the button height. It is
							// raised to the fully open position whenever the finger goes higher
							// than that.
							controlCenterOffset = (int) (event.getY() - (controlCenterBtn.getHeight() / 2));
							if (controlCenterOffset < screenHeight - controlCenterHeight) {
								controlCenterOffset = screenHeight - controlCenterHeight;
							}
							
							moveView(controlCenterContainer, 0, controlCenterOffset);
						}
						else if (swipeActive) {
							int xOffset = ((int)event.getX() - touchStartX);
							
							// limit scrolling to half a screen length
							if (xOffset < -screenWidth / 2) {
								// A leftward drag is capped at half the width. For example, -700
								// on a 1080-wide screen becomes -540.
								xOffset = -screenWidth / 2;
							}
							
							// Only a rightward drag updates the wallpaper ratio, xOffset /
							// screenWidth capped at 1, and slides the pin pad. The pad sits
							// exactly one width left of the lock layout, so on a 1080 screen an
							// offset of 540 gives a ratio of 0.5 and the pad at -540.
							if (xOffset > 0) {	
								float currentRatio = (float)Math.min(screenWidth, Math.max(xOffset, 0)) / (float)screenWidth;
								innerWrapper.setRatio(currentRatio);
								if (pinEnabled) {
									moveView(pinContainer, -screenWidth + xOffset, 0);
								}
							}
							
							moveView(lockscreenLayout, xOffset, 0);						
						}
						break;
					// Other actions, such as ACTION_CANCEL, snap the active gesture back without
					// animation and clear its flag. A cancelled control-center pull also hides the
					// panel.
					default:
						if (cameraDragging) {
							// Move the camera back in place
							moveView(innerWrapper, 0, 0);
							cameraDragging = false;
						}
						else if (controlCenterDragging) {
							// Move the control center back in place
							moveView(controlCenterContainer, 0, screenHeight);
							controlCenterDragging = false;
							controlCenterContainer.setVisibility(View.GONE);
						}
						else if (swipeActive) {
							swipeActive = false;
							if (pinEnabled) {
								pinContainer.setVisibility(View.GONE);
							}
							// show lockscreen
							moveView(lockscreenLayout, 0, 0);
						}
						break;
					}
				}
				
				return true;		
			}			
		};        
		
        // handle main activity touch events
        this.outerWrapper.setOnTouchListener(touchListener);
        
        // change time indicators' fonts
        Typeface.createFromAsset(getAssets(), "fonts/HLUL_.ttf");
        clockBig = (TextView)overlayView.findViewById(R.id.clock_big);
        clockBig.setTypeface(robotoThin);
        
        Typeface.createFromAsset(getAssets(), "fonts/Helvetica LT 45 Light.ttf");
        dateText = (TextView)overlayView.findViewById(R.id.date);
        dateText.setTypeface(this.robotoLight);
       
        periodLabel = (TextView)overlayView.findViewById(R.id.period);
        periodLabel.setTypeface(robotoThin);
        
        // setup pin
        if (pinEnabled) {
	        TextView pinLabel = (TextView)overlayView.findViewById(R.id.enter_passcode);
	        pinLabel.setTypeface(robotoLight);

	        ImageView cancelBtn = (ImageView)overlayView.findViewById(R.id.cancel_btn);
	        // Cancel behaves like back: it clears the digits and glides the lock layout back over
	        // the pad.
	        cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
        }
        
        Typeface helvetica = Typeface.createFromAsset(getAssets(), "fonts/Helvetica LT 55 Roman.ttf");
        slideText = (TextView)overlayView.findViewById(R.id.slide_text);
        slideText.setTypeface(this.robotoLight);
                
        final ImageView airButton = (ImageView)overlayView.findViewById(R.id.air_btn);
        // The setting is first written as the inverse of the button's selected state. Below API 17
        // the change is also broadcast and the button flips itself. From API 17, and only without
        // a pin, the airplane settings screen opens and the overlay is hidden; onResume shows it
        // again.
        airButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	              android.provider.Settings.System.putInt(getContentResolver(),Settings.Global.AIRPLANE_MODE_ON, v.isSelected() ? 0 : 1);
	              if( Build.VERSION.SDK_INT < 17 )
	              {
	            	//Old API !!! deprecated
	                Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
	                intent.putExtra("state", !v.isSelected());
	                IphoneLockscreenActivity.this.sendBroadcast(intent);
	                v.setSelected(v.isSelected() ? false : true);
	              }
	              else if (!pinEnabled)
	              {
	                // With a PIN, the settings stay shut until the lock screen is passed.
	                Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
	                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                startActivity(intent);
	                overlayView.setVisibility(View.INVISIBLE);
	              }			
			}
		});
        // The starting selection mirrors the stored setting, where 1 means on and a missing value
        // counts as off.
        airButton.setSelected(Settings.System.getInt(this.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1);
        
        final WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
       	final ImageView wifiButton = (ImageView)overlayView.findViewById(R.id.wifi_btn);
       	// The toggle is decided by the actual Wi-Fi state, not by the button. The selection is set
       	// to the requested state immediately, without waiting for the radio to change.
       	wifiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	        	if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
        			wifiManager.setWifiEnabled(false);
        			v.setSelected(false);
        		}
        		else {
        			wifiManager.setWifiEnabled(true);
        			v.setSelected(true);
        		}
			}
		});
        wifiButton.setSelected(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED);
        
        final ImageView bluetoothButton = (ImageView)overlayView.findViewById(R.id.bt_btn);      
        // Any exception while wiring the Bluetooth toggle hides the button. On a device without
        // Bluetooth getDefaultAdapter returns null, and the isEnabled call inside this block then
        // throws.
        try{
        	final BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        	
	        bluetoothButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (defaultAdapter.isEnabled()) {
						defaultAdapter.disable();
						v.setSelected(false);
					}
					else {
						defaultAdapter.enable();
						v.setSelected(true);
					}
				}
	        });
	        bluetoothButton.setSelected(defaultAdapter.isEnabled());
        }catch(Exception e){
        	bluetoothButton.setVisibility(View.GONE);
        }
        
        
        final AudioManager audioManager =(AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        final ImageView silentButton = (ImageView)overlayView.findViewById(R.id.silent_btn);
        // Only normal ringer mode counts as sound on. Normal switches to silent, and silent or
        // vibrate switches back to normal. The starting selection uses the same split.
        silentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (audioManager.getRingerMode()==AudioManager.RINGER_MODE_NORMAL) {
					audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
					v.setSelected(true);
				} else { 					
					audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
					v.setSelected(false);
				}
			}
        });
        silentButton.setSelected(audioManager.getRingerMode()==AudioManager.RINGER_MODE_SILENT || audioManager.getRingerMode()==AudioManager.RINGER_MODE_VIBRATE);
        
        SeekBar brightness = (SeekBar)overlayView.findViewById(R.id.brightness_slider);
        brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
	
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
	
			@Override
			public void onProgressChanged(SeekBar sb, int i, boolean b) {
				// only the user's own change is written; the progress set from the stored value is not
				if (!b) {
					return;
				}
				// Progress from 0 to 100 maps to a level from 0.01 to 1.0, so the screen never
				// goes fully dark. Progress 50 gives 0.5, stored as 127 on the system's 0-255
				// scale.
				float val = Math.max(0.01f, i / 100.0f);
				
				// Automatic brightness is switched to manual before the level is stored. The
				// window attribute applies the level to this activity's window straight away.
				try {
					if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
						Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);					
					}
					
					android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (int)(val * 255));
					
					WindowManager.LayoutParams params = IphoneLockscreenActivity.this.getWindow().getAttributes();				
					params.screenBrightness = val;
					
					IphoneLockscreenActivity.this.getWindow().setAttributes(params);
				} catch (Settings.SettingNotFoundException e) {}
			}
		});
        // The slider shows the stored level only in manual mode. For example, 204 on the 0-255
        // scale shows as 80. In automatic mode, or if a setting is missing, it keeps its layout
        // value.
        try {
        	if (Settings.System.getInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
        		brightness.setProgress((int)(Float.valueOf(Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS)) / 255.0f * 100));
        	}
		} catch (Settings.SettingNotFoundException e) {}
        
        
        final ImageView flashBtn = (ImageView)overlayView.findViewById(R.id.flash_btn);
        // Turning the torch on opens the camera if none is held and starts a preview in torch
        // mode. Turning it off sets the flash off, stops the preview and releases the camera in
        // finally, so the next press opens it fresh. Devices without a flash only get a message.
        flashBtn.setOnClickListener(new View.OnClickListener() {
        	@Override
    		public void onClick(View v) {
        		
        		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
        			if (cameraInstance == null) {
        				cameraInstance = Camera.open();
        			}
        			
        			if (!isTorchOn(v.getContext())) {
	        			v.setSelected(true);
	        			
	        			Camera.Parameters p = cameraInstance.getParameters();
	        			p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
	        			cameraInstance.setParameters(p);
	        			cameraInstance.startPreview();
        			}
        			else {
        				v.setSelected(false);
        				try {
        					Camera.Parameters p = cameraInstance.getParameters();
		        			p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		        			cameraInstance.setParameters(p);
		        			cameraInstance.stopPreview();
        				}
        				finally {
	        				// release the camera for other applications
			                cameraInstance.release();
			                cameraInstance = null;
        				}
        			}
        		}
        		else {
        			showToast("Flash not available");
        		}
    		}
        	
        	// The torch counts as on only while a camera is held and reports torch mode, so after
        	// a release it reads as off.
        	public boolean isTorchOn(Context context) {
        		return (
        			cameraInstance != null &&
        			Camera.Parameters.FLASH_MODE_TORCH.equals(cameraInstance.getParameters().getFlashMode())
        		);
        	}
        });
        
        final ImageView cameraButton2 = (ImageView)overlayView.findViewById(R.id.camera_btn2);
        // The panel is closed at once rather than animated. Then the capture intent starts and the
        // overlay is hidden; onActivityResult and onResume bring back the view and the layer.
        cameraButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				animateMove(controlCenterContainer, 0, screenHeight, false, hideControlCenter);
				
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(intent, 0);
				overlayView.setVisibility(View.INVISIBLE);
			}
		});
        
        final ImageView calculatorIcon = (ImageView)overlayView.findViewById(R.id.calc_btn);
        // Scans installed packages for a name containing "calcul" and launches the first that has
        // a launch intent, closing the panel and hiding the overlay. No match, or any exception,
        // ends with the message.
        calculatorIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					PackageManager packageManager = getPackageManager();
					List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES);
				    for (PackageInfo packageInfo : packages) {
				        if (packageInfo.packageName.toString().toLowerCase(Locale.ENGLISH).contains("calcul")) {
				            Intent launchIntent = packageManager.getLaunchIntentForPackage(packageInfo.packageName);
				            if (launchIntent != null) {
								startActivity(launchIntent);
				            	animateMove(controlCenterContainer, 0, screenHeight, false, hideControlCenter);
					        	overlayView.setVisibility(View.INVISIBLE);
				            	return;
				            }
				        }
				    }
				}
				catch (Exception e) {}
				
				showToast("No calculator app found.");
			}
		});
        
        final ImageView clockIcon = (ImageView)overlayView.findViewById(R.id.stopwatch_btn);
        // Same search as the calculator button, but for package names containing "clock".
        clockIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					PackageManager packageManager = getPackageManager();
					List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES);
				    for (PackageInfo packageInfo : packages) {
				        if (packageInfo.packageName.toString().toLowerCase(Locale.ENGLISH).contains("clock")) {
				            Intent launchIntent = packageManager.getLaunchIntentForPackage(packageInfo.packageName);
				            if (launchIntent != null) {
								startActivity(launchIntent);
				            	animateMove(controlCenterContainer, 0, screenHeight, false, hideControlCenter);
					        	overlayView.setVisibility(View.INVISIBLE);
				            	return;
				            }
				        }
				    }
				}
				catch (Exception e) {}
				
				showToast("No clock app found.");
			}
		});
        
        // Posted so it runs after layout, when the icon width is measured. Four columns get five
        // equal gaps: width 1080 and icon 150 give gaps of (1080 - 600) / 5 = 96, so x positions
        // 96, 342, 588 and 834. The second row reuses the same four columns.
        airButton.post(new Runnable() {
			@Override
			public void run() {
				int iconWidth = airButton.getWidth();
		        int margin = (screenWidth - iconWidth * 4) / 5;
		        airButton.setX(margin);
		        wifiButton.setX(margin * 2 + iconWidth);
		        bluetoothButton.setX(margin * 3 + iconWidth * 2);
		        silentButton.setX(margin * 4 + iconWidth * 3);
		        flashBtn.setX(margin);
		        cameraButton2.setX(margin * 4 + iconWidth * 3);
		        calculatorIcon.setX(margin * 2 + iconWidth * 1);
		        clockIcon.setX(margin * 3 + iconWidth * 2);
			} 
         });
        
        this.app = ((MyApplication)getApplication());
	    // Marks the lock screen as showing application-wide. unlock clears it again.
	    this.app.lockscreenShowing = true;
	}
	
	private Runnable afterPinHide = new Runnable() {
		@Override
		public void run() {
			if (animating) {
			}
		}
	};
	
	/**
	 * The final step of every panel close. It clears the open flag, hides the panel and restores
	 * the controls a pull hid. It runs on the UI thread: directly after a move without animation,
	 * or posted after an animation.
	 */
	private Runnable hideControlCenter = new Runnable() {
		
		@Override
		public void run() {
			controlCenterOpen = false;
			controlCenterContainer.setVisibility(View.GONE);
			controlCenterBtn.setVisibility(View.VISIBLE);
			animWrapper.setVisibility(View.VISIBLE);
			slideText.setVisibility(View.VISIBLE);
			overlayView.findViewById(R.id.camera_btn).setVisibility(View.VISIBLE);
			innerWrapper.invalidate();
		}
	};
  
	@SuppressLint("NewApi")
	public void refreshFocus() {
	}
    
    /**
     * The menu key is swallowed; every other key gets the default handling.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {        
        if (keyCode == KeyEvent.KEYCODE_MENU) {
        	return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
	public void onDestroy(){
        super.onDestroy();
        this.statusBarHelper.unregisterReceivers();
        // unlock() removes the overlay and finishes; any other destroy removes it here
        if (!isFinishing()) {
        	this.windowManager.removeView(overlayView);
        }
        // Releases the camera if the torch was still lit when the activity was destroyed.
        if (cameraInstance != null) {
        	cameraInstance.release();
        	cameraInstance = null;
        }
        
        this.lockState = -1;
    }
    
	/**
	 * An analytics session opens here and ends in onStop. The key comes from the application's
	 * config.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, app.getConfig().getString("flurry_key", "YOUR_FLURRY_API_KEY"));
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * While paused, the activity window is flagged to dismiss the keyguard and show over it, and
	 * the keyguard is disabled through a KeyguardLock.
	 */
	@Override
	protected void onPause() {		
		super.onPause();
		
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
		);
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
		);
		
		KeyguardManager.KeyguardLock keyguardLock = ((KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("keyguard");        
		keyguardLock.disableKeyguard();
		
		lockState = 0;
    }
	
	/**
	 * The overlay is shown again after the camera, settings or a launched app hid it, and the
	 * keyguard is disabled again. Threads that are still alive are not restarted; their update
	 * runs once now so the display is current at once.
	 */
	@Override
    public void onResume() {
        super.onResume();
        
        // Undoes the INVISIBLE set before starting the camera, the settings screen or another app.
        overlayView.setVisibility(View.VISIBLE);
        
        KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock lock = keyguardManager.newKeyguardLock("keyguard");
        lock.disableKeyguard();
        
        lockState = 1;
        
        if (clockThread == null || !clockThread.isAlive()) {
        	clockThread = new ClockTickThread();
        	clockThread.start();
        }
        else {
        	this.updateClock();
        }
        
        if (frameThread == null || !frameThread.isAlive()) {
        	frameThread = new FrameRotationThread();
        	frameThread.start();
        }
        else {
        	this.rotateFrames();
        }
    }
	

	/**
	 * Advances the frame strip about every 90 ms. The bitmap work always runs on the UI thread
	 * through runOnUiThread. isDestroyed requires API 17.
	 */
	public class FrameRotationThread extends Thread {
		public void run() {
			final Activity activity = IphoneLockscreenActivity.this;
			
			try {
				while (!activity.isFinishing() && !activity.isDestroyed()) {					
					activity.runOnUiThread(new Runnable() {
						public void run() {
							rotateFrames();
						}
					});
					
					long current = new Date().getTime();
					Thread.sleep(90);
				}
			}
			catch (InterruptedException e) {}
		}
	  }
	
	/**
	 * Updates the clock, then sleeps until one second past the next whole minute. At 42.5 seconds
	 * past a minute the remainder is 42500, so it sleeps 60000 - 42500 + 1000 = 18500 ms and wakes
	 * one second into the new minute.
	 */
	public class ClockTickThread extends Thread {
		public void run() {
			final Activity activity = IphoneLockscreenActivity.this;
			
			try {
				while (!activity.isFinishing() && !activity.isDestroyed()) {					
					activity.runOnUiThread(new Runnable() {
						public void run() {
							updateClock();
						}
					});
					
					long current = new Date().getTime();				
					Thread.sleep(60000 - (current % 60000) + 1000);
				}
			}
			catch (InterruptedException e) {}
		}
	  }
	
	/**
	 * Vibrates for 50 ms and plays the unlock sound if those preferences are set. It then clears
	 * the showing flag, removes the overlay and finishes, which makes isFinishing true for
	 * onDestroy.
	 */
	public void unlock() {
		// vibrate on screen unlock?
		SharedPreferences preferences = getSharedPreferences("lockscreen_settings", 0);
		if (preferences.getBoolean(getString(R.string.preferences_vibrate_key), false)) {
			((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
		}
		
		// play sound on screen unlock?
		if (preferences.getBoolean(getString(R.string.preferences_sound_key), false)) {
			// Each unlock creates its own player, which releases itself when playback completes.
			MediaPlayer unlockSound = MediaPlayer.create(this, R.raw.unlock);
			unlockSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			unlockSound.start();
		}
		
		this.app.lockscreenShowing = false;
		this.windowManager.removeView(overlayView);
		finish();
	}
	
	/**
	 * Lights the first n of the four dots when n digits have been entered. Without a pin it
	 * returns at once, and the dot views were never inflated.
	 */
	public void updatePinIndicators() {
		if (pinEnabled) {
			if (this.pinDigits.size() > 0) {
				((ImageView)overlayView.findViewById(R.id.pin_step_1)).setImageResource(R.drawable.pin_step_on);
			}
			else {
				((ImageView)overlayView.findViewById(R.id.pin_step_1)).setImageResource(R.drawable.pin_step_off);
			}
			
			if (this.pinDigits.size() > 1) {
				((ImageView)overlayView.findViewById(R.id.pin_step_2)).setImageResource(R.drawable.pin_step_on);
			}
			else {
				((ImageView)overlayView.findViewById(R.id.pin_step_2)).setImageResource(R.drawable.pin_step_off);
			}
			
			if (this.pinDigits.size() > 2) {
				((ImageView)overlayView.findViewById(R.id.pin_step_3)).setImageResource(R.drawable.pin_step_on);
			}
			else {
				((ImageView)overlayView.findViewById(R.id.pin_step_3)).setImageResource(R.drawable.pin_step_off);
			}
			
			if (this.pinDigits.size() > 3) {
				((ImageView)overlayView.findViewById(R.id.pin_step_4)).setImageResource(R.drawable.pin_step_on);
			}
			else {
				((ImageView)overlayView.findViewById(R.id.pin_step_4)).setImageResource(R.drawable.pin_step_off);
			}
		}
	}
	
	/**
	 * Sets the margins straight away and runs no completion step.
	 */
	public void moveView(View view, int left, int top) {		
		this.animateMove(view, left, top, false, null);
	}
	
	/**
	 * Places a view by margins: left is targetLeft, right is -targetLeft so the width holds, top
	 * is targetTop and bottom is 0. An animated move runs on a new thread. Every 15 ms it moves
	 * each margin a quarter of the remaining distance and posts the step to the UI thread.
	 * Example: left 0 to 1080 goes 270, 473, 625, and so on.
	 */
	public void animateMove(final View view, final int targetLeft, final int targetTop, final boolean animate, final Runnable afterAnimating) {
		final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		
		final int targetRight = -targetLeft;
		final int targetBottom = 0;
		
		if (animate) {
			// Set for this run. Clearing it, as any ACTION_MOVE does, ends the loop early.
			animating = true;
			final IphoneLockscreenActivity self = this;
			
			new Thread(new Runnable() {
				public void run() {					
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
					
					int topSource = params.topMargin;
					int bottomSource = params.bottomMargin;
					int leftSource = params.leftMargin;
					int rightSource = params.rightMargin;
					
					while (
						(topSource != targetTop || bottomSource != targetBottom || leftSource != targetLeft || rightSource != targetRight) &&
						animating
					) {
						// roundAway makes every step at least one pixel while any distance
						// remains, so the loop reaches the target exactly instead of stalling
						// short of it.
						topSource = topSource - IphoneLockscreenActivity.roundAway((topSource - targetTop) / 4.0);
						bottomSource = bottomSource - IphoneLockscreenActivity.roundAway((bottomSource - targetBottom) / 4.0);
						leftSource = leftSource - IphoneLockscreenActivity.roundAway((leftSource - targetLeft) / 4.0);
						rightSource = rightSource - IphoneLockscreenActivity.roundAway((rightSource - targetRight) / 4.0);
						
					    final int leftNow = leftSource;
					    final int topNow = topSource;
					    self.runOnUiThread(new Runnable() {
							public void run() {
								moveView(view, leftNow, topNow);
								// When the lock layout moves right, the wallpaper ratio and the
								// pin pad follow it, as in the swipe handler.
								if (view.getId() == R.id.lockscreen && leftNow >= 0) {	
									float currentRatio = (float)Math.min(screenWidth, Math.max(leftNow, 0)) / (float)screenWidth;
									innerWrapper.setRatio(currentRatio);
									if (pinEnabled) {
										moveView(pinContainer, -screenWidth + leftNow, topNow);
									}
								}
							}
						});
				    	
				    	try {
							Thread.sleep(15);
						} catch (InterruptedException e) {}
					}
					
					// If the loop was stopped early, the view is still placed at its target.
					if (topSource != targetTop || bottomSource != targetBottom || leftSource != targetLeft || rightSource != targetRight) {
					    self.runOnUiThread(new Runnable() {
							public void run() {
								moveView(view, targetLeft, targetTop);
								if (view.getId() == R.id.lockscreen && targetLeft >= 0) {	
									float currentRatio = (float)Math.min(screenWidth, Math.max(targetLeft, 0)) / (float)screenWidth;
									innerWrapper.setRatio(currentRatio);
									if (pinEnabled) {
										moveView(pinContainer, -screenWidth + targetLeft, targetTop);
									}
								}
							}
						});
					}
					
					// The completion step is posted after the last position update, so it runs
					// once the view has reached its target.
					if (afterAnimating != null) {
						self.runOnUiThread(afterAnimating);
					}
				}
			}).start();
		}
		else {			
			// Without animation the margins apply immediately, and afterAnimating runs on the
			// caller's thread before this returns.
			params.setMargins(targetLeft, targetTop, targetRight, targetBottom);
			view.setLayoutParams(params);
			
			if (afterAnimating != null) {
				afterAnimating.run();
			}
		}
	}
	
	/**
	 * Child i shows frame i. The last frame then moves to the front, so on the next tick each
	 * child shows what its left neighbour showed, and the bright frame moves one child to the
	 * right. animWrapper must have no more than 17 children.
	 */
	private void rotateFrames() {
		for (int i = 0; i < animWrapper.getChildCount(); i++) {
			((ImageView)animWrapper.getChildAt(i)).setImageBitmap(bitmapFrames.get(i));
		}
		
		// Index 16 is the last of the 17 frames built in onCreate. Removing it and inserting it at
		// 0 keeps the list length fixed.
		Bitmap removed = bitmapFrames.remove(16);
		bitmapFrames.add(0, removed);
	}
	
	/**
	 * Rebuilds the time and date text from the current Calendar. The weekday strip is restyled
	 * only when the day has changed since the last call.
	 */
	private void updateClock() {
		int hour;
		
		if (use24HourFormat) {
			hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		}
		else {
			// HOUR runs 0 to 11; a 12-hour clock reads its 0 as 12.
			hour = (Calendar.getInstance().get(Calendar.HOUR) + 11) % 12 + 1;
		}
		
		int minute = Calendar.getInstance().get(Calendar.MINUTE);
		int period = Calendar.getInstance().get(Calendar.AM_PM);
		// The pattern gives the full month name followed by the day number, with no padding.
		CharSequence dateString = DateFormat.format("MMMM d", new Date());
		
		if (use24HourFormat) {
			// The 24-hour form pads the hour to two digits and the 12-hour form does not, so 09:05
			// against 9:05.
			this.clockBig.setText(String.format("%02d:%02d", hour,minute));
			this.periodLabel.setVisibility(View.GONE);
		}
		else {
			this.clockBig.setText(String.format("%d:%02d", hour, minute));
			// AM_PM is 0 before noon and 1 after it.
			this.periodLabel.setText(period == 0 ? "AM" : "PM");
			this.periodLabel.setVisibility(View.VISIBLE);
		}
				
		this.dateText.setText(dateString);
		for (int i = 0; i < weekdayOrder.length; i++) {
			if (weekdayOrder[i] == Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
				
				// On a day change all seven labels are reset to light, unmarked and opaque. Then
				// the same today styling and fading as in onCreate is applied to the new index.
				if (todayIndex != i) {
					//clear previous styling
					for (int j = 0; j < 7; j++) {
						dayLabels[j].setTypeface(robotoLight);
						((ViewGroup)dayLabels[j].getParent()).getChildAt(0).setVisibility(View.INVISIBLE);
						dayLabels[j].setAlpha(1.0f);
					}
					
					todayIndex = i;
					
					dayLabels[todayIndex].setTypeface(robotoBold);
					
					((ViewGroup)dayLabels[todayIndex].getParent()).getChildAt(0).setVisibility(View.VISIBLE);
					
					Float currentOpacity = 0.8f;
					for (int j = todayIndex - 1; j >= 0; j--) {					
						dayLabels[j].setAlpha(currentOpacity.floatValue());
						
						if (currentOpacity > 0.3f) currentOpacity -= 0.2f;
					}
					
					currentOpacity = 0.8f;
					for (int j = todayIndex + 1; j <= 6; j++) {					
						dayLabels[j].setAlpha(currentOpacity.floatValue());
						
						if (currentOpacity > 0.3f) currentOpacity -= 0.2f;
					}
				}
				
				break;
			}
		}
	}
	
	/**
	 * Rounds away from zero: 2.25 becomes 3 and -2.25 becomes -3. Only an exact 0 gives 0.
	 */
	public static int roundAway(double number) {
		if (number == 0) return 0;
		
		if (number > 0) return (int)Math.ceil(number);
		return (int)Math.floor(number);
	}
	
	/**
	 * Depth-first search. A ViewGroup child is searched and also checked against the class name
	 * itself.
	 */
	private static ArrayList<View> findChildrenByClass(ViewGroup viewGroup, String classType) {
	    ArrayList<View> buttons = new ArrayList<View>();
	    int i  = 0;
	    int childCount = viewGroup.getChildCount();
	    for (i = 0; i < childCount; i++) {
	        View child = viewGroup.getChildAt(i);
	        if (child instanceof ViewGroup) {
	            buttons.addAll(findChildrenByClass((ViewGroup)child, classType));
	        }
	        
	        // collect children of the requested class
            String className = child.getClass().getName();
            if (className != null && className.equals(classType)) {
            	buttons.add(child);
            }
	    }
	    
	    return buttons;
	}

	/**
	 * Stack's iterator walks from the bottom, so digits come out in tap order: pushes of 1, 2, 3
	 * and 4 give "1234".
	 */
	private static String joinPin(Stack<Integer> digits) {
		String val = "";
		
		Iterator<Integer> iter = digits.iterator();
		while (iter.hasNext()) {
			val = val + Integer.toString(iter.next());
		}
		
		return val;
	}
	
	/**
	 * Decodes the stored path through BitmapUtil with the same bounds as the asset case. The
	 * result is center-cropped to the screen size unless it already matches exactly.
	 */
	private Bitmap loadWallpaper(String assetFileName) throws IOException {
		final int width = this.screenWidth;
		final int height = this.screenHeight;
		
		Bitmap cropped;
		Bitmap decoded = BitmapUtil.decodeFileOriented(
			Math.max(screenWidth, screenHeight), 
			screenWidth * screenHeight, 
			assetFileName, 
			null
		);
		
		// A null decode gives a blank screen-sized bitmap rather than an exception, so the
		// caller's main_bg fallback does not run in that case.
		if (decoded == null) {
			cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		else {
			final int decodedWidth = decoded.getWidth();
			final int decodedHeight = decoded.getHeight();
			
			
			if (decodedWidth == width && decodedHeight == height) {
				cropped = decoded;
			}
			else {
				cropped = BitmapUtil.cropCenter(
						matrix,
						decoded,
						width,
						height,
						true,
						true
			    );
			}
		}
		
		return cropped;
	}
	
	/**
	 * Used by cropCenter in loadWallpaper. Field initializers run when the object is built, before
	 * onCreate, so it is set by the time it is used.
	 */
	private final Matrix matrix = new Matrix();
	
	/**
	 * Renders the drawable at its intrinsic size into a new ARGB bitmap. A drawable with no
	 * intrinsic size reports -1, and createBitmap throws for that.
	 */
	public Bitmap drawableToBitmap (Drawable drawable) {
	    Bitmap bitmap = Bitmap.createBitmap(
    		drawable.getIntrinsicWidth(), 
    		drawable.getIntrinsicHeight(),
    	    Bitmap.Config.ARGB_8888
		);
	    
	    Canvas canvas = new Canvas(bitmap);
	    // A drawable paints only inside its bounds, so the bounds must cover the bitmap before
	    // drawing.
	    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	    drawable.draw(canvas);

	    return bitmap;
	}
	
	/**
	 * Shows a message inside the overlay. A label is added hidden and placed once its width is
	 * known after layout. It then fades in over one second and out over another, and finally
	 * removes itself.
	 */
	private void showToast(String str) {
		final TextView toast = new TextView(this.getApplicationContext());
		toast.setText(str);
		toast.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		toast.setGravity(Gravity.CENTER_HORIZONTAL);
		toast.setBackgroundColor(Color.WHITE);
		toast.setTextColor(Color.BLACK);
		toast.setTypeface(robotoLight);
		toast.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		// The label stays hidden until the posted step has positioned it, so it never appears in
		// the wrong place first.
		toast.setVisibility(View.INVISIBLE);
		overlayView.addView(toast);		
		
		// fillAfter keeps the full opacity once the fade-in ends. The fade-out then starts from
		// its end callback.
		final AlphaAnimation fadeIn = new AlphaAnimation(0.1f, 1.0f);
		fadeIn.setDuration(1000);
		fadeIn.setFillAfter(true);
		fadeIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {				
				AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
				fadeOut.setDuration(1000);
				fadeOut.setFillAfter(true);
				fadeOut.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						overlayView.removeView(toast);
					}
				});
				
				toast.startAnimation(fadeOut);
			}
		});
		
		
		// Posted so the label's measured width is available. The margin screenWidth / 2 - width /
		// 2 centers it horizontally.
		toast.post(new Runnable() {
			@Override
			public void run() {
				// The label normally sits just below title_container, at 1.1 times its height. If
				// that throws, it goes to screenHeight minus 1.4 times the control center height:
				// with 1920 and 600 that puts the top at 1080.
				try {
					((RelativeLayout.LayoutParams)toast.getLayoutParams()).setMargins(
						screenWidth / 2 - toast.getWidth() / 2, 
						(int)(overlayView.findViewById(R.id.title_container).getHeight() * 1.1f), 
						0, 
						0
					);
				}
				catch (Exception e) {
					((RelativeLayout.LayoutParams)toast.getLayoutParams()).setMargins(
						screenWidth / 2 - toast.getWidth() / 2, 
						screenHeight - (int)(overlayView.findViewById(R.id.control_center_container).getHeight() * 1.4f), 
						0, 
						0
					);
				}
				
				toast.setPadding(8, 8, 8, 8);
				toast.requestLayout();
				toast.setVisibility(View.VISIBLE);
				toast.startAnimation(fadeIn);
			}
		});
		
	}
}
