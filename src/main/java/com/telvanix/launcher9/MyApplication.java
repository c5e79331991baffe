/*
 * Holds the launcher's process-wide state. onCreate records the singleton and builds the
 * LayoutManager from the bundled default layout. The public fields carry the running Home, the
 * page adapter and the mode flags, which the activities and views read and write directly.
 */
package com.telvanix.launcher9;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import com.telvanix.launcher9.common.PagesAdapter;
import com.telvanix.launcher9.launcher.Home;
import com.telvanix.launcher9.layout.LayoutManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;

/**
 * Holds the layout manager, the running Home and the launcher-wide flags.
 */
public class MyApplication extends Application {

	private static MyApplication instance;

	/**
	 * The running Home, under each name its callers use. Home sets all four.
	 */
	public Home home;
	public Home launcher;
	public Home mainActivity;
	public Home dragController;

	public PagesAdapter pagerAdapter;
	public LayoutManager layoutManager;

	public boolean editMode = false;
	public boolean dragLocked = false;
	public boolean iconsLocked = false;
	public boolean uninstallMode = false;
	public boolean lockscreenShowing = false;

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before loadLayout, so getInstance already answers while the manager is being built.
		instance = this;
		loadLayout();
	}

	/**
	 * The layout file is made from the bundled default the first time; the manager then waits for
	 * Home to show it.
	 */
	public void loadLayout() {
		// Stays an empty JSON object when the asset can't be opened.
		String defaultJson = "{}";
		try {
			InputStream in = getAssets().open(LayoutManager.defaultConfigFile);
			// The \\A delimiter matches only at the start of the input, so the single token read
			// is the whole file.
			defaultJson = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Builds a fresh manager on each call. Home calls this again on a restart, which replaces
		// the previous manager and the icon cache it held.
		layoutManager = new LayoutManager(defaultJson);
	}

	public Map<String, Drawable> getIconCache() {
		return layoutManager.iconCache;
	}

	public SharedPreferences getConfig() {
		return getSharedPreferences("config", MODE_PRIVATE);
	}

	public SharedPreferences getPreferences() {
		return getSharedPreferences("launcher_prefs", MODE_PRIVATE);
	}
}
