/*
 * Runs FruitsActivity with faces before the camera and checks what reaches the screen and storage.
 * It covers fruit views made from faces, per-person fruit choices, settings, the brightness dialog
 * and timed photos. setUp starts every test with both cameras, granted permissions and an open
 * camera. Frames are fed through showFaces, and tearDown pauses the activity. Fruits and
 * backgrounds are told apart by the centre pixel of their drawables, because the views carry no
 * resource id to compare.
 */
package com.selvalor.orange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;

/**
 * The main screen with faces before the camera: fruits, persons, settings, brightness, photos.
 */
@RunWith(RobolectricTestRunner.class)
public class FruitsScreenTest {

	/**
	 * Kept so the lifecycle can be driven: tearDown and pausingForgetsTheFaces pause and resume
	 * through it.
	 */
	private ActivityController<FruitsActivity> controller;
	private FruitsActivity activity;

	@Before
	public void setUp() {
		Phone.addCameras(true);
		controller = Phone.launch();
		activity = controller.get();
		Phone.createSurface(activity);
	}

	@After
	public void tearDown() {
		// Leaving the screen forgets the faces, as on the phone
		controller.pause();
	}

	/**
	 * Puts the portrait in the chosen left and right slots, delivers that picture twice and
	 * returns the fruit views. These tests read the fruits only after two frames.
	 */
	private List<View> showFaces(boolean left, boolean right) throws Exception {
		Bitmap picture = Phone.picture(Phone.PORTRAIT, left, right);
		Phone.deliver(activity, picture);
		Phone.deliver(activity, picture);
		return Phone.fruitViews(activity);
	}

	@Test
	public void facesBecomeFruitsDrawnFromTheFrame() throws Exception {
		List<View> fruits = showFaces(true, true);

		// Two fruits side by side, ids from the left
		assertEquals(2, fruits.size());
		assertEquals(0, Phone.fruitId(fruits.get(0)));
		assertEquals(1, Phone.fruitId(fruits.get(1)));
		// The first fruit's right edge lies at or before the second's left edge, so the two do not
		// overlap and id 0 is the left face.
		assertTrue(fruits.get(0).getX() + fruits.get(0).getLayoutParams().width <= fruits.get(1).getX());

		// The mouth is cut from the frame
		Bitmap image = ((BitmapDrawable) ((ImageView) fruits.get(0)).getDrawable()).getBitmap();
		// The point is half across and 0.7 of the width down, where the mouth lies. It must be
		// mostly opaque and not black, so the frame's pixels were copied in.
		int mouth = image.getPixel(image.getWidth() / 2, image.getWidth() * 7 / 10);
		assertTrue(Color.alpha(mouth) > 128);
		assertTrue(Color.red(mouth) + Color.green(mouth) + Color.blue(mouth) > 0);

		// No face, no fruit
		assertEquals(0, showFaces(false, false).size());
	}

	@Test
	public void pausingForgetsTheFaces() throws Exception {
		showFaces(true, true);
		// After resume the surface callbacks fire again so that a camera is open for the next
		// frames.
		controller.pause().resume();
		Phone.createSurface(activity);

		// Only the right slot holds a face now, yet it gets id 0, which shows the ids from before
		// the pause were dropped.
		List<View> fruits = showFaces(false, true);
		assertEquals(1, fruits.size());
		assertEquals(0, Phone.fruitId(fruits.get(0)));
	}

	@Test
	public void eachPersonKeepsTheirFruit() throws Exception {
		// Set before any face is seen. The value is the string index of the fruit drawable, so "2"
		// means fruit_2.
		FruitsActivity.preferences.edit().putString("fruit_person_0", "2").commit();
		List<View> fruits = showFaces(true, true);
		// Each fruit drawable is known by its centre pixel, which is compared with a fruit view's
		// background.
		int orange = Phone.colour(activity.getDrawable(R.drawable.fruit_0));
		int apple = Phone.colour(activity.getDrawable(R.drawable.fruit_1));
		int lemon = Phone.colour(activity.getDrawable(R.drawable.fruit_2));

		// A new face shows its person's fruit
		assertEquals(lemon, Phone.colour(fruits.get(0).getBackground()));
		assertEquals(orange, Phone.colour(fruits.get(1).getBackground()));

		// A tap offers the person's fruit; another one changes that fruit alone
		fruits.get(0).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Choose Fruit", shadowOf(dialog).getTitle().toString());
		// The list opens with the person's current fruit, index 2, already checked.
		assertEquals(2, dialog.getListView().getCheckedItemPosition());
		// Picking item 1 stores "1" as a string and redraws the fruit of person 0 alone.
		shadowOf(dialog).clickOnItem(1);
		assertEquals("1", FruitsActivity.preferences.getString("fruit_person_0", null));
		assertEquals(apple, Phone.colour(fruits.get(0).getBackground()));
		assertEquals(orange, Phone.colour(fruits.get(1).getBackground()));
	}

	@Test
	public void settingsChangeTheScreen() throws Exception {
		List<View> fruits = showFaces(true, true);

		// The settings button and the Menu key open the settings
		activity.findViewById(R.id.fruits_camera_preview_button_settings).performClick();
		// getNextStartedActivity removes the intent it returns, so the Menu key check below sees
		// only its own start.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Another background
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		((ListPreference) settings.findPreference("background")).setValue("1");
		// No pause or resume happens in between, so the background changes while the settings
		// screen is still up.
		ImageView background = (ImageView) activity.findViewById(R.id.fruits_background);
		assertEquals(Phone.colour(activity.getDrawable(R.drawable.background_1)), Phone.colour(background.getDrawable()));

		// Person 1's fruit
		((ListPreference) settings.findPreference("fruit_person_1")).setValue("2");
		// Person 1 is the right face; the left one keeps the default fruit_0.
		assertEquals(Phone.colour(activity.getDrawable(R.drawable.fruit_0)), Phone.colour(fruits.get(0).getBackground()));
		assertEquals(Phone.colour(activity.getDrawable(R.drawable.fruit_2)), Phone.colour(fruits.get(1).getBackground()));
	}

	@Test
	public void brightnessIsAppliedAtOnceAndSavedWithOk() throws Exception {
		// A low level is stored before any fruit is drawn, so the first images are the dim ones.
		FruitsActivity.preferences.edit().putInt("brightness", 3).commit();
		List<View> fruits = showFaces(true, true);
		ImageView fruit = (ImageView) fruits.get(0);
		// lightness sums every pixel of the fruit's foreground image, so a brighter drawing gives
		// a larger sum.
		long dim = Phone.lightness(fruit);

		activity.findViewById(R.id.fruits_button_adjust_brightness).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		SeekBar seek_bar = (SeekBar) dialog.findViewById(R.id.fruits_adjust_brightness);
		// The seek bar starts from the stored level.
		assertEquals(3, seek_bar.getProgress());

		// The next frame draws the fruits brighter, before the level is saved
		seek_bar.setProgress(10);
		// Moving the bar changes the next frame's drawing at once, while the stored value still
		// reads 3 until OK is pressed.
		showFaces(true, true);
		assertTrue(Phone.lightness(fruit) > dim);
		assertEquals(3, FruitsActivity.preferences.getInt("brightness", 0));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The looper runs so the OK click has been handled before the preference is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(10, FruitsActivity.preferences.getInt("brightness", 0));
	}

	@Test
	public void photoIsTakenAfterTheCountdownAndShared() throws Exception {
		List<View> fruits = showFaces(true, true);
		View button = activity.findViewById(R.id.fruits_camera_preview_button_photo);
		View countdown = activity.findViewById(R.id.fruits_camera_preview_button_photo_countdown);
		// FOLDER is appended straight to the storage path and, in a later test, followed directly
		// by a file name, so it carries both separators itself.
		File folder = new File(Environment.getExternalStorageDirectory() + activity.FOLDER);

		// Two shots in a row get consecutive names, 001 then 002, in the same folder.
		for (String name : new String[] {"001.jpg", "002.jpg"}) {
			button.performClick();
			assertEquals(View.VISIBLE, countdown.getVisibility());
			assertFalse(button.isClickable());
			// Six seconds of looper time outlasts the countdown. Until it ends, the countdown
			// shows and the button is not clickable.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
			assertEquals(View.GONE, countdown.getVisibility());
			assertTrue(button.isClickable());

			// The share screen gets the photo
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(SharePhotoActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(new File(folder, name).getPath(), intent.getStringExtra("file_name"));
		}

		// The photo holds the background and the fruits
		Bitmap photo = BitmapFactory.decodeFile(new File(folder, "002.jpg").getPath());
		// The photo is as wide as the main layout, so view coordinates index its pixels directly.
		View main = activity.findViewById(R.id.fruits_main);
		assertEquals(main.getWidth(), photo.getWidth());
		// Pixel (2, 2) lies on the background. JPEG compression shifts colours slightly, hence the
		// tolerance.
		assertClose(Phone.colour(activity.getDrawable(R.drawable.background_0)), photo.getPixel(2, 2));
		View fruit = fruits.get(1);
		// The centre of the right fruit must show fruit_0's colour.
		int centre_x = (int) fruit.getX() + fruit.getWidth() / 2, centre_y = (int) fruit.getY() + fruit.getHeight() / 2;
		assertClose(Phone.colour(activity.getDrawable(R.drawable.fruit_0)), photo.getPixel(centre_x, centre_y));
	}

	@Test
	public void noPhotoWithoutACamera() throws Exception {
		// Launched without createSurface, so no camera is open when the photo is asked for.
		FruitsActivity no_camera = Phone.launch().get();
		View button = no_camera.findViewById(R.id.fruits_camera_preview_button_photo);
		button.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

		assertTrue(button.isClickable());
		assertNull(shadowOf(no_camera).getNextStartedActivity());
		// Not even the first file name is written.
		assertFalse(new File(Environment.getExternalStorageDirectory() + no_camera.FOLDER + "001.jpg").exists());
	}

	private static void assertClose(int expected, int actual) {
		// Each channel may differ by at most 15 either way.
		assertTrue(Math.abs(Color.red(expected) - Color.red(actual)) < 16);
		assertTrue(Math.abs(Color.green(expected) - Color.green(actual)) < 16);
		assertTrue(Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
	}
}
