/*
 * Boots the app the way a launcher tap would and saves a picture of its first screen. The package
 * manager's launch intent names the start activity, Robolectric creates it and runs it through
 * setup, and the main looper is idled so that work the screen posted is done. save() then draws
 * the decor view into a bitmap. The BackEndRule field wraps the whole start, so any call the
 * screen makes as it opens reaches the in-process server.
 */
package com.nordenia.nsuperseller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in its host as a device would: the back end's replacement starts in-process and
 * the app is pointed at it (BackEndRule), Robolectric boots the app from the manifest's launcher
 * intent, and the screen that it shows is saved as target/start.png. Not a test (surefire runs
 * only *Test classes): README's start command runs it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void start() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.nordenia.nsuperseller");
		// The launch intent's component holds only a class name, so the class is loaded and
		// narrowed to Activity for buildActivity. A manifest with no launcher entry gives a null
		// intent here.
		Class<? extends Activity> start = Class.forName(launcher.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(start, launcher).setup().get();
		// setup() returns after resume, but work posted to the main thread runs only now, before
		// the screen is drawn.
		ShadowLooper.idleMainLooper();
		save(activity, new File("target/start.png"));
	}

	/** Draws the activity's window into a PNG file. */
	static void save(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size as laid out by setup.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
