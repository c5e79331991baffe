/*
 * Robolectric tests of the notification service, the MoreActivity control panel and BoostActivity.
 * The helpers turn views and shadows into plain values: which drawable an image came from, whether
 * a toggle image is lit, and the saved intent of a PendingIntent the app already made. They also
 * build synthetic taps, key presses and battery or memory states. Each test acts through
 * broadcasts, touches or activity launches, then idles the main looper before reading back the
 * notification, the system settings, the started activities or the latest toast.
 */
package com.galvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvanix.launcher9.HomeStart;
import com.telvanix.launcher9.MyApplication;
import com.telvanix.launcher9.R;
import com.telvanix.launcher9.launcher.Home;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics give real bitmaps, so lit can read their pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanelTest {

	private MyApplication app;
	private WifiManager wifi;

	@Before
	public void setUp() {
		// The test runner creates the application before each test, so its onCreate has already
		// set the singleton.
		app = MyApplication.getInstance();
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	}

	private static void up(View view) {
		// Sends a lone ACTION_UP at (1, 1); the tests treat a release as a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static int image(View root, int id) {
		// Returns the resource id the shown drawable was created from, so an assertion names the
		// drawable rather than its pixels.
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The notification as it shows now. */
	private View notificationView() {
		// Runs posted work first, so the notification reflects the latest broadcast.
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the notification posted under id 1313, which must be ongoing.
		Notification notification = shadowOf(manager).getNotification(1313);
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Inflating the RemoteViews gives real views to query.
		return notification.contentView.apply(app, new FrameLayout(app));
	}

	private static boolean lit(View root, int id) {
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) root.findViewById(id)).getDrawable()).getBitmap();
		// A toggle counts as on when the centre pixel is pure white.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == Color.WHITE;
	}

	/** The broadcast that a toggle of the notification sends, token included. */
	private Intent toggle(String action, int requestCode) {
		// FLAG_NO_CREATE only fetches a PendingIntent the app already made with this request code,
		// so its saved intent carries whatever token the service put in.
		PendingIntent sent = PendingIntent.getBroadcast(app, requestCode,
				new Intent(action).setPackage(app.getPackageName()), PendingIntent.FLAG_NO_CREATE);
		return shadowOf(sent).getSavedIntent();
	}

	private static void keyRight(SeekBar slider) {
		// Delivers one D-pad step right straight to the slider.
		slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
	}

	private Intent homeEntry(int requestCode) {
		// Same lookup, for the activity PendingIntents that open Home.
		PendingIntent sent = PendingIntent.getActivity(app, requestCode, new Intent(app, Home.class), PendingIntent.FLAG_NO_CREATE);
		return shadowOf(sent).getSavedIntent();
	}

	private void battery(int level, int status) {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
		battery.putExtra(BatteryManager.EXTRA_STATUS, status);
		// A plain, non-sticky broadcast: only receivers registered at that moment get it.
		app.sendBroadcast(battery);
	}

	@Test
	public void theNotificationFollowsTheBatteryAndItsTogglesNeedTheToken() {
		// setup runs create, start and resume.
		Robolectric.buildActivity(Home.class).setup();
		// Home's onCreate starts NotificationService before ParseService, so the first started
		// service is NotificationService.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
		// Home starts it each time Home is created; a tap still acts once.
		Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1).startCommand(0, 2);

		// 72 shows level_5 and 71 shows level_4, the edge between the two bands.
		battery(72, BatteryManager.BATTERY_STATUS_DISCHARGING);
		View view = notificationView();
		assertEquals("72%", ((TextView) view.findViewById(R.id.battery_text)).getText().toString());
		assertEquals(R.drawable.notif_battery_level_5, image(view, R.id.battery_image));
		battery(71, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals(R.drawable.notif_battery_level_4, image(notificationView(), R.id.battery_image));
		// A full status wins over a 7 % level and shows the charging frame.
		battery(7, BatteryManager.BATTERY_STATUS_FULL);
		assertEquals(R.drawable.notif_charging_frame, image(notificationView(), R.id.battery_image));
		battery(95, BatteryManager.BATTERY_STATUS_CHARGING);
		assertEquals(R.drawable.notif_charging_6, image(notificationView(), R.id.battery_image));

		// A toggle broadcast without the service's token does nothing.
		boolean wifiWas = wifi.isWifiEnabled();
		app.sendBroadcast(new Intent("wifiIntent").setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(wifiWas, wifi.isWifiEnabled());
		app.sendBroadcast(toggle("wifiIntent", 2));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(!wifiWas, wifi.isWifiEnabled());
		// The state-change broadcast makes the service redraw the wifi image.
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		assertEquals(!wifiWas, lit(notificationView(), R.id.wifi_image));

		// The torch toggle is tested with a flash reported as present.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		app.sendBroadcast(new Intent("torchIntent").setPackage(app.getPackageName()));
		assertFalse(lit(notificationView(), R.id.torch_image));
		// The torch answers to request code 1, wifi to 2 and data to 3. Two tokened taps turn the
		// torch on, then off.
		app.sendBroadcast(toggle("torchIntent", 1));
		assertTrue(lit(notificationView(), R.id.torch_image));
		app.sendBroadcast(toggle("torchIntent", 1));
		assertFalse(lit(notificationView(), R.id.torch_image));

		// This platform has no hidden mobile data switch, so the toggle opens the system's screen.
		app.sendBroadcast(new Intent("dataIntent").setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		// An untokened data broadcast starts nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
		app.sendBroadcast(toggle("dataIntent", 3));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

		// More, Boost and Offers open Home, which opens what each asks for.
		Home home = Robolectric.buildActivity(Home.class, homeEntry(8)).setup().get();
		assertEquals(MoreActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home = Robolectric.buildActivity(Home.class, homeEntry(7)).setup().get();
		assertEquals(BoostActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home = Robolectric.buildActivity(Home.class, homeEntry(6)).setup().get();
		Intent offers = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, offers.getAction());
		assertTrue(offers.getDataString().startsWith("market://"));
	}

	@Test
	public void theControlPanelShowsAndTogglesEachState() {
		// Sets a known start: manual brightness at 128, no auto-rotate, normal ringer and wifi
		// off.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
		Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		wifi.setWifiEnabled(false);
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		// Showing the stored brightness on the slider writes nothing back.
		more.onWindowFocusChanged(true);
		assertEquals(128, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));

		// more_wifi_2 is the off image and more_wifi the on one.
		assertEquals(R.drawable.more_wifi_2, image(more.getWindow().getDecorView(), R.id.wifi));
		up(more.findViewById(R.id.wifiWrapper));
		assertTrue(wifi.isWifiEnabled());
		assertEquals(R.drawable.more_wifi, image(more.getWindow().getDecorView(), R.id.wifi));

		boolean bluetoothWas = BluetoothAdapter.getDefaultAdapter().isEnabled();
		up(more.findViewById(R.id.blueWrapper));
		assertEquals(!bluetoothWas, BluetoothAdapter.getDefaultAdapter().isEnabled());

		up(more.findViewById(R.id.airplaneWrapper));
		// The airplane tile both writes the setting and opens the airplane settings screen.
		assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0));
		assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(more).getNextStartedActivity().getAction());

		assertEquals(R.drawable.more_rotation_2, image(more.getWindow().getDecorView(), R.id.rotation));
		up(more.findViewById(R.id.rotationWrapper));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(MoreActivity.isAutoRotateEnabled(app));
		assertEquals(R.drawable.more_rotation, image(more.getWindow().getDecorView(), R.id.rotation));

		TextView sound = (TextView) more.findViewById(R.id.soundtext);
		assertEquals("Sound", sound.getText().toString());
		// Each tap steps the ringer on: Sound, Vibrate, Mute, then Sound again.
		String[] cycle = {"Vibrate", "Mute", "Sound"};
		int[] modes = {AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_NORMAL};
		for (int i = 0; i < cycle.length; i++) {
			up(more.findViewById(R.id.soundWrapper));
			assertEquals(cycle[i], sound.getText().toString());
			assertEquals(modes[i], audio.getRingerMode());
		}

		SeekBar slider = (SeekBar) more.findViewById(R.id.brightness_slider);
		// A stored 128 shows as 50 on the slider, and one step right stores 130.
		assertEquals(50, slider.getProgress());
		keyRight(slider);
		assertEquals(130, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
		up(more.findViewById(R.id.autoWrapper));
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
				Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
		assertEquals(R.drawable.more_auto_brightness, image(more.getWindow().getDecorView(), R.id.autobrightness));
		// With auto brightness on, touching the slider only shows a warning, and the next key step
		// leaves 130 stored.
		up(slider);
		assertEquals("Please disable auto brightness", ShadowToast.getTextOfLatestToast());
		keyRight(slider);
		assertEquals(130, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));

		// The remaining tiles just open their system settings screens.
		up(more.findViewById(R.id.more_settings_btn));
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(more).getNextStartedActivity().getAction());
		up(more.findViewById(R.id.gpsWrapper));
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(more).getNextStartedActivity().getAction());
		up(more.findViewById(R.id.dataWrapper));
		assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(more).getNextStartedActivity().getAction());
	}

	@Test
	public void withoutBluetoothTheTileIsDimmedAndNotWired() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		// Without an adapter the tile shows at 0.2 alpha, and a tap on it must not throw.
		assertEquals(0.2f, more.findViewById(R.id.blueWrapper).getAlpha(), 0.001f);
		up(more.findViewById(R.id.blueWrapper));
	}

	private static ActivityManager.RunningAppProcessInfo process(String name) {
		// Builds a process record with only its name set.
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		info.processName = name;
		return info;
	}

	private void availableMemory(ActivityManager manager, long bytes) {
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = bytes;
		// This is what getMemoryInfo reports until it is changed again.
		shadowOf(manager).setMemoryInfo(memory);
	}

	@Test
	public void boostKillsOtherAppsAndReportsTheMemoryFreedOncePerDelay() throws Exception {
		ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		// Lists another app, the system process and this app; only the first one must be killed.
		processes.add(process("com.example.game"));
		processes.add(process("android"));
		processes.add(process(app.getPackageName()));
		shadowOf(manager).setProcesses(processes);
		availableMemory(manager, 100L * 1024 * 1024);

		Intent boost = new Intent(app, BoostActivity.class).putExtra("fromwidget", false);
		BoostActivity activity = Robolectric.buildActivity(BoostActivity.class, boost).create().get();
		// The shadow records the package last passed to killBackgroundProcesses.
		assertEquals("com.example.game", shadowOf(manager).getBackgroundPackage());
		long delay = app.getSharedPreferences("CACHE", 0).getLong("delay", 0);
		// The stored delay is at least 90 and under 290 seconds.
		assertTrue(delay >= 90000 && delay < 290000);
		// Available memory rises from 100 to 150 MB before the report, so the toast reports 50 MB
		// freed.
		availableMemory(manager, 150L * 1024 * 1024);
		HomeStart.settle();
		assertTrue(activity.isFinishing());
		assertEquals("Amazing optimization:  50 MB RAM freed", ShadowToast.getTextOfLatestToast());

		// A second boost inside the delay is refused and finishes at once.
		BoostActivity again = Robolectric.buildActivity(BoostActivity.class, boost).create().get();
		assertEquals("Your phone is the fastest! Please try later", ShadowToast.getTextOfLatestToast());
		assertTrue(again.isFinishing());
	}

	@Test
	public void formatSizeBands() {
		// A size under 1024 stays in bytes, and so does a negative size.
		assertEquals("1023 B", BoostActivity.formatSize(1023, 0));
		assertEquals("-5 B", BoostActivity.formatSize(-5, 0));
		// 1.5 KB with no decimals rounds to 2, and 1.5 MB keeps one decimal. The GB band shows two
		// decimals even when none are asked for.
		assertEquals("2 KB", BoostActivity.formatSize(1536, 0));
		assertEquals("1.5 MB", BoostActivity.formatSize(1536L * 1024, 1));
		assertEquals("3.00 GB", BoostActivity.formatSize(3L * 1024 * 1024 * 1024, 0));
	}
}
