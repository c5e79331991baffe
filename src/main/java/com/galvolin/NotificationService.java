/*
 * Keeps a foreground service running whose ongoing notification holds a custom row of quick
 * toggles and shortcuts: torch, Wi-Fi, mobile data, battery, and three entries that reopen Home
 * with an extra. onStartCommand goes foreground, replaces the receivers and calls
 * showNotification, which builds the RemoteViews, wires each button to a PendingIntent and starts
 * a thread that polls the mobile data state. Battery, Wi-Fi and connectivity broadcasts update the
 * shared remoteViews and re-post notification 1313 through the shared builder. Toggle taps come
 * back as token-checked broadcasts that act on the camera, Wi-Fi or mobile data. onDestroy
 * unregisters the receivers, stops the poller and turns off and releases the camera.
 */
package com.galvolin;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.telvanix.launcher9.R;
import com.telvanix.launcher9.launcher.Home;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

public class NotificationService extends Service {
	NotificationCompat.Builder builder;
	NotificationManager notificationManager;
	/**
	 * Set to the running instance in onStartCommand; nothing in this class clears it.
	 */
	static NotificationService service;
	/**
	 * Held open only while the torch is on; the torch receiver opens it on demand and releases it
	 * when turning the torch off.
	 */
	private Camera camera = null;
	WifiManager wifiManager;
	/**
	 * Shared between the poller thread and the main thread, hence volatile; onDestroy or a failed
	 * reflective read clears it and ends the poll loop.
	 */
	volatile boolean running = true;
	private volatile Thread poller;
	/**
	 * Last data state the poller saw; it compares each new reading against this to post an icon
	 * update only on a change.
	 */
	public boolean mobileDataEnabled;
	private static final String EXTRA_TOGGLE_TOKEN = "toggleToken";
	/**
	 * Fresh per service instance, so only intents built by toggleIntent on this instance pass
	 * isToggleIntent.
	 */
	private final String toggleToken = UUID.randomUUID().toString();

	/**
	 * The explicit package plus the token extra lets the toggle receivers ignore broadcasts with
	 * the same action that did not come from this notification.
	 */
	private Intent toggleIntent(String action) {
		Intent intent = new Intent(action);
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_TOGGLE_TOKEN, toggleToken);
		return intent;
	}

	private boolean isToggleIntent(Intent intent) {
		return intent != null
				&& toggleToken.equals(intent.getStringExtra(EXTRA_TOGGLE_TOKEN));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.service = this;
		// Posting the custom notification later under the same id 1313 replaces this placeholder
		// in place.
		Notification n = new Notification(0, null, System.currentTimeMillis());
		n.flags |= -1;
		startForeground(1313, n);
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// These receivers write into remoteViews and notify through notificationManager, which
		// showNotification assigns. Their onReceive runs on the main thread, so it cannot run
		// before this method returns. Home starts the service each time it is created: the
		// receivers of a start before go first, so a tap acts once.
		unregisterReceivers();
		registerReceivers();
		showNotification("something", 1313);
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressLint("NewApi")
	private void showNotification(String appName, int id) {
		String message = "'".concat(appName).concat("' - ");
		builder = new NotificationCompat.Builder(getApplicationContext())
				.setSmallIcon(R.drawable.ic_launcher)
				.setOngoing(true)
				.setContentTitle("Something")
				.setContentText("text");
		builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_launcher));
		Intent homeIntent = new Intent(getApplicationContext(), Home.class);
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		homeIntent.putExtra(getApplication().getPackageName(), true);
		// PendingIntents are matched on action, component, data and request code, not extras, so
		// each button below gets its own request code or action to stay distinct.
		PendingIntent contentIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, homeIntent, 123);
		builder.setContentIntent(contentIntent);

		remoteViews = new RemoteViews(getPackageName(),
				R.layout.custom_notification);
		Drawable d = getResources().getDrawable(R.drawable.notif_torch_2);
		Bitmap b = drawableToBitmap(d);
		remoteViews.setImageViewBitmap(R.id.torch_image, b);
		// Receiver fields are reassigned on every call, which is why onStartCommand must
		// unregister the previous ones before this runs, or they would stay registered and a tap
		// would act twice.
		torchReceiver = new TorchReceiver();
		registerReceiver(torchReceiver, new IntentFilter("torchIntent"));
		Intent activeIntent = toggleIntent("torchIntent");
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a tap
		// carries the token of the current instance rather than a stale one.
		PendingIntent torchIntent = PendingIntent.getBroadcast(this, 1,
				activeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.torch_wrapper, torchIntent);

		wifiReceiver = new WifiToggleReceiver();
		registerReceiver(wifiReceiver, new IntentFilter("wifiIntent"));
		Intent wifiActiveIntent = toggleIntent("wifiIntent");
		PendingIntent wifiIntent = PendingIntent.getBroadcast(
				getBaseContext(), 2, wifiActiveIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.wifi_wrapper, wifiIntent);

		dataReceiver = new DataToggleReceiver();
		registerReceiver(dataReceiver, new IntentFilter("dataIntent"));
		Intent dataActiveIntent = toggleIntent("dataIntent");
		PendingIntent dataIntent = PendingIntent.getBroadcast(this, 3,
				dataActiveIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.data_wrapper, dataIntent);

		Intent batteryActiveIntent = new Intent(
				Intent.ACTION_POWER_USAGE_SUMMARY);
		// Started from a service context, so the activity needs a new task.
		batteryActiveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent batteryIntent = PendingIntent.getActivity(
				getBaseContext(), 8, batteryActiveIntent, 11);
		remoteViews.setOnClickPendingIntent(R.id.battery_wrapper,
				batteryIntent);

		Intent moreActiveIntent = new Intent(getBaseContext(), Home.class);
		moreActiveIntent.putExtra("moreintent", 53);
		PendingIntent moreIntent = PendingIntent.getActivity(getBaseContext(),
				8, moreActiveIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.more_wrapper, moreIntent);

		Intent boostActiveIntent = new Intent(getBaseContext(), Home.class);
		boostActiveIntent.putExtra("boostintent", 33);
		PendingIntent boostIntent = PendingIntent.getActivity(
				getBaseContext(), 7, boostActiveIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.boost_wrapper, boostIntent);

		Intent offersActiveIntent = new Intent(getBaseContext(), Home.class);
		offersActiveIntent.putExtra("appstore", 13);
		PendingIntent offersIntent = PendingIntent.getActivity(
				getBaseContext(), 6, offersActiveIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.offers_wrapper, offersIntent);

		builder.setContent(remoteViews);
		notificationManager = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, builder.getNotification());
		// Seeds the poller's baseline and draws the data icon once before polling starts.
		this.mobileDataEnabled = isMobileDataEnabled();
		updateDataIcon(mobileDataEnabled);
		// Poll the mobile data state once a second and refresh the icon on change
		poller = new Thread(new Runnable() {
			@Override
			public void run() {
				// isMobileDataEnabled clears running when its reflective call fails, and onDestroy
				// clears it too. That ends this loop, and the data icon then changes only through
				// connectivityReceiver. The thread of a later start replaces this one.
				while (running && poller == Thread.currentThread()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					final boolean d = isMobileDataEnabled();
					if(d != mobileDataEnabled) {
						// The receivers update the same views on the main thread, so this does too.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								updateDataIcon(d);
							}
						});
						mobileDataEnabled = d;
					}
				}

			}
		});
		poller.start();

	}

	@Override
	public void onDestroy() {
		// Receivers go first so no late broadcast writes into the views while the service is torn
		// down.
		unregisterReceivers();
		running = false;
		super.onDestroy();
		if (camera != null) {
			try {
				Parameters p = camera.getParameters();
				p.setFlashMode(Parameters.FLASH_MODE_OFF);
				camera.setParameters(p);
				camera.stopPreview();
			} finally {
				camera.release();
				camera = null;
			}

		}
	}

	// This method register receivers
	public void registerReceivers() {
		// battery
		registerReceiver(batteryReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		// register receivers
		registerReceiver(wifiStateReceiver, filter);
		registerReceiver(connectivityReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
	}

	// Method to unregister Receivers
	public void unregisterReceivers() {
		try {
			// Each unregister is wrapped on its own because a receiver that is null or was never
			// registered throws IllegalArgumentException; one failure must not skip the rest.
			unregisterReceiver(batteryReceiver);
		} catch (IllegalArgumentException e) {
		}
		try {
			unregisterReceiver(wifiStateReceiver);
		} catch (IllegalArgumentException e) {
		}
		try {
			unregisterReceiver(connectivityReceiver);
		} catch (IllegalArgumentException e) {
		}
		try {
			unregisterReceiver(torchReceiver);
		} catch (IllegalArgumentException e) {
		}
		try {
			unregisterReceiver(dataReceiver);
		} catch (IllegalArgumentException e) {
		}
		try {
			unregisterReceiver(wifiReceiver);
		} catch (IllegalArgumentException e) {
		}
	}

	RemoteViews remoteViews;
	TorchReceiver torchReceiver;
	WifiToggleReceiver wifiReceiver;
	DataToggleReceiver dataReceiver;
	private int batteryLevel;

	private boolean wifiEnabled, dataEnabled;

	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Level and status default to 0 when absent, which draws the empty frame and the
			// not-charging set.
			batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
			// FULL counts as charging, so a full battery on the charger shows the charging images.
			boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
					|| status == BatteryManager.BATTERY_STATUS_FULL;
			updateBatteryIcon(batteryLevel, isCharging);
		}
	};
	private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Re-reads the live Wi-Fi state rather than parsing the intent, so network state and
			// Wi-Fi state broadcasts are handled the same way.
			boolean enabled = wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
			updateWifiIcon(enabled);
		}
	};
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean enabled = isMobileDataEnabled();
			updateDataIcon(enabled);
		}
	};

	private void updateBatteryIcon(int batteryPercent, boolean isCharging) {
		// The text comes from the batteryLevel field, which batteryReceiver sets just before
		// calling here, while the image uses the batteryPercent argument.
		remoteViews.setTextViewText(R.id.battery_text, Integer.toString(batteryLevel).concat("%"));
		if (!isCharging) {
			// Bands are checked from the top down, so each picks the first threshold met: 60
			// percent fails 95 and 72, passes 56 and shows level 4; 5 percent passes none and
			// shows the empty frame.
			if (batteryPercent >= 95)
				remoteViews.setImageViewResource(R.id.battery_image,
						R.drawable.notif_battery_level_6);
			else if (batteryPercent >= 72)
				remoteViews.setImageViewResource(R.id.battery_image,
						R.drawable.notif_battery_level_5);
			else if (batteryPercent >= 56)
				remoteViews.setImageViewResource(R.id.battery_image,
						R.drawable.notif_battery_level_4);
			else if (batteryPercent >= 40)
				remoteViews.setImageViewResource(R.id.battery_image,
						R.drawable.notif_battery_level_3);
			else if (batteryPercent >= 24)
				remoteViews.setImageViewResource(R.id.battery_image,
						R.drawable.notif_battery_level_2);
			else if (batteryPercent >= 8)
				remoteViews.setImageViewResource(R.id.battery_image,
						R.drawable.notif_battery_level_1);
			else
				remoteViews.setImageViewResource(R.id.battery_image,
						R.drawable.notif_battery_frame);
		} else {
			if (batteryPercent >= 95)
				remoteViews.setImageViewResource(R.id.battery_image,
						R.drawable.notif_charging_6);
			else if (batteryPercent >= 72)
				remoteViews.setImageViewResource(R.id.battery_image,
						R.drawable.notif_charging_5);
			else if (batteryPercent >= 56)
				remoteViews.setImageViewResource(R.id.battery_image,
						R.drawable.notif_charging_4);
			else if (batteryPercent >= 40)
				remoteViews.setImageViewResource(R.id.battery_image,
						R.drawable.notif_charging_3);
			else if (batteryPercent >= 24)
				remoteViews.setImageViewResource(R.id.battery_image,
						R.drawable.notif_charging_2);
			else if (batteryPercent >= 8)
				remoteViews.setImageViewResource(R.id.battery_image,
						R.drawable.notif_charging_1);
			else
				remoteViews.setImageViewResource(R.id.battery_image,
						R.drawable.notif_charging_frame);
		}
		// Re-posting under 1313 rebuilds the notification from the builder, which still holds the
		// same remoteViews now carrying the new image.
		notificationManager.notify(1313, builder.getNotification());
	}

	public Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;
		// createBitmap throws on a width or height below 1, so the drawable must report a positive
		// intrinsic size.
		bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(), Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		// Bounds must be set before draw, or the drawable paints into an empty rectangle and the
		// bitmap stays blank.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	private void updateWifiIcon(boolean isEnabled) {
		// Drawn as a bitmap rather than a resource id; the torch and data icons use the same path.
		wifiEnabled = isEnabled;
		Drawable icon = null;
		if (isEnabled)
			icon = getResources().getDrawable(R.drawable.notif_wifi);
		else
			icon = getResources().getDrawable(R.drawable.notif_wifi_2);
		Bitmap b = drawableToBitmap(icon);
		remoteViews.setImageViewBitmap(R.id.wifi_image, b);
		notificationManager.notify(1313, builder.getNotification());
	}

	private void updateDataIcon(boolean isEnabled) {
		// Called from the main thread by both the poller's posted runnable and
		// connectivityReceiver, so writes to remoteViews do not race.
		dataEnabled = isEnabled;
		Drawable icon = null;
		if (isEnabled)
			icon = getResources().getDrawable(R.drawable.notif_data);
		else
			icon = getResources().getDrawable(R.drawable.notif_data_2);
		Bitmap b = drawableToBitmap(icon);
		remoteViews.setImageViewBitmap(R.id.data_image, b);
		notificationManager.notify(1313, builder.getNotification());
	}

	public class TorchReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isToggleIntent(intent))
				return;
			boolean hasFlash = getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA_FLASH);
			if (hasFlash) {
				// Opened lazily on the first tap; openCamera returns null when the open fails.
				if (camera == null)
					camera = openCamera();
				// isTorchOn reads the flash mode from the held camera, so torch on means a camera
				// is open with FLASH_MODE_TORCH and the off branch below always has a camera.
				if (!isTorchOn(getBaseContext())) {
					Camera.Parameters p;
					if (camera == null) {
						Toast toast = Toast.makeText(getApplicationContext(),
								"Cannot open torch!", Toast.LENGTH_SHORT);
						toast.show();
						// Returns before notify, so the torch icon stays unchanged on failure.
						return;
					}
					Drawable d = getResources().getDrawable(
							R.drawable.notif_torch);
					Bitmap b = drawableToBitmap(d);
					remoteViews.setImageViewBitmap(R.id.torch_image, b);
					p = camera.getParameters();
					p.setFlashMode(Parameters.FLASH_MODE_TORCH);
					camera.setParameters(p);
					// The torch lights only while the preview runs, so the camera stays open until
					// the next tap.
					camera.startPreview();
				} else {
					try {
						Camera.Parameters p = camera.getParameters();
						p.setFlashMode(Parameters.FLASH_MODE_OFF);
						camera.setParameters(p);
						camera.stopPreview();
					} finally {
						// Releasing on every switch-off lets other apps use the camera and makes
						// the next tap reopen it.
						camera.release();
						camera = null;
					}
					Drawable d = getResources().getDrawable(
							R.drawable.notif_torch_2);
					Bitmap b = drawableToBitmap(d);
					remoteViews.setImageViewBitmap(R.id.torch_image, b);
				}
			} else {
				Toast toast = Toast.makeText(getApplicationContext(),
						"Flash not available", Toast.LENGTH_SHORT);
				toast.show();
			}
			notificationManager.notify(1313, builder.getNotification());
		}

		public Camera openCamera() {
			Camera c = null;
			try {
				// Any exception from open or the orientation call is swallowed; the caller treats
				// a null result as failure.
				c = Camera.open();
				c.setDisplayOrientation(90);
			} catch (Exception e) {
			}
			return c;
		}

		public boolean isTorchOn(Context context) {
			if (camera != null) {
				String flashMode = camera.getParameters().getFlashMode();
				return Parameters.FLASH_MODE_TORCH.equals(flashMode);
			} else {
				return false;
			}
		}
	}

	public class WifiToggleReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isToggleIntent(intent))
				return;
			// Only flips the radio; the icon follows through wifiStateReceiver when the system
			// reports the new state.
			boolean enabled = wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
			if (enabled) {
				wifiManager.setWifiEnabled(false);
			} else {
				wifiManager.setWifiEnabled(true);
			}
		}
	}

	public class DataToggleReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isToggleIntent(intent))
				return;
			// The local shadows the field of the same name; the icon is updated by the poller or
			// connectivityReceiver once the state actually changes.
			boolean mobileDataEnabled = false; // Assume disabled
			try {
				// Asks for the opposite of the current state, trying the one-argument method first
				// via api 1.
				mobileDataEnabled = isMobileDataEnabled();
				if (mobileDataEnabled)
					toggleMobileData(false, 1);
				else
					toggleMobileData(true, 1);
			} catch (Exception e) {

			}
		}
	}

	public boolean isMobileDataEnabled() {
		boolean mobileDataEnabled = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			// Resolves to the runtime class of cm, and getDeclaredMethod finds only methods
			// declared on that exact class, not inherited ones.
			Class<?> cmClass = Class.forName(cm.getClass().getName());
			Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
			method.setAccessible(true); // Make the method callable
			// get the setting for "mobile data"
			mobileDataEnabled = (Boolean) method.invoke(cm);
		} catch (Exception e) {
			// Some problem accessible private API
			running = false;
		}
		// Returns false whenever the reflective read fails, so callers cannot tell disabled from
		// unknown.
		return mobileDataEnabled;
	}

	private void toggleMobileData(boolean enable, int api) {
		// api 1 calls setMobileDataEnabled(boolean) on the object in the mService field; any
		// failure falls through to api 2 exactly once, since api 2 never recurses.
		if (api == 1) {
			try {
				ConnectivityManager conManager = (ConnectivityManager) getApplicationContext()
						.getSystemService(
								Context.CONNECTIVITY_SERVICE);
				Class<?> conmanClass = Class
						.forName(conManager.getClass().getName());

				Field iConnectivityManagerField = conmanClass
						.getDeclaredField("mService");
				iConnectivityManagerField.setAccessible(true);
				Object iConnectivityManager = iConnectivityManagerField
						.get(conManager);

				Class<?> iConnectivityManagerClass = Class
						.forName(iConnectivityManager.getClass().getName());
				Method setMobileDataEnabledMethod = iConnectivityManagerClass
						.getDeclaredMethod("setMobileDataEnabled",
								Boolean.TYPE);
				setMobileDataEnabledMethod.setAccessible(true);

				setMobileDataEnabledMethod.invoke(iConnectivityManager, enable);
			} catch (Exception e) {
				// Fall back to the variant that also takes the package name
				toggleMobileData(enable, 2);
			}
		} else {
			try {
				final Class<?>[] classArray = new Class<?>[] { String.class,
						Boolean.TYPE };
				ConnectivityManager conManager = (ConnectivityManager) getApplicationContext()
						.getSystemService(
								Context.CONNECTIVITY_SERVICE);
				final Class<?> conManager_Class = Class
						.forName(conManager.getClass().getName());
				final Field iConnectivityManagerField = conManager_Class
						.getDeclaredField("mService");
				iConnectivityManagerField.setAccessible(true);
				final Object iConnectivityManager = iConnectivityManagerField
						.get(conManager);
				final Method setMobileDataEnabledMethod = Class
						.forName(iConnectivityManager.getClass().getName())
						.getDeclaredMethod("setMobileDataEnabled", classArray);
				// The api 2 variant takes the calling package name before the flag.
				final Object[] objArray = new Object[] { getPackageName(),
						enable };
				setMobileDataEnabledMethod.setAccessible(true);
				setMobileDataEnabledMethod.invoke(iConnectivityManager,
						objArray);
			} catch (Exception e) {
				// When both reflective calls fail, the user is sent to the data roaming settings
				// screen to change it by hand, in a new task because a service has no task of its
				// own.
				Intent intent = new Intent(
						Settings.ACTION_DATA_ROAMING_SETTINGS);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (intent != null)
					startActivity(intent);
			}
		}
	}
}
