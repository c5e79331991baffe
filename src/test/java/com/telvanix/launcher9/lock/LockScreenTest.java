/*
 * Tests the lock screen end to end under Robolectric. Each test stores its preferences, then
 * lock() sends boot-completed, starts MainService with the intent that boot produced, sends
 * screen-off and builds the single IphoneLockscreenActivity that results. The helpers read views
 * through the static IphoneLockscreenActivity.overlayView, so every check goes through the overlay
 * rather than through the activity's own content. Swipes and key presses are raw MotionEvents
 * dispatched to views, and HomeStart.settle() is called after a release, before the state that
 * follows it is read. lock() sets the controller, which tests then use to drive pause, stop and
 * destroy.
 */
package com.telvanix.launcher9.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvanix.launcher9.HomeStart;
import com.telvanix.launcher9.MyApplication;
import com.telvanix.launcher9.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

	/**
	 * The application singleton: preferences, broadcasts, started services and started activities
	 * all go through it, and its lockscreenShowing flag tells whether the lock is up.
	 */
	private MyApplication app;
	/**
	 * Null until lock() has run; tests that later take the activity through pause, stop or destroy
	 * use it.
	 */
	private ActivityController<IphoneLockscreenActivity> controller;

	@Before
	public void setUp() {
		app = MyApplication.getInstance();
	}

	/** Boot, then the screen goes off: the lock screen opens once, as the services hand it on. */
	private IphoneLockscreenActivity lock() {
		// The lock must be enabled in these preferences before boot; the other options are written
		// to lockscreen_settings by each test before it calls lock().
		app.getSharedPreferences("gogonea", 0).edit().putBoolean(app.getString(R.string.preferences_lock_enabled_key), true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Broadcasts are delivered only when the main looper runs, so without this idle
		// MainService has not been started yet and getNextStartedService gives null.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(MainService.class.getName(), service.getComponent().getClassName());
		// The service is started twice with the same intent, and the check below finds only one
		// started activity, so a repeated start must not open a second lock screen.
		Robolectric.buildService(MainService.class, service).create().startCommand(0, 1).startCommand(0, 2);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(IphoneLockscreenActivity.class.getName(), shown.getComponent().getClassName());
		// getNextStartedActivity takes the intent off the queue, so null here means the screen-off
		// opened exactly one activity.
		assertNull(shadowOf(app).getNextStartedActivity());
		// Builds the activity from the very intent that was started, so its extras reach it, and
		// runs it through create, start and resume.
		controller = Robolectric.buildActivity(IphoneLockscreenActivity.class, shown).setup();
		return controller.get();
	}

	private static View find(int id) {
		// Reads from the static overlayView, so this works only after lock() and sees the overlay
		// of the most recently built activity.
		return IphoneLockscreenActivity.overlayView.findViewById(id);
	}

	private static String text(int id) {
		return ((TextView) find(id)).getText().toString();
	}

	private static int image(int id) {
		// Gives the resource id that the drawable was loaded from, through Robolectric's drawable
		// shadow, so tests compare ids rather than pixels.
		return shadowOf(((ImageView) find(id)).getDrawable()).getCreatedFromResId();
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time, event time and meta state are all 0; x and y are relative to the view that
		// receives the event.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private static String toastText() {
		// Walks the overlay's children from last to first, so the most recently added TextView
		// wins; gives null when the overlay has no direct TextView child.
		for (int i = IphoneLockscreenActivity.overlayView.getChildCount() - 1; i >= 0; i--) {
			View child = IphoneLockscreenActivity.overlayView.getChildAt(i);
			if (child instanceof TextView) {
				return ((TextView) child).getText().toString();
			}
		}
		return null;
	}

	@Test
	public void bootThenScreenOffShowsTheLockScreen() {
		// Sent as sticky before lock(), so the activity sees level 37 and charging as soon as it
		// registers for battery changes.
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra("level", 37);
		battery.putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING);
		app.sendStickyBroadcast(battery);
		IphoneLockscreenActivity activity = lock();

		Date now = new Date();
		// With no time format stored, the clock shows 24-hour time and the AM/PM label is hidden.
		assertEquals(new SimpleDateFormat("HH:mm").format(now), text(R.id.clock_big));
		assertEquals(View.GONE, find(R.id.period).getVisibility());
		assertEquals(android.text.format.DateFormat.format("MMMM d", now).toString(), text(R.id.date));
		int[] days = {R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday, R.id.saturday, R.id.sunday};
		int bold = 0;
		for (int id : days) {
			TextView day = (TextView) find(id);
			// A day counts as marked when the first child of its parent is visible; exactly one
			// day may be marked, and it must be today in its shortest form.
			if (((ViewGroup) day.getParent()).getChildAt(0).getVisibility() == View.VISIBLE) {
				bold++;
				assertEquals(android.text.format.DateUtils.getDayOfWeekString(Calendar.getInstance().get(Calendar.DAY_OF_WEEK),
						android.text.format.DateUtils.LENGTH_SHORTEST), day.getText().toString());
			}
		}
		assertEquals(1, bold);

		assertEquals("37%", text(R.id.battery_level));
		// The expected fill is 27 dp turned into pixels and truncated, then scaled by the level in
		// integer math: at 160 dpi that is 27 * 37 / 100 = 9.
		assertEquals((int) (27 * app.getResources().getDisplayMetrics().densityDpi / 160f) * 37 / 100, find(R.id.battery_icon_bg).getLayoutParams().width);
		assertEquals(R.drawable.battery_charge_on, image(R.id.battery_charge));

		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Set after the activity is up, so these checks pass only if the activity listens for
		// signal changes; a GSM RSSI of -103 must light the second bar but not the third.
		shadowOf(phone).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
				(android.telephony.CellSignalStrength) CellSignalStrengthGsmBuilder.newBuilder().setRssi(-103).build())).build());
		assertEquals("No Network", text(R.id.operator_name));
		assertEquals(R.drawable.signal_on, image(R.id.signal_level_2));
		assertEquals(R.drawable.signal_off, image(R.id.signal_level_3));

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// With a connected Wi-Fi network now active, this broadcast makes the activity show the
		// Wi-Fi icon once the looper has run.
		app.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, find(R.id.wifi_icon).getVisibility());
		// True while the lock is up; the swipe test shows that an unlock clears it.
		assertTrue(app.lockscreenShowing);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void twelveHourClockReadsTwelveAtNoon() {
		app.getSharedPreferences("lockscreen_settings", 0).edit().putString(app.getString(R.string.preferences_time_format_key), "12").commit();
		// A time zone in which it is now between 12:00 and 12:59.
		TimeZone zone = TimeZone.getDefault();
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// The offset is (12 − current UTC hour) hours, so local time falls in the noon hour: at
		// 15:40 UTC it is −3 h, giving 12:40, and at 03:10 UTC it is +9 h, giving 12:10.
		TimeZone.setDefault(new SimpleTimeZone((12 - utc.get(Calendar.HOUR_OF_DAY)) * 3600000, "noon"));
		try {
			lock();
			Date now = new Date();
			assertEquals(new SimpleDateFormat("h:mm").format(now), text(R.id.clock_big));
			// In the noon hour a 12-hour clock must read 12, not 0, and the period must be PM.
			assertTrue(text(R.id.clock_big).startsWith("12:"));
			assertEquals(View.VISIBLE, find(R.id.period).getVisibility());
			assertEquals("PM", text(R.id.period));
		} finally {
			// Restored even when an assertion fails, so later tests run in the real default zone.
			TimeZone.setDefault(zone);
		}
	}

	/**
	 * Native graphics make drawing, JPEG encoding and decoding work on real pixels, which the
	 * colour checks need.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aCustomWallpaperShowsTurnedByItsExifTagAndCroppedToTheScreen() throws Exception {
		// Stored red on the left and blue on the right, tagged to be turned a quarter clockwise.
		Bitmap picture = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		Canvas left = new Canvas(picture);
		left.clipRect(0, 0, 320, 400);
		left.drawColor(Color.RED);
		File file = new File(app.getFilesDir(), "wallpaper.jpg");
		FileOutputStream out = new FileOutputStream(file);
		// JPEG is lossy, so the colour checks below use thresholds rather than exact values.
		picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		ExifInterface exif = new ExifInterface(file.getPath());
		// The tag is written after compressing, because Bitmap.compress writes no EXIF data;
		// saveAttributes rewrites the file with it.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		app.getSharedPreferences("lockscreen_settings", 0).edit()
				.putString(app.getString(R.string.preferences_lock_wallpaper_key), "custom")
				.putString(app.getString(R.string.preferences_lock_wallpaper_custom_key), file.getPath()).commit();

		IphoneLockscreenActivity activity = lock();
		Bitmap shown = ((BitmapDrawable) find(R.id.inner_wrapper).getBackground()).getBitmap();
		// The shown bitmap matches the display exactly, so the picture has been scaled and cropped
		// to the screen.
		assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth(), shown.getWidth());
		assertEquals(activity.getWindowManager().getDefaultDisplay().getHeight(), shown.getHeight());
		// Turned, the left half is on top.
		int top = shown.getPixel(shown.getWidth() / 4, shown.getHeight() / 4);
		int bottom = shown.getPixel(shown.getWidth() / 4, shown.getHeight() * 3 / 4);
		assertTrue(Color.red(top) > 200 && Color.blue(top) < 50);
		assertTrue(Color.blue(bottom) > 200 && Color.red(bottom) < 50);
	}

	@Test
	public void aLongSwipeUnlocksAndAShortOneSpringsBack() throws Exception {
		IphoneLockscreenActivity activity = lock();
		View outer = find(R.id.outer_wrapper);
		View lockscreen = find(R.id.lockscreen);
		int width = activity.getWindowManager().getDefaultDisplay().getWidth();

		// The lockscreen's left margin follows the finger's horizontal travel: on a 320-pixel
		// display a 30% drag gives a margin of 96.
		touch(outer, MotionEvent.ACTION_DOWN, 10, 100);
		touch(outer, MotionEvent.ACTION_MOVE, 10 + width * 0.3f, 100);
		assertEquals((int) (width * 0.3f), ((RelativeLayout.LayoutParams) lockscreen.getLayoutParams()).leftMargin);
		// Released at 30%, the panel returns to a margin of 0 once settled, and the activity
		// stays.
		touch(outer, MotionEvent.ACTION_UP, 10 + width * 0.3f, 100);
		HomeStart.settle();
		assertEquals(0, ((RelativeLayout.LayoutParams) lockscreen.getLayoutParams()).leftMargin);
		assertFalse(activity.isFinishing());

		// A 60% release unlocks at once, with no move event and no settling, so the unlock
		// threshold lies between 30% and 60% of the width.
		touch(outer, MotionEvent.ACTION_DOWN, 10, 100);
		touch(outer, MotionEvent.ACTION_UP, 10 + width * 0.6f, 100);
		assertTrue(activity.isFinishing());
		assertFalse(app.lockscreenShowing);
		controller.pause().stop().destroy();
	}

	private void press(String digit) {
		// Searches the first ten keys of the keypad for the given label and presses that key with
		// a down and an up touch; a label that matches no key is silently skipped.
		for (int i = 0; i < 10; i++) {
			ViewGroup keys = (ViewGroup) find(R.id.pin_btn_container);
			Button key = (Button) keys.getChildAt(i);
			if (key.getText().toString().equals(digit)) {
				touch(key, MotionEvent.ACTION_DOWN, 1, 1);
				touch(key, MotionEvent.ACTION_UP, 1, 1);
				return;
			}
		}
	}

	@Test
	public void withAPinTheSwipeShowsTheKeypad() throws Exception {
		// With a PIN of 2580 stored, a long swipe reveals the keypad instead of unlocking.
		app.getSharedPreferences("lockscreen_settings", 0).edit()
				.putBoolean(app.getString(R.string.preferences_lock_pin_enabled_key), true)
				.putString(app.getString(R.string.preferences_lock_pin_value_key), "2580").commit();
		IphoneLockscreenActivity activity = lock();
		// With a PIN set and before any unlock, the airplane button starts nothing and the overlay
		// stays up.
		find(R.id.air_btn).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(View.VISIBLE, IphoneLockscreenActivity.overlayView.getVisibility());

		View outer = find(R.id.outer_wrapper);
		int width = activity.getWindowManager().getDefaultDisplay().getWidth();
		touch(outer, MotionEvent.ACTION_DOWN, 10, 100);
		touch(outer, MotionEvent.ACTION_UP, 10 + width * 0.7f, 100);
		HomeStart.settle();
		assertFalse(activity.isFinishing());
		assertEquals(View.VISIBLE, find(R.id.pin_container).getVisibility());

		for (String digit : new String[] {"1", "2", "3"}) {
			press(digit);
		}
		// Each digit lights one step indicator, so after three digits the third is on.
		assertEquals(R.drawable.pin_step_on, image(R.id.pin_step_3));
		press("4");
		// The fourth digit completes a wrong PIN: a message appears in the overlay and the
		// indicators go back to off.
		assertEquals("Wrong pin!", toastText());
		assertEquals(R.drawable.pin_step_off, image(R.id.pin_step_1));

		find(R.id.cancel_btn).performClick();
		HomeStart.settle();
		// Cancel returns the lockscreen panel to its resting margin of 0.
		assertEquals(0, ((RelativeLayout.LayoutParams) find(R.id.lockscreen).getLayoutParams()).leftMargin);

		touch(outer, MotionEvent.ACTION_DOWN, 10, 100);
		touch(outer, MotionEvent.ACTION_UP, 10 + width * 0.7f, 100);
		HomeStart.settle();
		for (String digit : new String[] {"2", "5", "8", "0"}) {
			press(digit);
		}
		// The right PIN finishes the activity as soon as its fourth digit is pressed, with no
		// confirm key.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theControlCenterOpensAndItsButtonsAct() {
		// Manual mode and a level of 128 are stored before lock(), so the slider starts from them.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
		IphoneLockscreenActivity activity = lock();
		// Showing the stored brightness on the slider writes nothing back.
		assertEquals(128, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
		View outer = find(R.id.outer_wrapper);
		// Touching the handle and then dragging up on the outer wrapper, from y 460 to 0, opens
		// the control center.
		touch(find(R.id.control_center_btn), MotionEvent.ACTION_DOWN, 1, 1);
		touch(outer, MotionEvent.ACTION_DOWN, 100, 460);
		touch(outer, MotionEvent.ACTION_MOVE, 100, 0);
		touch(outer, MotionEvent.ACTION_UP, 100, 0);
		assertEquals(View.VISIBLE, find(R.id.control_center_container).getVisibility());

		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		boolean wifiWas = wifi.isWifiEnabled();
		// The Wi-Fi button flips the adapter from whatever state it had, and the button's selected
		// state follows.
		find(R.id.wifi_btn).performClick();
		assertEquals(!wifiWas, wifi.isWifiEnabled());
		assertEquals(!wifiWas, find(R.id.wifi_btn).isSelected());

		boolean bluetoothWas = BluetoothAdapter.getDefaultAdapter().isEnabled();
		find(R.id.bt_btn).performClick();
		assertEquals(!bluetoothWas, BluetoothAdapter.getDefaultAdapter().isEnabled());

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The ringer is set to normal first, so the silent button's effect can be checked.
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		find(R.id.silent_btn).performClick();
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

		find(R.id.air_btn).performClick();
		// getNextStartedActivity consumes this intent, so the camera check below sees only the
		// camera's; pause and resume then mimic coming back from the settings screen.
		assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		controller.pause().resume();

		find(R.id.brightness_slider).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		// One key step to the right writes the new brightness straight to the system setting, so
		// 128 becomes 130.
		assertEquals(130, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		find(R.id.flash_btn).performClick();
		// With the flash feature declared, the flash button turns on and marks itself selected.
		assertTrue(find(R.id.flash_btn).isSelected());

		// Packages that match but have no launch intent are passed over.
		for (String name : new String[] {"com.example.calculator.widget", "com.example.clock.widget"}) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		find(R.id.calc_btn).performClick();
		// Neither installed package has a launch intent, so the calculator button shows a message
		// in the overlay, and the overlay stays visible.
		assertEquals("No calculator app found.", toastText());
		assertEquals(View.VISIBLE, IphoneLockscreenActivity.overlayView.getVisibility());
		find(R.id.stopwatch_btn).performClick();
		assertEquals("No clock app found.", toastText());

		find(R.id.camera_btn2).performClick();
		// The camera button starts an image-capture intent.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void destroyedWithoutAnUnlockItLetsGoOfItsOverlayTorchAndSignalListener() {
		IphoneLockscreenActivity activity = lock();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		find(R.id.flash_btn).performClick();
		// The private camera field is read by reflection so that its release can be checked after
		// destroy.
		Camera torch = ReflectionHelpers.getField(activity, "cameraInstance");
		View overlay = IphoneLockscreenActivity.overlayView;
		TextView operator = (TextView) find(R.id.operator_name);
		assertTrue(overlay.isAttachedToWindow());

		// The activity is destroyed without an unlock; once the looper has run, the overlay must
		// be off the window and the camera released.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(overlay.isAttachedToWindow());
		assertTrue(shadowOf(torch).isReleased());
		// The label is cleared and a new signal strength is pushed; a listener that was still
		// registered would rewrite the operator name, so an empty label proves it was removed.
		operator.setText("");
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setSignalStrength(SignalStrengthBuilder.newBuilder().build());
		assertEquals("", operator.getText().toString());
	}
}
