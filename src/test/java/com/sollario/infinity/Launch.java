/*
 * Runs the app through AppDriver for a fixed time with no stop condition, then reports the top
 * screen's class, its texts, a PNG of its decor view and every request the server saw.
 */
package com.sollario.infinity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sollario.infinity.activities.MainActivity;
import com.sollario.stubs.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user would (README: the start command): the content server stand-in on a
 * content folder (-Dcontent=DIR, stubs/content by default), then the launcher activity; it lets
 * the app run while its setup, splash and downloads finish, then prints the texts on the screen
 * and writes a picture of the window to target/screen.png. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void run() throws Exception {
		File content = new File(System.getProperty("content", "stubs/content"));
		ContentServer server = ContentServer.withDefaults(content, ContentServer.DEFAULT_PORT).start();
		try {
			AppDriver app = new AppDriver(MainActivity.class);
			// Long.getLong reads a system property, so -Dseconds=30 gives 30000 ms and no property
			// gives 15000.
			app.run(Long.getLong("seconds", 15) * 1000, null);
			Activity top = app.top();
			View root = top.getWindow().getDecorView();
			System.out.println("screen: " + top.getClass().getSimpleName());
			for (String text : AppDriver.texts(root))
				System.out.println("text: " + text);
			// createBitmap throws when the decor view was never laid out and has zero width or
			// height.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("picture: target/screen.png " + root.getWidth() + "x" + root.getHeight());
			for (String r : server.requests()) System.out.println("request: " + r);
		} finally {
			// Stops the server even when a step above throws.
			server.stop();
		}
	}
}
