/*
 * Robolectric tests of Home's launcher screen with the apps from HostApps. They cover layout,
 * launching, edit mode, dragging between pages, dock and folders, installs and removals while
 * running, restarts, and the calendar and Boost icons. Each test starts from a fresh Home that
 * startHome has settled. Drags are driven by hand: pickUp long-presses and moves an icon until
 * Home selects it, then moveTo and dropAt send DragEvents in window coordinates to the decor view,
 * which routes each one to the view under its point. After every drop or package change,
 * HomeStart.settle lets the posted reloads finish before labels are compared.
 */
package com.telvanix.launcher9.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galvolin.BoostActivity;
import com.galvolin.MoreActivity;
import com.telvanix.launcher9.HomeStart;
import com.telvanix.launcher9.HostApps;
import com.telvanix.launcher9.MyApplication;
import com.telvanix.launcher9.R;
import com.telvanix.launcher9.layout.LayoutApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApps.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

	/**
	 * Kept so a test can pause, stop and destroy this Home before it builds another.
	 */
	private ActivityController<Home> controller;
	private Home home;
	private MyApplication app;

	@Before
	public void startHome() throws Exception {
		controller = Robolectric.buildActivity(Home.class).setup();
		home = controller.get();
		app = MyApplication.getInstance();
		// Settling here fills the pages and the dock before any test reads them.
		HomeStart.settle();
	}

	private FolderFragment page(int index) {
		// The pages are read from the application's pager adapter on every call, so a test sees
		// them as they are after a reload or after Home is rebuilt.
		return app.pagerAdapter.getPages().get(index);
	}

	private String titles(List<IconLayout> icons) {
		return HomeStart.titles(icons);
	}

	private IconLayout icon(List<IconLayout> icons, String title) {
		for (IconLayout icon : icons) {
			// Matches the label's exact text, and the first icon with that title wins; a missing
			// title fails with the list of labels that were found.
			if (((TextView) icon.findViewById(R.id.label)).getText().toString().equals(title)) {
				return icon;
			}
		}
		throw new AssertionError("no icon " + title + " in " + titles(icons));
	}

	private static DragEvent drag(int action, float x, float y) {
		// Only the action and the point vary; the other arguments are zero or null, and the last
		// is true.
		return DragEvent.obtain(action, x, y, 0, 0, 0, null, null, null, null, null, true);
	}

	private static MotionEvent touch(int action) {
		// Every touch is at (10, 10) with time 0; only the action changes.
		return MotionEvent.obtain(0, 0, action, 10, 10, 0);
	}

	/**
	 * A long press, held, then moved: the icon is picked up, and the window hears that a drag
	 * started, as Android tells it.
	 */
	private void pickUp(IconLayout icon) {
		icon.performLongClick();
		icon.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		// 250 ms of looper time passes between down and move, so whatever Home posts for the held
		// press runs before the move; the check below shows the icon is then selected.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		icon.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE));
		assertEquals(icon, home.getSelectedIcon());
		// DRAG_STARTED is sent to the root at (0, 0), since the platform sends it to every view
		// before any location events.
		home.getWindow().getDecorView().dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, 0, 0));
	}

	/** The drag moves over the point (x, y) of target, delivered through the window. */
	private void moveTo(View target, float x, float y) {
		int[] at = new int[2];
		// getLocationInWindow gives target's top-left corner in the window, which turns (x, y)
		// relative to target into a window point the decor view can route.
		target.getLocationInWindow(at);
		home.getWindow().getDecorView().dispatchDragEvent(drag(DragEvent.ACTION_DRAG_LOCATION, at[0] + x, at[1] + y));
	}

	private void dropAt(View target, float x, float y) throws Exception {
		moveTo(target, x, y);
		int[] at = new int[2];
		target.getLocationInWindow(at);
		View root = home.getWindow().getDecorView();
		// DROP and then DRAG_ENDED at the same point, the order Android uses; settle then lets the
		// posted layout changes finish before the caller checks them.
		root.dispatchDragEvent(drag(DragEvent.ACTION_DROP, at[0] + x, at[1] + y));
		root.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, at[0] + x, at[1] + y));
		HomeStart.settle();
	}

	/** The window draws its frames, and the pager's smooth scroll runs to its end. */
	private void frames() {
		View root = home.getWindow().getDecorView();
		android.graphics.Canvas canvas = new android.graphics.Canvas(
				android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
		// 60 frames of 16 ms each, about 960 ms of looper time, each one drawn so that
		// drawing-driven animation and the pager's scroll move forward.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			root.draw(canvas);
		}
	}

	private void install(String packageName, String label) throws Exception {
		// The activity is named packageName + ".Main" so that uninstall can later be called with
		// the same pair; the ADDED broadcast is sent here because HostApps.install sends none.
		HostApps.install(app, packageName, packageName + ".Main", label, false);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", packageName, null)));
		HomeStart.settle();
	}

	@Test
	public void showsInstalledAppsOnPagesAndDock() {
		// System apps take the pattern slots, the others follow in label order; unmatched slots go.
		assertEquals("Calendar, Camera, Boost, Chess, Notes, Radio, Weather", titles(page(0).iconLayouts));
		assertEquals("Phone", titles(home.dock.getApplications()));
		// The seven page icons fit on one page, so there is a single page and the pager shows it.
		assertEquals(1, app.pagerAdapter.getCount());
		assertEquals(0, Home.pager.getCurrentItem());
		// The dialer's activity name picks the bundled phone art.
		android.graphics.Bitmap phone = ((android.graphics.drawable.BitmapDrawable) icon(home.dock.getApplications(), "Phone").iconView.icon).getBitmap();
		android.graphics.Bitmap art = android.graphics.BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_phone);
		// Comparing a single centre pixel keeps the check from depending on the two bitmaps having
		// the same size.
		assertEquals(art.getPixel(art.getWidth() / 2, art.getHeight() / 2), phone.getPixel(phone.getWidth() / 2, phone.getHeight() / 2));
	}

	@Test
	public void tappingAnAppLaunchesIt() {
		icon(page(0).iconLayouts, "Notes").performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		// The launch targets exactly the component HostApps registered for Notes.
		assertEquals(new ComponentName("com.example.notes", "com.example.notes.Main"), started.getComponent());
	}

	@Test
	public void longPressEntersEditModeAndBackLeavesIt() {
		icon(page(0).iconLayouts, "Notes").performLongClick();
		assertTrue(app.editMode);
		// Only apps the user installed can be uninstalled, so only they show a delete button.
		for (IconLayout icon : page(0).iconLayouts) {
			boolean userApp = icon.appInfo.type == LayoutApp.TYPE_USER_APP;
			assertEquals(userApp ? View.VISIBLE : View.GONE, icon.findViewById(R.id.delete_button).getVisibility());
			// In edit mode every icon's inner wrapper carries an animation, which Back must clear,
			// as checked below.
			assertNotNull(icon.getInnerWrapper().getAnimation());
		}
		assertEquals(View.GONE, icon(page(0).iconLayouts, "Boost").findViewById(R.id.delete_button).getVisibility());
		assertEquals(View.GONE, icon(page(0).iconLayouts, "Calendar").findViewById(R.id.delete_button).getVisibility());
		icon(page(0).iconLayouts, "Notes").findViewById(R.id.delete_button).performClick();
		Intent delete = shadowOf(home).getNextStartedActivity();
		// The delete button asks the system to uninstall the app through ACTION_DELETE with a
		// package: URI.
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.example.notes", delete.getDataString());
		home.onBackPressed();
		assertFalse(app.editMode);
		for (IconLayout icon : page(0).iconLayouts) {
			assertEquals(View.GONE, icon.findViewById(R.id.delete_button).getVisibility());
			assertNull(icon.getInnerWrapper().getAnimation());
		}
	}

	@Test
	public void draggingReordersMovesIntoAndOutOfTheDock() throws Exception {
		// Held at the left edge of Weather, Notes moves in before it.
		IconLayout notes = icon(page(0).iconLayouts, "Notes");
		IconLayout weather = icon(page(0).iconLayouts, "Weather");
		pickUp(notes);
		// x = 2 is Weather's left edge; the same height at mid-width makes a folder instead, as in
		// makeFolder.
		dropAt(weather, 2, weather.height / 3f);
		// Notes leaves its slot, so Radio moves up and Notes lands just before Weather.
		assertEquals("Calendar, Camera, Boost, Chess, Radio, Notes, Weather", titles(page(0).iconLayouts));

		pickUp(notes);
		// A point five pixels from the dock's right end lands after Phone.
		dropAt(home.dock, home.dock.getWidth() - 5, home.dock.getHeight() / 2f);
		assertEquals("Phone, Notes", titles(home.dock.getApplications()));
		assertEquals("Calendar, Camera, Boost, Chess, Radio, Weather", titles(page(0).iconLayouts));

		pickUp(notes);
		// Mid-width and five pixels above the container's bottom lies past the last icon, so Notes
		// goes to the end of the page.
		dropAt(page(0).container, page(0).container.getWidth() / 2f, page(0).container.getHeight() - 5);
		assertEquals("Phone", titles(home.dock.getApplications()));
		assertEquals("Calendar, Camera, Boost, Chess, Radio, Weather, Notes", titles(page(0).iconLayouts));
	}

	@Test
	public void holdingADragAtTheEdgeMovesToTheNextPage() throws Exception {
		for (int i = 0; i < 10; i++) {
			install("com.example.app" + i, "Zed " + i);
		}
		// The ten new apps make seventeen page icons. Page 0 takes sixteen, and the seventeenth,
		// Zed 9, last by label, opens page 1.
		assertEquals(16, page(0).getApplications().size());
		assertEquals(1, page(1).getApplications().size());
		IconLayout notes = icon(page(0).iconLayouts, "Notes");
		pickUp(notes);
		// The point is one pixel inside the right drop zone, near its bottom; holding it there for
		// 700 ms turns the pager to page 1.
		moveTo(page(0).rightDropZone, 1, page(0).rightDropZone.getHeight() - 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertEquals(1, Home.pager.getCurrentItem());
		// frames lets the pager's smooth scroll finish, so page 1 is in place before the drop.
		frames();
		dropAt(page(1).container, page(1).container.getWidth() / 2f, page(1).container.getHeight() - 5);
		assertEquals("Zed 9, Notes", titles(page(1).iconLayouts));
		// Page 0 drops to fifteen because Notes left it and nothing moved back from page 1.
		assertEquals(15, page(0).getApplications().size());
	}

	@Test
	public void aDropThatOverfillsTheLastPageOpensANewPageForTheOverflow() throws Exception {
		for (int i = 0; i < 9; i++) {
			// Nine apps bring page 0 to exactly sixteen icons, still on one page.
			install("com.example.app" + i, "Zed " + i);
		}
		assertEquals(16, page(0).getApplications().size());
		assertEquals(1, app.pagerAdapter.getCount());
		pickUp(icon(home.dock.getApplications(), "Phone"));
		// Phone joins a full last page, so page 0 keeps sixteen icons and the overflow, which is
		// Phone itself, opens page 1.
		dropAt(page(0).container, page(0).container.getWidth() / 2f, page(0).container.getHeight() - 5);
		assertEquals(16, page(0).getApplications().size());
		assertEquals(2, app.pagerAdapter.getCount());
		// Frames run before page 1 is read, so its icons are laid out by then.
		frames();
		assertEquals("Phone", titles(page(1).iconLayouts));
	}

	private IconLayout makeFolder() throws Exception {
		IconLayout notes = icon(page(0).iconLayouts, "Notes");
		IconLayout chess = icon(page(0).iconLayouts, "Chess");
		pickUp(notes);
		// Mid-width at a third of the height drops Notes onto Chess's image, which makes a folder
		// in Chess's slot, index 3 after Calendar, Camera and Boost.
		dropAt(chess, chess.width / 2f, chess.height / 3f);
		IconLayout folder = page(0).iconLayouts.get(3);
		assertTrue(folder.isFolder());
		return folder;
	}

	private FolderLayout folderOf(IconLayout folder) {
		// A folder icon holds its FolderLayout as the first child of its icon container.
		return (FolderLayout) folder.iconContainer.getChildAt(0);
	}

	@Test
	public void droppingOnAnIconMakesAFolderThatOpensAndCloses() throws Exception {
		IconLayout folder = makeFolder();
		// The folder takes Chess's slot with the name Folder 0, and inside it Chess comes before
		// Notes.
		assertEquals("Calendar, Camera, Boost, Folder 0, Radio, Weather", titles(page(0).iconLayouts));
		assertEquals("Chess, Notes", titles(folderOf(folder).adapter.getPages().get(0).iconLayouts));

		// Dropping on the folder adds to it.
		IconLayout radio = icon(page(0).iconLayouts, "Radio");
		pickUp(radio);
		dropAt(folder, folder.width / 2f, folder.height / 3f);
		assertEquals("Chess, Notes, Radio", titles(folderOf(folder).adapter.getPages().get(0).iconLayouts));
		// Back here leaves the edit mode that the long press in pickUp entered.
		home.onBackPressed();

		// A tap opens it with its title; Back closes it.
		folder.performClick();
		HomeStart.settle();
		// An open folder locks the screen and hands paging from Home's pager to the folder's own
		// pager.
		assertTrue(home.screenLocked);
		assertFalse(Home.pager.pagingEnabled);
		assertTrue(folderOf(folder).pager.pagingEnabled);
		// The open folder's title is the first child of bigFolderContainer; closing the folder
		// empties that container.
		assertEquals("Folder 0", ((TextView) Home.bigFolderContainer.getChildAt(0)).getText().toString());
		home.onBackPressed();
		HomeStart.settle();
		assertFalse(home.screenLocked);
		assertTrue(Home.pager.pagingEnabled);
		assertEquals(0, Home.bigFolderContainer.getChildCount());

		// In edit mode its name can be edited; a tap outside, on the dock, closes it.
		folder.performLongClick();
		folder.performClick();
		HomeStart.settle();
		TextView editor = (TextView) Home.bigFolderContainer.getChildAt(0);
		editor.setText("Games");
		// A touch down on the dock, outside the folder, closes it and commits the edited name to
		// both appInfo.title and the icon's label.
		home.dock.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		HomeStart.settle();
		assertFalse(home.screenLocked);
		assertEquals("Games", folder.appInfo.title);
		assertEquals("Games", ((TextView) folder.findViewById(R.id.label)).getText().toString());
	}

	@Test
	public void anEmptiedFolderGoes() throws Exception {
		IconLayout folder = makeFolder();
		String[][] moves = {{"Chess", "Radio"}, {"Notes", "Weather"}};
		for (String[] move : moves) {
			folder.performClick();
			HomeStart.settle();
			IconLayout child = icon(folderOf(folder).adapter.getPages().get(0).iconLayouts, move[0]);
			IconLayout target = icon(page(0).iconLayouts, move[1]);
			// removeIcon takes the child out of the folder and makes it Home's selected icon, the
			// same state pickUp reaches for a page icon, so the drag can carry on from there.
			child.getIconFragment().removeIcon(child);
			assertEquals(child, home.getSelectedIcon());
			View root = home.getWindow().getDecorView();
			root.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, 0, 0));
			// Over a page icon's label the folder closes; at that icon's left edge the child moves in
			// before it.
			target.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_LOCATION, target.width / 2f, target.height - 2));
			HomeStart.settle();
			assertFalse(home.screenLocked);
			// x = 2 is the target's left edge, so the child goes in before it; no DROP is sent,
			// and DRAG_ENDED alone completes the move.
			target.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_LOCATION, 2, target.height / 3f));
			root.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, 0, 0));
			HomeStart.settle();
		}
		// Chess went in before Radio and Notes before Weather; with both children gone the folder
		// leaves the page.
		assertEquals("Calendar, Camera, Boost, Chess, Radio, Notes, Weather", titles(page(0).iconLayouts));
	}

	@Test
	public void appsInstalledOrRemovedWhileRunningAppearAndGo() throws Exception {
		install("com.example.maps", "Atlas");
		// The new app is added at the end of page 0, after the existing icons rather than in label
		// order.
		assertEquals("Calendar, Camera, Boost, Chess, Notes, Radio, Weather, Atlas", titles(page(0).iconLayouts));

		HostApps.uninstall(app, "com.example.maps", "com.example.maps.Main");
		HomeStart.settle();
		HostApps.uninstall(app, "com.android.dialer", "com.android.dialer.DialtactsActivity");
		HomeStart.settle();
		assertEquals("Calendar, Camera, Boost, Chess, Notes, Radio, Weather", titles(page(0).iconLayouts));
		// Removing the dialer empties the dock, whose labels then read as the empty string.
		assertEquals("", titles(home.dock.getApplications()));
	}

	@Test
	public void anUninstallThatEmptiesAPageLeavesItEmpty() throws Exception {
		for (int i = 0; i < 10; i++) {
			install("com.example.app" + i, "Zed " + i);
		}
		HostApps.uninstall(app, "com.example.app9", "com.example.app9.Main");
		HomeStart.settle();
		// Removing the only icon on page 1 leaves that page in place and empty, so there are still
		// two pages.
		assertEquals(2, app.pagerAdapter.getCount());
		assertEquals("", titles(page(1).iconLayouts));
	}

	@Test
	public void movedAppsGoWhenUninstalledAndAnEmptiedClosedFolderGoes() throws Exception {
		IconLayout folder = makeFolder();
		// Back leaves the edit mode entered by the folder drag; the same holds after the dock
		// drops below.
		home.onBackPressed();
		for (String title : new String[] {"Weather", "Radio"}) {
			pickUp(icon(page(0).iconLayouts, title));
			dropAt(home.dock, home.dock.getWidth() - 5, home.dock.getHeight() / 2f);
		}
		home.onBackPressed();
		assertEquals("Phone, Weather, Radio", titles(home.dock.getApplications()));

		// The second goes while the first still shrinks: frames wait until both have started.
		PausedExecutorService load = new PausedExecutorService();
		// With the executor paused, background loads run only at load.runAll(). With the
		// choreographer paused, no frame is drawn, so both removals are handled before any
		// animation frame.
		ShadowPausedAsyncTask.overrideExecutor(load);
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		for (String gone : new String[] {"com.example.weather", "com.example.radio"}) {
			HostApps.uninstall(app, gone, gone + ".Main");
			// The first idle lets the removal broadcast post its load, runAll runs that load, and
			// the second idle delivers the result on the main thread.
			shadowOf(Looper.getMainLooper()).idle();
			load.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		}
		org.robolectric.shadows.ShadowChoreographer.setPaused(false);
		// Passing null puts back the default executor, so the loads started during settle run
		// normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		HomeStart.settle();
		assertEquals("Phone", titles(home.dock.getApplications()));
		// Weather and Radio were moved to the dock and are now removed, so the dock is back to
		// Phone and one page remains.
		assertEquals(1, app.pagerAdapter.getCount());
		HostApps.uninstall(app, "com.example.notes", "com.example.notes.Main");
		HomeStart.settle();
		// Removing Notes leaves the folder with one member, and it is still a folder.
		assertEquals("Chess", titles(folderOf(folder).adapter.getPages().get(0).iconLayouts));
		HostApps.uninstall(app, "com.example.chess", "com.example.chess.Main");
		HomeStart.settle();
		// Removing Chess empties the closed folder, which then leaves the page.
		assertEquals("Calendar, Camera, Boost", titles(page(0).iconLayouts));
	}

	@Test
	public void aHomePausedBeforeItsLayoutLoadedThenMadeAgainShowsItOnce() throws Exception {
		// The first Home is torn down so the next ones start without it.
		controller.pause().stop().destroy();
		// The notification's More opens Home, which opens the control panel and is paused before
		// its layout has loaded.
		PausedExecutorService load = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(load);
		ActivityController<Home> more = Robolectric.buildActivity(Home.class, new Intent().putExtra("moreintent", true)).setup();
		// The moreintent extra makes Home start MoreActivity straight away.
		assertEquals(MoreActivity.class.getName(), shadowOf(more.get()).getNextStartedActivity().getComponent().getClassName());
		more.pause().stop().destroy();

		home = Robolectric.buildActivity(Home.class).setup().get();
		// The loads queued while both Homes were built run only now, after the first has been
		// destroyed; the checks below show the layout appears once and not twice.
		load.runAll();
		ShadowPausedAsyncTask.overrideExecutor(null);
		HomeStart.settle();
		assertEquals("Calendar, Camera, Boost, Chess, Notes, Radio, Weather", titles(page(0).iconLayouts));
		assertEquals("Phone", titles(home.dock.getApplications()));
	}

	@Test
	public void calendarShowsTodayAndBoostWidgetOpensTheBooster() throws Exception {
		IconLayout calendar = icon(page(0).iconLayouts, "Calendar");
		// Opaque near-black pixels on the calendar art are what shows that something was drawn on
		// it.
		assertTrue(hasDarkPixels(calendar.iconView));

		IconLayout boost = icon(page(0).iconLayouts, "Boost");
		boost.performClick();
		// After 800 ms the Boost icon shows the green booster art, and after another 800 ms
		// BoostActivity has been started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		assertEquals(R.drawable.booster_green, shadowOf(boost.iconView.getDrawable()).getCreatedFromResId());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(BoostActivity.class.getName(), started.getComponent().getClassName());

		// The boost stores its delay; once that passes the icon turns back.
		Robolectric.buildActivity(BoostActivity.class, started).create();
		// Five minutes of looper time pass, after which the view's drawable is its normal icon
		// again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
		assertEquals(boost.iconView.icon, boost.iconView.getDrawable());
	}

	private static boolean hasDarkPixels(AppIconView view) {
		android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) view.icon).getBitmap();
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				int pixel = bitmap.getPixel(x, y);
				// A pixel counts as dark when it is fully opaque and every channel is below 40;
				// the scan stops at the first such pixel.
				if (android.graphics.Color.alpha(pixel) == 255 && android.graphics.Color.red(pixel) < 40
						&& android.graphics.Color.green(pixel) < 40 && android.graphics.Color.blue(pixel) < 40) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void theArrangementSurvivesARestart() throws Exception {
		makeFolder();
		home.onBackPressed();
		IconLayout weather = icon(page(0).iconLayouts, "Weather");
		pickUp(weather);
		dropAt(home.dock, home.dock.getWidth() - 5, home.dock.getHeight() / 2f);
		home.onBackPressed();
		// The page labels are captured before teardown, so the rebuilt Home must reproduce them
		// exactly.
		String pages = titles(page(0).iconLayouts);
		controller.pause().stop().destroy();

		home = Robolectric.buildActivity(Home.class).setup().get();
		HomeStart.settle();
		assertEquals(pages, titles(page(0).iconLayouts));
		assertEquals("Phone, Weather", titles(home.dock.getApplications()));
		IconLayout folder = icon(page(0).iconLayouts, "Folder 0");
		assertEquals("Chess, Notes", titles(folderOf(folder).adapter.getPages().get(0).iconLayouts));

		// An app removed from inside a folder that was read back goes from it too.
		HostApps.uninstall(app, "com.example.chess", "com.example.chess.Main");
		HomeStart.settle();
		// A folder read back from storage still follows removals just like one made during the
		// session.
		assertEquals("Notes", titles(folderOf(folder).adapter.getPages().get(0).iconLayouts));
	}
}
