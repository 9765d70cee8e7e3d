package com.selvalor.orange;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/* AnnoyingFruit.java - Core, main class for handling camera feed input
 */

public class AnnoyingFruit implements Camera.PreviewCallback {
	// OpenCV and native library initialisation.
	static {
		System.loadLibrary("opencv_java3");
		System.loadLibrary("jni");
	}
	
	// Camera frame and activity.
	private byte[] frame = null;
	private FruitsActivity activity;
	private int frame_width = 0, frame_height = 0;
	private int frame_rotated_width = 0, frame_rotated_height = 0;
	private int frame_rotation = 0;
	private int camera = 0;
	private int[] decoded_frame;
	public static Bitmap decoded_frame_bitmap;
	private boolean processing_paused = false;

	// UI components.
	private RelativeLayout main_view;
	private Background background;
	private String folder;

	// Frame processing.
	private Handler handler = new Handler(Looper.getMainLooper());
	private boolean processing;
	private boolean update_fruits = true;
	
	// Tracked face and fruit objects.
	private ArrayList<Fruit> fruits = new ArrayList<Fruit>();
	
	// Screen specifications.
	private int screen_width, screen_height = 0;

	// Brightness.
	private int brightness = 0;

	// Native frame processing functions.
	public native int[] JNIProcess(byte[] frame, int[] decoded_frame, int width, int height, int rotation, int camera);
	public native void JNIReset();

	public AnnoyingFruit(FruitsActivity activity, boolean photo_mode, String folder) {
		// Copy arguments passed in from associate activity.
		this.activity = activity;
		this.folder = folder;

		// Retrieve handles to main UI components.
		main_view = (RelativeLayout) activity.findViewById(R.id.fruits_main);
		main_view.setDrawingCacheEnabled(true);

		// Initialise background.
		background = new Background(this.activity);
	}

	@Override
	public void onPreviewFrame(byte[] frame, Camera camera) {
		// Only the latest frame is kept. A frame that arrives while JNIProcess is running replaces
		// this reference, and the posted runnable returns early.
		this.frame = frame;

		// Queue a check for new positions on the main looper.
		handler.post(JNIGetPositions);

		// Update faces once there are differences.
		if (update_fruits)
			updateFruits();

		// Draw all faces.
		for (Fruit fruit: fruits) fruit.draw();
	}

	public void updateScreenDimensions(int width, int height) {
		// The background must be updated first. updateFruits reads getMaximumWidth(), which
		// depends on the resize ratio computed here.
		background.update(width, height); // Update main background.
		
		// Save the new screen dimensions.
		screen_width = width;
		screen_height = height;

		// Update faces positions and dimensions once again.
		update_fruits = true;
	}

	public void updatePreviewParameters(int width, int height, int rotation) {
		// Copy values from method arguments to local variables.
		frame_width = width;
		frame_height = height;
		frame_rotation = rotation;

		// Create int arrays and bitmap for post-decoding of camera input frame.
		decoded_frame = new int[width * height];
		if (frame_rotation == 0) {
			// Rotation 0 is the portrait case, so the bitmap takes the frame with width and height
			// swapped. The int buffer holds width * height pixels either way.
			decoded_frame_bitmap = Bitmap.createBitmap((frame_rotated_width = frame_height), (frame_rotated_height = frame_width), Bitmap.Config.ARGB_8888);
		} else {
			decoded_frame_bitmap = Bitmap.createBitmap((frame_rotated_width = frame_width), (frame_rotated_height = frame_height), Bitmap.Config.ARGB_8888);
		}
	}

	public void setCamera(int camera) {
		// Update camera ID variable.
		this.camera = camera;
	}

	public void setFruit(int id, int background) {
		// Find fruit with given id in associated fruits ArrayList.
		for (Fruit fruit: fruits) {
			if (fruit.getId() == id) {
				// Set background of fruit.
				fruit.setBackground(background);

				// Force update faces in next frame.
				update_fruits = true;
			}
		}
	}

	public void changeBackground(int background_id, int background_crop, int maximum_width) {
		// Update the main background.
		background.change(background_id, background_crop, maximum_width);
	}

	public void pauseProcessing() {
		// Pause all frame processing.
		processing_paused = true;
		// Resets native tracking state, so ids seen after resuming start fresh.
		JNIReset();
	}

	public void unpauseProcessing() {
		// Resume frame processing.
		processing_paused = false;
	}

	public boolean isProcessing() {
		// Check if JNI is currently processing a frame.
		return processing; 
	}

	public void terminate() {
	}

	public String savePhoto() {
		// Create folder for pictures.
		File directory = new File(folder);
		// folder is joined to the file name without a separator, so it must end with one.
		if (!directory.exists()) directory.mkdirs();

		// Get name for next picture.
		String index = getNextFileIndex();

		// Get file name.
		String file_name = folder + index + ".jpg";
		// Any failure while writing returns null, as no photo was saved.
		File location = new File(file_name);

		// Save picture.
		try {
			// Create file and file output stream.
			location.createNewFile();
			FileOutputStream stream = new FileOutputStream(location);

			// Save bitmap.
			main_view.refreshDrawableState();
			// The drawing cache is read right after invalidate(). The captured image is whatever
			// the cache held at that moment.
			main_view.invalidate();
			Bitmap bitmap = main_view.getDrawingCache();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			stream.close();
		} catch (Exception exception) {
			return null;
		}

		// Return name of saved image.
		return file_name;
	}

	// Wrapper for JNIProcess, posted to the main looper.
	private Runnable JNIGetPositions = new Runnable() {
		public void run() {
			// Check if JNIProcess is currently running, do nothing if so.
			if (processing) return;
			if (processing_paused) return;
			processing = true;
			
			// Perform frame processing in JNI.
			int[] positions = JNIProcess(frame, decoded_frame, frame_width, frame_height, frame_rotation, camera);

			// Return if processing has been paused.
			if (processing_paused) {
				processing = false;
				return;
			}

			// Copy decoded frame to bitmap (to control rotation).
			decoded_frame_bitmap.setPixels(decoded_frame, 0, frame_rotated_width, 0, 0, frame_rotated_width, frame_rotated_height);
			
			// Create list of new face IDs.
			List<Integer> found_ids = new ArrayList<Integer>();
			
			// Each record is 11 ints: an id, four x,y point pairs, then two ignored values. The
			// array length must be a multiple of 11.
			int i = 0;
			while (i < positions.length) {
				// Store index and give new face ID.
				int id = positions[i++];
				found_ids.add(id);

				// Create new points.
				Point[] points = {
					new Point(positions[i++],positions[i++]),
					new Point(positions[i++],positions[i++]),
					new Point(positions[i++],positions[i++]),
					new Point(positions[i++],positions[i++]),
				};

				// Skip the two remaining values of this record.
				i += 2;

				// Dummy boolean to make sure new face isn't created unecessarily.
				boolean exists = false;
				
				// Check if the newly found facial region exists in associated faces ArrayList.
				for (Fruit fruit: fruits) {
					if (fruit.getId() == id) {
						// Update points of facial region and set exists boolean to true.
						fruit.setPoints(points[0], points[1], points[2], points[3]);
						exists = true;
					}
				}

				// Create new Face.
				if (exists == false) {
					// Create new fruit instance.
					Fruit fruit = new Fruit(activity, id, brightness);
					
					// Set background of new fruit.
					String key = "fruit_person_" + id;
					// A new fruit starts with the background stored for its person. A non-numeric
					// stored value makes parseInt throw.
					int new_background = Integer.parseInt(FruitsActivity.preferences.getString(key, "0"));
					fruit.setBackground(new_background);

					// Set points of new fruit.
					fruit.setPoints(points[0], points[1], points[2], points[3]);
					fruits.add(fruit);
					
					// Force update faces in next frame.
					update_fruits = true;
				}
			}
			
			// Remove faces that were not found in this frame.
			for (Iterator<Fruit> iterator = fruits.iterator(); iterator.hasNext();) {
				Fruit fruit = iterator.next();
				
				// Check if the current face has been found in this new frame.
				boolean found = false;
				// A fruit is kept only if its id came back in this frame. An empty result removes
				// all fruits.
				for (int id: found_ids) if (fruit.getId() == id) found = true;
				
				// Remove missing face and force update faces in next frame.
				if (found == false) {
					fruit.remove();
					iterator.remove();
					update_fruits = true;
				}
			}
			
			// Set processing state to done.
			processing = false;
		}
	};
	
	/**
	 * Lays fruits out left to right so their scaled widths fill the available width. Each is then
	 * shrunk to fit the available height, and the widths freed are used to centre the row. Returns
	 * false and leaves update_fruits set when there are no fruits.
	 */
	private boolean updateFruits() {
		// Return if there are no fruits.
		if (fruits.size() < 1) return false;
		
		// Set available screen dimensions.
		float available_width = screen_width;
		float available_height = screen_height;
		
		// Adjust available screen dimensions according to number of fruits.
		switch (fruits.size()) {
			case 1: // If there is only one person on-screen.
				// With one fruit, only 80% of the screen is used in each direction.
				available_width = available_width * 0.8f;
				available_height = available_height * 0.8f;
				break;
			case 2: // If there are only two people on-screen.
				// Adjust available screen width if necessary.
				if (background.getMaximumWidth() < available_width)
					available_width = background.getMaximumWidth();
				break;
			default:
				break;
		}
		
		// Weight and gap adjustment.
		float width_weight_sum = 0.0f, gap_sum = 0.0f, max_height = 0.0f;
		
		// Calculate sum of all weights.
		for (Fruit fruit: fruits)
			width_weight_sum += fruit.getOriginalBackgroundWidth() * fruit.getOriginalBackgroundSizeRatio();
		
		// Calculate the width to be covered by each weight unit and size ratio.
		float per_weight_unit_width = available_width / width_weight_sum, background_size_ratio;
		
		// Declare (empty) array for background size.
		float[] background_size = new float[fruits.size()];
		int index = 0;
		
		// Calculate some sizes.
		for (Fruit fruit: fruits) {
			// Calculate fruit background width and height, and size ratio.
			float width = fruit.getOriginalBackgroundWidth();
			float height = fruit.getOriginalBackgroundHeight();
			background_size_ratio = fruit.getOriginalBackgroundSizeRatio();
			
			// Calculate size of background.
			float size = background_size_ratio * per_weight_unit_width;
			
			// Check if this size makes the background overflow available space.
			if (size * height > available_height) {
				// Calculate ideal size of background, scaled to fit available screen height.
				float ideal_size = available_height / height;

				// Add width freed by the smaller size to the gap sum.
				gap_sum += (size * width - width * ideal_size);
				
				// Update size of background to not overflow available screen height.
				size = ideal_size;
			}
			
			// Update variables to be used later.
			background_size[index] = size;
			float calculated_height = size * height;
			if (max_height < calculated_height) max_height = calculated_height;
			index++;
		}
		
		// Adjust initial gap to account for empty space available due to smaller backgrounds.
		int x = (int) Math.floor((screen_width - available_width) / 2) + (int) Math.floor(gap_sum / 2);
		// y is the bottom edge of the tallest fruit when the row is centred vertically. Example:
		// 400 + 640 / 2 = 720.
		int y = (int) Math.floor((screen_height / 2.0f) + (max_height / 2.0f));
		
		// Iterator for user background sizes.
		index = 0;
		
		for (Fruit fruit: fruits) {
			// Calculate fruit background width and height.
			float width = fruit.getOriginalBackgroundWidth();
			float height = fruit.getOriginalBackgroundHeight();
			
			// Calculate the size of this background based on the previously calculated size.
			float size = background_size[index];
			// Three percent of the scale is taken off each side. Example: size 1.28 and width 400
			// give padding 15 px and a drawn width of floor(1.2032 * 400) = 481.
			float padding_ratio = 0.03f * size;
			
			// Calculate width padding of this background.
			int padding_width = (int) Math.floor(padding_ratio * width);
			size -= padding_ratio * 2;
			int rel_x = x + padding_width;
			// Bottom-aligns the fruit on y, then moves it down by getCenter() times its scaled
			// height.
			int rel_y = y - (int) Math.floor(size * height) + (int) Math.floor(fruit.getCenter() * (size * height));
			
			// Move the x position of the next background to the right.
			x = rel_x + padding_width + (int) Math.floor(size * width);
			
			// Set the calculated size and position of the current background.
			fruit.setSize(size);
			fruit.setPosition(rel_x, rel_y);
			
			// Update (face) size iterator.
			index++;
		}
		
		// No more background changes made at the moment.
		update_fruits = false;
		return true;
	}

	@SuppressLint("DefaultLocale")
	private String getNextFileIndex() {
		// Get last used file index from uncategorized preferences.
		int index = FruitsActivity.uncategorized_preferences.getInt("file_index", 1);
		SharedPreferences.Editor editor = FruitsActivity.uncategorized_preferences.edit();

		// Save incremented index.
		editor.putInt("file_index", index + 1);
		editor.commit();

		// Return saved file index.
		return String.format("%03d", index);
	}
	
	public void setBrightness(int level) {
		// Update brightness of main background and return brightness int.
		brightness = calculateBrightness(level);

		// Set fruit brightness.
		for (Fruit fruit: fruits)
			fruit.setBrightness(brightness);
	}

	private int calculateBrightness(int level) {
		// Create local variable and calculate brightness based on parameter.
		int brightness = (int) Math.floor(((float) level / 10.0f) * 128.0f);
		
		// Pack the value into each RGB channel.
		return brightness << 16 | brightness << 8 | brightness;
	}

	public static void saveBitmap(Bitmap bitmap, String image_name) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The whole JPEG is encoded in memory first and then written to the root of external
		// storage. IOException is ignored.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

		File file = new File(Environment.getExternalStorageDirectory() + File.separator + image_name);
		try {
			file.createNewFile();
			FileOutputStream output_stream = new FileOutputStream(file);
			output_stream.write(bytes.toByteArray());
			output_stream.close();
		} catch (IOException e) {
			// Do nothing.
		}
	}

	public static void drawCircle(Bitmap bitmap, int x, int y) {
		Paint paint = new Paint();
		paint.setARGB(255, 200, 0, 0);

		Canvas canvas = new Canvas(bitmap);
		// Draws a red dot of radius 7 in place on the given bitmap, which must be mutable.
		canvas.drawCircle(x, y, 7.0f, paint);
		canvas.drawBitmap(bitmap, new Matrix(), paint);
	}
}
