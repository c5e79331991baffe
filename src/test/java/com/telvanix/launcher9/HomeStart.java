/*
 * Starts Home under Robolectric with the apps HostApps installs and lets its background loads
 * finish. It then prints each page's icon labels and the dock's labels, and draws the window's
 * decor view into a bitmap that it saves as a PNG. titles and settle are public static, so the
 * other tests reuse them to read icon labels the same way and to wait the same way.
 */
package com.telvanix.launcher9;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.telvanix.launcher9.launcher.FolderFragment;
import com.telvanix.launcher9.launcher.Home;
import com.telvanix.launcher9.launcher.IconLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start example: Home under Robolectric with the host's launcher apps. Prints what each page
 * and the dock show, and writes a screenshot to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApps.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeStart {

	@Test
	public void start() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// setup() returns once the activity is resumed, but the pages and dock printed below are
		// filled by work that runs later, so settle must come first.
		settle();
		MyApplication app = MyApplication.getInstance();
		for (FolderFragment page : app.pagerAdapter.getPages()) {
			System.out.println("page " + page.fragmentIndex + ": " + titles(page.iconLayouts));
		}
		System.out.println("dock: " + titles(home.dock.getApplications()));
		View root = home.getWindow().getDecorView();
		// Setup has laid out the decor view, so its size is the window size; createBitmap throws
		// if either side is zero.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// directory does not exist.
		File file = new File("target/home.png");
		FileOutputStream out = new FileOutputStream(file);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + file.getAbsolutePath());
	}

	public static String titles(Iterable<IconLayout> icons) {
		StringBuilder text = new StringBuilder();
		for (IconLayout icon : icons) {
			// A comma separator is added only when text already holds a label, so an empty
			// iterable gives the empty string, which the tests use for an empty dock or page.
			text.append(text.length() > 0 ? ", " : "").append(((TextView) icon.findViewById(R.id.label)).getText());
		}
		return text.toString();
	}

	/** Lets the background loads and the main looper's delayed work run. */
	public static void settle() throws InterruptedException {
		// Each of the 20 rounds sleeps 20 ms of real time so other threads can run, then advances
		// the paused main looper by 100 ms: about 400 ms of wall time and 2 s of looper time in
		// all.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
