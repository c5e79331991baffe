/*
 * Test application that registers a fixed set of launchable apps with Robolectric's shadow package
 * manager before the launcher's own start-up runs. The static install and uninstall let a test add
 * or remove an app while Home is running. uninstall broadcasts the removal itself, while install
 * leaves the ACTION_PACKAGE_ADDED broadcast to its caller.
 */
package com.telvanix.launcher9;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * The host's part: installs a few launcher apps with the package manager before the launcher
 * starts, as a device has them.
 */
public class HostApps extends MyApplication {

	/**
	 * Each row holds the package, the activity class, the label, and "system" or "user"; only the
	 * exact string "system" sets FLAG_SYSTEM.
	 */
	public static final String[][] APPS = {
			{"com.android.camera", "com.android.camera.CameraActivity", "Camera", "system"},
			{"com.android.calendar", "com.android.calendar.AllInOneActivity", "Calendar", "system"},
			{"com.android.dialer", "com.android.dialer.DialtactsActivity", "Phone", "system"},
			{"com.example.notes", "com.example.notes.Main", "Notes", "user"},
			{"com.example.weather", "com.example.weather.Main", "Weather", "user"},
			{"com.example.chess", "com.example.chess.Main", "Chess", "user"},
			{"com.example.radio", "com.example.radio.Main", "Radio", "user"},
	};

	@Override
	public void onCreate() {
		for (String[] app : APPS) {
			install(this, app[0], app[1], app[2], app[3].equals("system"));
		}
		// The apps are installed before super.onCreate, so they already exist when the
		// application's own start-up runs.
		super.onCreate();
	}

	public static void install(MyApplication context, String packageName, String className, String label, boolean system) {
		ShadowPackageManager packages = shadowOf(context.getPackageManager());
		ComponentName component = new ComponentName(packageName, className);
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// Flags are assigned rather than merged, so a user app ends up with no flags at all.
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		info.applicationInfo.nonLocalizedLabel = label;
		packages.installPackage(info);
		// addActivityIfNotPresent returns the activity's info whether it already existed or was
		// just added, so the label is set in either case.
		packages.addActivityIfNotPresent(component).nonLocalizedLabel = label;
		// The MAIN action with the LAUNCHER category is what makes the activity answer a
		// launcher-apps query.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(component, filter);
	}

	public static void uninstall(MyApplication context, String packageName, String className) {
		ShadowPackageManager packages = shadowOf(context.getPackageManager());
		// The intent filter is cleared before the package goes, and the broadcast names the app
		// with a package: URI, the same form the platform uses for this action.
		packages.clearIntentFilterForActivity(new ComponentName(packageName, className));
		packages.removePackage(packageName);
		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, android.net.Uri.fromParts("package", packageName, null)));
	}
}
