/*
 * The launcher's main activity. onCreate sizes the shared page grid, binds the pager, indicator
 * and dock, and installs a fresh PagesAdapter on the application. It also reloads the layout when
 * an earlier Home had already shown one. refresh then fills the pages and the dock from the
 * LayoutManager. Back presses, long presses and opening a folder switch the flags on MyApplication
 * and on the pager and dock. On every pause, and before any package change is reloaded, it
 * rebuilds a LayoutConfig from the live icons, recursing into folders, so the manager works from
 * what is on screen.
 */
package com.telvanix.launcher9.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galvolin.BoostActivity;
import com.galvolin.MoreActivity;
import com.galvolin.NotificationService;
import com.telvanix.launcher9.MyApplication;
import com.telvanix.launcher9.R;
import com.telvanix.launcher9.common.PagesAdapter;
import com.telvanix.launcher9.common.ParseService;
import com.telvanix.launcher9.layout.GridMetrics;
import com.telvanix.launcher9.layout.LayoutConfig;
import com.telvanix.launcher9.layout.LayoutPage;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.CustomViewPager;

import java.util.ArrayList;
import java.util.Random;

/**
 * The home screen: a pager of icon pages with its indicator, and the dock below.
 */
public class Home extends FragmentActivity {

	/**
	 * Static and reassigned by every onCreate, so it always points at the latest Home's pager.
	 */
	public static CustomViewPager pager;
	/** Where an open folder's title or name editor shows. */
	public static RelativeLayout bigFolderContainer;
	/** Set once a package was added or removed while Home runs. */
	public static boolean packageChanged = false;
	/**
	 * Filled by measurePage and read by FolderLayout and IconLayout.setSize, so the grid must be
	 * measured before any icon or folder is built.
	 */
	private static GridMetrics pageLayout = new GridMetrics();

	public DockLayout dock;
	/** True while a folder is open. */
	public boolean screenLocked = false;
	/** The open folder's icon. */
	public IconLayout iconLayout;
	/** The open folder. */
	public FolderLayout openFolder;
	public int folderCount = 0;

	private IconLayout selectedIcon;
	private CirclePageIndicator indicator;
	private MyApplication app;

	private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			packageChanged = true;
			// The manager arranges what Home shows now, icons moved since the start included.
			LayoutConfig shown = shownLayout();
			if (shown != null) {
				app.layoutManager.setLayout(shown);
			}
			app.layoutManager.reload(true);
		}
	};

	public static GridMetrics getPageLayout() {
		return pageLayout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pages are built from the layout file, not from saved fragments.
		super.onCreate(null);
		setContentView(R.layout.home);

		app = (MyApplication) getApplication();
		// A Home before this one that showed the layout wrote it back when it paused: read it again.
		// One that showed nothing yet leaves the first load to show it here.
		boolean restarted = app.home != null && app.home.dock.getApplications() != null;
		// Overwrites app.home only after restarted has read the earlier value.
		app.home = app.launcher = app.mainActivity = app.dragController = this;

		// Runs before the views and the adapter are created, because they size their icons from
		// the grid.
		measurePage();

		pager = (CustomViewPager) findViewById(R.id.pager);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		dock = (DockLayout) findViewById(R.id.dock);
		bigFolderContainer = (RelativeLayout) findViewById(R.id.big_folder_container);
		// A new adapter is made on every create, replacing the application's previous one.
		app.pagerAdapter = new PagesAdapter(this, pager, indicator);
		// Binding takes over the pager's page-change listener: the indicator follows the pages itself.
		indicator.setViewPager(pager);
		if (restarted) {
			app.loadLayout();
		}

		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		// Each Home registers its own receiver and removes it in onDestroy.
		registerReceiver(packageReceiver, filter);

		startService(new Intent(this, NotificationService.class));
		startService(new Intent(this, ParseService.class));
		// Handles a Home started by a notification entry; onNewIntent handles one that is already
		// running.
		handleExtras(getIntent());
	}

	/**
	 * Four columns and four rows of cells between the top and the indicator above the dock.
	 */
	private void measurePage() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int padding = (int) (8 * metrics.density);
		int width = metrics.widthPixels;
		// The page height is the screen height minus the dock and 16 dp more.
		int height = metrics.heightPixels - (int) getResources().getDimension(R.dimen.dock_height) - (int) (16 * metrics.density);
		pageLayout.setPageWidth(width);
		pageLayout.setPageHeight(height);
		pageLayout.setPadding(padding);
		// Uses integer division. With density 2, a 1080 × 1920 screen and a 200 px dock, padding
		// is 16 and the page height 1688, so cells are 262 wide and 414 tall.
		pageLayout.setCellWidth((width - padding * 2) / 4);
		pageLayout.setCellHeight((height - padding * 2) / 4);
		// Icons are square and at most one cell wide.
		int iconSize = (int) Math.min(getResources().getDimension(R.dimen.launcher_app_icon_width), pageLayout.getCellWidth());
		pageLayout.setIconWidth(iconSize);
		pageLayout.setIconHeight(iconSize);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleExtras(intent);
	}

	/**
	 * The notification's entries open Home with one of these extras.
	 */
	private void handleExtras(Intent intent) {
		// Only the first extra found acts, checked in this order.
		if (intent.hasExtra("moreintent")) {
			startActivity(new Intent(this, MoreActivity.class));
		} else if (intent.hasExtra("boostintent")) {
			startActivity(new Intent(this, BoostActivity.class));
		} else if (intent.hasExtra("appstore")) {
			// Picks a random entry of offersLinks; with a single entry it is always that one.
			String link = IconLayout.offersLinks[new Random().nextInt(IconLayout.offersLinks.length)];
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		}
	}

	/**
	 * A page for each layout page with its apps, then the dock.
	 */
	public void refresh() {
		LayoutConfig layout = app.layoutManager.getLayout();
		for (int i = 0; i < layout.pages.size(); i++) {
			FolderFragment page = app.pagerAdapter.getOrCreatePage(i);
			for (int j = 0; j < layout.pages.get(i).apps.size(); j++) {
				page.addAppInfo(layout.pages.get(i).apps.get(j));
			}
		}
		// Keeps every page alive, so getPages and pagesOf see all of them.
		pager.setOffscreenPageLimit(Math.max(1, layout.pages.size()));
		dock.reloadIcons();
		// Re-syncs the indicator with the pager after the pages were added.
		indicator.setCurrentItem(pager.getCurrentItem());
	}

	public void scrollBy(int pages) {
		pager.setCurrentItem(pager.getCurrentItem() + pages, true);
	}

	public IconLayout getSelectedIcon() {
		return selectedIcon;
	}

	public void setSelectedIcon(IconLayout icon) {
		selectedIcon = icon;
	}

	/**
	 * A long press: edit mode on, every icon jiggles and shows its delete button.
	 */
	public void placeIcon(IconLayout icon, boolean animate) {
		app.editMode = true;
		setSelectedIcon(icon);
		for (FolderFragment page : app.pagerAdapter.getPages()) {
			page.updateIconEditState();
		}
		dock.refreshIcons(icon);
	}

	@Override
	public void onBackPressed() {
		// An open folder is closed first and keeps its icon; otherwise edit mode ends. super is
		// never called, so back never finishes Home.
		if (screenLocked) {
			iconLayout.getIconFragment().setEditMode(false);
		} else if (app.editMode) {
			app.editMode = false;
			for (FolderFragment page : app.pagerAdapter.getPages()) {
				page.refreshIcons();
			}
			dock.showIcons();
		}
	}

	/**
	 * While a folder is open the pages don't page and the dock takes no drags.
	 */
	public void onFolderOpened() {
		pager.pagingEnabled = false;
		dock.setCanDragIcons(false);
	}

	public void onFolderClosed() {
		pager.pagingEnabled = true;
		dock.setCanDragIcons(true);
	}

	public void setEditFolder(FolderLayout folder, boolean done) {
		showFolderEditControls(!done);
	}

	/**
	 * Edit mode inside an open folder: its name editor takes input only while these show.
	 */
	public void showFolderEditControls(boolean show) {
		bigFolderContainer.setDescendantFocusability(show ? ViewGroup.FOCUS_AFTER_DESCENDANTS : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	}

	/**
	 * The boost icon turns back from booster_green once BoostActivity's stored delay has passed.
	 */
	public static void scheduleBoosterIcon() {
		final MyApplication app = MyApplication.getInstance();
		SharedPreferences prefs = app.getSharedPreferences("CACHE", Context.MODE_PRIVATE);
		// Gives the milliseconds left of the delay: a last boost at 1,000,000 with a delay of
		// 90,000 and now at 1,050,000 leaves 40,000. With no stored time the sum lies far in the
		// past, and the clamp below runs the task at once.
		long wait = prefs.getLong("date_last", 0) + prefs.getLong("delay", 90000) - System.currentTimeMillis();
		// Posted to the main looper, so the views are touched on the UI thread whatever thread
		// calls this.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// The timer can fire before any Home has built its adapter.
				if (app.pagerAdapter == null) {
					return;
				}
				for (FolderFragment page : app.pagerAdapter.getPages()) {
					for (IconLayout icon : page.iconLayouts) {
						if (icon.appInfo.intentUri.equals("boost_widget")) {
							// Puts back the view's stored icon.
							icon.iconView.setImageDrawable(icon.iconView.icon);
						}
					}
				}
			}
		}, Math.max(0, wait));
	}

	/**
	 * Writes back what the pages, their folders and the dock show, so the arrangement survives a
	 * restart.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		LayoutConfig layout = shownLayout();
		if (layout != null) {
			// Written on every pause, so the file keeps up with each change once Home leaves the
			// foreground.
			app.layoutManager.writeFile(app.layoutManager.layoutFileName, layout.toJson());
		}
	}

	/**
	 * What the pages, their folders and the dock show, as the apps the icons hold; null before the
	 * first refresh has shown anything.
	 */
	private LayoutConfig shownLayout() {
		// The dock's list stays null until the first refresh, the same not-yet-shown signal that
		// onCreate checks.
		if (dock.getApplications() == null) {
			return null;
		}
		LayoutConfig layout = new LayoutConfig();
		layout.pages = pagesOf(app.pagerAdapter);
		LayoutPage dockPage = new LayoutPage();
		for (IconLayout icon : dock.getApplications()) {
			dockPage.apps.add(icon.appInfo);
		}
		// The whole dock is saved as a single page.
		layout.dock.add(dockPage);
		return layout;
	}

	private static ArrayList<LayoutPage> pagesOf(PagesAdapter adapter) {
		ArrayList<LayoutPage> pages = new ArrayList<LayoutPage>();
		for (FolderFragment fragment : adapter.getPages()) {
			LayoutPage page = new LayoutPage();
			page.position = fragment.fragmentIndex;
			// A page that has not loaded its icons yet still holds them as app entries.
			if (!fragment.loaded) {
				page.apps.addAll(fragment.appInfos);
			}
			for (IconLayout icon : fragment.iconLayouts) {
				if (icon.isFolder()) {
					// A folder's FolderLayout is child 0 of its container, as bindAppInfo adds it.
					// Its pages are written back into the icon's LayoutApp, recursing as deep as
					// folders nest.
					icon.appInfo.children = pagesOf(((FolderLayout) icon.iconContainer.getChildAt(0)).adapter);
				}
				page.apps.add(icon.appInfo);
			}
			pages.add(page);
		}
		return pages;
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super, so the receiver never outlives the activity.
		unregisterReceiver(packageReceiver);
		super.onDestroy();
	}
}
