/*
 * Stands in for the phone's hardware and its user. addCameras sets the package manager's camera
 * features, and launch answers the permission request. createSurface fires the preview surface's
 * callbacks, and deliver turns a bitmap into an NV21 preview frame pushed through the open
 * camera's preview callback. A test calls them in that order, because deliver reads the camera
 * through private fields by reflection and needs one opened by createSurface. The remaining
 * helpers read results back: the fruit views, their ids, centre colours and summed brightness.
 */
package com.selvalor.orange;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's part under Robolectric, for the launcher and the tests: its cameras, the user's
 * answer to the permission dialog, the preview surface, and camera frames made from pictures.
 */
public class Phone {

	// Portrait photo in which face detection finds a face.
	public static final String PORTRAIT = "/usr/share/matplotlib/mpl-data/sample_data/grace_hopper.jpg";

	// Robolectric's camera preview size, and the portrait preview that shows it turned upright.
	private static final int FRAME_WIDTH = 640, FRAME_HEIGHT = 480;

	/**
	 * Gives the phone a back camera, and a front camera when asked.
	 */
	public static void addCameras(boolean front) {
		PackageManager package_manager = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(package_manager).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// Setting the front feature to false also clears one left by an earlier call.
		shadowOf(package_manager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, front);
	}

	/**
	 * Launches FruitsActivity and allows the permissions it asks for, as the user would in the
	 * permission dialog.
	 */
	public static ActivityController<FruitsActivity> launch() {
		ActivityController<FruitsActivity> controller = Robolectric.buildActivity(FruitsActivity.class).setup();
		FruitsActivity activity = controller.get();
		// There is only something to answer when the activity actually asked for permissions.
		if (shadowOf(activity).getLastRequestedPermission() != null) {
			// Any activity started alongside the request is taken off the queue, so tests see only
			// what the screen starts later.
			shadowOf(activity).getNextStartedActivity();
			// The grant is recorded on the application first, then the result is replayed as the
			// dialog would deliver it.
			shadowOf(activity.getApplication()).grantPermissions(activity.permissions);
			activity.onRequestPermissionsResult(FruitsActivity.MULTIPLE_PERMISSIONS, activity.permissions,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		}
		return controller;
	}

	/**
	 * Creates the preview surface, which opens the camera.
	 */
	public static void createSurface(FruitsActivity activity) {
		SurfaceView surface = (SurfaceView) activity.findViewById(R.id.fruits_camera_preview_image);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// The list is copied so that callbacks changing the holder's list during surfaceCreated do
		// not disturb the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
	}

	/**
	 * The photo in each slot that is set, side by side, over grey.
	 */
	public static Bitmap picture(String file, boolean... slots) {
		Bitmap photo = BitmapFactory.decodeFile(file);
		// One photo width per slot: two slots with the 512-pixel-wide portrait give a 1024-wide
		// picture.
		Bitmap picture = Bitmap.createBitmap(photo.getWidth() * slots.length, photo.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		// Slots left false stay grey.
		canvas.drawColor(Color.GRAY);
		for (int i = 0; i < slots.length; i++) {
			if (slots[i]) canvas.drawBitmap(photo, i * photo.getWidth(), 0, null);
		}
		return picture;
	}

	/**
	 * Has the open camera deliver the picture as a preview frame, then lets the main looper run.
	 */
	public static void deliver(FruitsActivity activity, Bitmap picture) throws Exception {
		Field preview_field = FruitsActivity.class.getDeclaredField("camera_preview");
		Field camera_field = CameraPreview.class.getDeclaredField("camera");
		preview_field.setAccessible(true);
		camera_field.setAccessible(true);
		Camera camera = (Camera) camera_field.get(preview_field.get(activity));

		// The last opened id picks the mirroring in frame, so the frame matches the camera in use.
		shadowOf(camera).invokePreviewCallback(frame(picture, ShadowCamera.getLastOpenedCameraId()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * NV21 frame at the preview size, laid as the camera's sensor gives it: the portrait preview
	 * turns it 90 degrees clockwise, and mirrors the front camera's first.
	 */
	private static byte[] frame(Bitmap picture, int camera) {
		// The picture fitted, centred, into the upright preview.
		Bitmap upright = Bitmap.createBitmap(FRAME_HEIGHT, FRAME_WIDTH, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(upright);
		canvas.drawColor(Color.GRAY);
		// Fits the picture inside 480 wide by 640 high, keeping its ratio. For 1024x600, scale is
		// min(480/1024, 640/600) = 0.46875, giving 480x281 placed at left 0, top 179.
		float scale = Math.min((float) FRAME_HEIGHT / picture.getWidth(), (float) FRAME_WIDTH / picture.getHeight());
		int width = Math.round(picture.getWidth() * scale), height = Math.round(picture.getHeight() * scale);
		int left = (FRAME_HEIGHT - width) / 2, top = (FRAME_WIDTH - height) / 2;
		canvas.drawBitmap(picture, null, new Rect(left, top, left + width, top + height), null);
		int[] pixels = new int[FRAME_WIDTH * FRAME_HEIGHT];
		// The stride is the upright width, 480, so upright pixel (x, y) is pixels[y * 480 + x].
		upright.getPixels(pixels, 0, FRAME_HEIGHT, 0, 0, FRAME_HEIGHT, FRAME_WIDTH);

		// Luma for each pixel, then chroma (V, U) for each 2x2 block.
		byte[] frame = new byte[FRAME_WIDTH * FRAME_HEIGHT * 3 / 2];
		for (int y = 0; y < FRAME_HEIGHT; y++) {
			for (int x = 0; x < FRAME_WIDTH; x++) {
				// Sensor column x maps to upright row x, or to 639 - x for the front camera, which
				// mirrors the image.
				int upright_y = camera == Camera.CameraInfo.CAMERA_FACING_FRONT ? FRAME_WIDTH - 1 - x : x;
				// Sensor row y maps to upright column 479 - y, so turning the sensor frame 90
				// degrees clockwise gives the upright image back.
				int pixel = pixels[upright_y * FRAME_HEIGHT + FRAME_HEIGHT - 1 - y];
				int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
				// BT.601 limited-range luma in integer arithmetic. White (255, 255, 255) gives 16
				// + (220*255 + 128)/256 = 16 + 219 = 235.
				frame[y * FRAME_WIDTH + x] = (byte) (16 + (66 * r + 129 * g + 25 * b + 128) / 256);
				if (x % 2 == 0 && y % 2 == 0) {
					// Chroma rows follow the luma plane, one for every two image rows, each 640
					// bytes of V,U pairs. An even x therefore puts the pair at x and x+1.
					int chroma = FRAME_WIDTH * FRAME_HEIGHT + (y / 2) * FRAME_WIDTH + x;
					// V comes first in NV21. The top-left pixel of each 2x2 block stands for the
					// whole block.
					frame[chroma] = (byte) (128 + (112 * r - 94 * g - 18 * b + 128) / 256);
					frame[chroma + 1] = (byte) (128 + (-38 * r - 74 * g + 112 * b + 128) / 256);
				}
			}
		}
		return frame;
	}

	/**
	 * The fruits' views on the main screen, in the order the fruits were made.
	 */
	public static List<View> fruitViews(FruitsActivity activity) {
		ViewGroup main = (ViewGroup) activity.findViewById(R.id.fruits_main);
		List<View> views = new ArrayList<View>();
		for (int i = 0; i < main.getChildCount(); i++) {
			// Every child other than the background image counts as a fruit, in child order.
			if (main.getChildAt(i).getId() != R.id.fruits_background) views.add(main.getChildAt(i));
		}
		return views;
	}

	/**
	 * Colour at the centre of a bitmap drawable: a fruit's or a background's.
	 */
	public static int colour(Drawable drawable) {
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		// Only the centre pixel is read, so the tests rely on each fruit and background differing
		// there.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/**
	 * Sum of the colour channels of what a fruit draws over its background: its eyes and mouth.
	 */
	public static long lightness(ImageView fruit) {
		Bitmap image = ((BitmapDrawable) fruit.getDrawable()).getBitmap();
		// A long, because at up to 765 per pixel a 2000x2000 image sums to 3,060,000,000, past the
		// int limit.
		long sum = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int pixel = image.getPixel(x, y);
				sum += Color.red(pixel) + Color.green(pixel) + Color.blue(pixel);
			}
		}
		return sum;
	}

	/**
	 * The id of the fruit shown by a view: the fruit listens to its clicks.
	 */
	public static int fruitId(View view) {
		// The cast to Fruit holds only for fruit views; any other listener throws
		// ClassCastException.
		return ((Fruit) shadowOf(view).getOnClickListener()).getId();
	}
}
