/*
 * Asserts nothing, so a run passes whenever every step completes. The result is what the printed
 * lines and the PNG show.
 */
package com.selvalor.orange;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Start: runs FruitsActivity under Robolectric with a phone that has a back and a front camera,
 * and shows it the photo given by -Dphoto. Prints each fruit on the screen and writes the screen
 * as a PNG. Run by: mvn test -Dtest=FruitsLauncher -Dphoto=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class FruitsLauncher {

	@Test
	public void launch() throws Exception {
		// Start the app as the user allows its permissions
		Phone.addCameras(true);
		FruitsActivity activity = Phone.launch().get();

		// The preview surface opens the camera, which delivers a few frames
		Phone.createSurface(activity);
		// The single true slot makes the picture the photo alone, with no grey slot beside it.
		Bitmap picture = Phone.picture(System.getProperty("photo"), true);
		for (int i = 0; i < 3; i++) {
			Phone.deliver(activity, picture);
		}
		// A second of looper time lets the work the frames posted to the main thread run before
		// positions are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		// Fruits on the screen
		for (View view : Phone.fruitViews(activity)) {
			System.out.println("fruit " + Phone.fruitId(view) + " at " + (int) view.getX() + "," + (int) view.getY()
				+ " size " + view.getWidth() + "x" + view.getHeight());
		}

		// The screen as a PNG
		View screen = activity.getWindow().getDecorView();
		// The decor view covers the whole window, so the PNG holds everything drawn on screen, not
		// just the main layout.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// A relative path resolves against the working directory, so the absolute form is printed
		// to show where the file went.
		File file = new File("target/screen.png").getAbsoluteFile();
		FileOutputStream stream = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		System.out.println("screen: " + file);
	}
}
