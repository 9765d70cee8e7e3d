package com.selvalor.orange;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.List;

public class CameraPreview implements SurfaceHolder.Callback {
	// Camera identifier constants.
	public static final int CAMERA_REAR = 0;
	public static final int CAMERA_FRONT = 1;

	// Context and camera.
	private Camera camera = null;
	private FruitsActivity context;
	private AnnoyingFruit annoying_fruit;
	private SurfaceView surface;
	private Display display;
	private boolean is_running = false;
	private int camera_id;
	private Camera.Size default_size;

	// Performance variables.
	private int ideal_preview_size = 640*480;
	/**
	 * Entries are wrapped in commas, so a lookup of ",WxH," cannot match part of a longer
	 * resolution.
	 */
	private String forbidden_resolutions = ",800x450,";

	public CameraPreview(FruitsActivity context, SurfaceView surface, AnnoyingFruit annoying_fruit) {
		// Get handle to associate (Activity) context and surface view.
		this.context = context;
		this.annoying_fruit = annoying_fruit;
		this.surface = surface;

		// Get display handle.
		WindowManager window_manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		display = window_manager.getDefaultDisplay();

		// Attach callback to surface view.
		surface.getHolder().addCallback(this);
	}

	public boolean hasFrontCamera() {
		// Returns whether the current device has a front camera or not.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
	}

	public boolean hasRearCamera() {
		// Returns whether the current device has a rear camera or not.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	public void setCamera(int camera_id) {
		// Check if camera ID has changed.
		if (this.camera_id != camera_id) {
			// Update camera ID.
			this.camera_id = camera_id;
			annoying_fruit.setCamera(this.camera_id);

			// Only change camera if already running.
			if (is_running) {
				if (camera != null) {
					// Remove callback.
					surface.getHolder().removeCallback(this);

					// Release the camera and re-register the callback.
					surfaceDestroyed(surface.getHolder());
					surface.getHolder().addCallback(this);

					// Regain previous surface held after delay for camera context switch.
					new Handler().postDelayed(new Runnable() {
						public void run() { surfaceCreated(surface.getHolder()); }
					}, 800);
				}
			}
		}
	}

	public int getCamera() {
		return camera_id;
	}

	public void hide() {
		((RelativeLayout) surface.getParent()).setVisibility(View.INVISIBLE);
	}

	public void show() {
		((RelativeLayout) surface.getParent()).setVisibility(View.VISIBLE);
	}

	private int[] getBestSize(List<Camera.Size> supported_sizes, Camera.Size default_size, int ideal_size) {
		// Candidates must be within 0.15 of the default preview's aspect ratio and under 1100 px
		// wide. The one whose pixel count is closest to ideal_size wins, and the first of equal
		// candidates is kept. If none qualify, the result is {0, 0}.
		float ideal_ratio = (float) default_size.width / (float) default_size.height, candidate_ratio;
		int candidate_size_difference, best_size_difference = -1;
		int[] best_size = {0, 0};

		// Loop through supported preview sizes.
		for (Camera.Size candidate: supported_sizes) {
			// Check aspect ratio.
			candidate_ratio = (float) candidate.width / (float) candidate.height;
			if (Math.abs(candidate_ratio - ideal_ratio) > 0.15f) continue;

			// Get size difference between candidate and ideal resolution.
			candidate_size_difference = Math.abs((candidate.width * candidate.height) - ideal_size);

			// Skip exceptionally wide resolutions.
			if (candidate.width >= 1100) continue;

			// Skip candidates that are not closer than the current best.
			if (best_size_difference != -1 && candidate_size_difference >= best_size_difference)
				continue;

			// Check if candidate size is forbidden.
			String resolution = ("," + candidate.width + "x" + candidate.height + ",");
			if (forbidden_resolutions.indexOf(resolution) != -1) continue;

			// Save resolution.
			best_size_difference = candidate_size_difference;
			best_size[0] = candidate.width;
			best_size[1] = candidate.height;
		}
		return best_size;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Initialise camera, check camera errors.
		try {
			camera = Camera.open(camera_id);
		} catch (RuntimeException exception) {
			// Show relevant alert.
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setMessage("Unable to initialize camera. Check camera permission?");
			alert.setCancelable(true);
			alert.setIcon(android.R.drawable.ic_dialog_alert);
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Do nothing.
				}
			});
			alert.create().show();
			return;
		}
		try {
			// Attach preview display and callback to annoying_fruit class (AnnoyingFruit.java).
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(annoying_fruit);
		} catch (IOException exception) {
			// Do nothing with exception, instead release and de-reference from camera, and stop here.
			camera.release();
			camera = null;
			return;
		}

		// Get default screen dimensions to find appropriate size for surface view.
		Point screen_size = FruitsActivity.getScreenDimensions();

		// Only send screen dimensions to annoying_fruit instead of surface view dimensions.
		annoying_fruit.updateScreenDimensions(screen_size.x, screen_size.y);

		// Calculate dimensions for camera preview (surface view).
		float density = context.getResources().getDisplayMetrics().density;
		int surface_width = 0, surface_height = 0;
		if (display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180) {
			// Portrait: the preview box is 30% of screen width at a 4:3 ratio. Example: 1080 gives
			// 324x243.
			surface_width = (int) Math.floor(screen_size.x * 0.30f);
			surface_height = (int) Math.floor(surface_width / 1.33f);
		} else {
			surface_height = (int) Math.floor(screen_size.y * 0.30f);
			surface_width = (int) Math.floor(surface_height * 1.33f);
		}

		// Apply dimensions to the surface view.
		RelativeLayout.LayoutParams layout_parameters = new RelativeLayout.LayoutParams(surface_width, surface_height);
		surface.setLayoutParams(layout_parameters);

		// Get supported sizes for camera preview from device.
		Camera.Parameters parameters = camera.getParameters();
		default_size = parameters.getPreviewSize();
		int[] size = getBestSize(parameters.getSupportedPreviewSizes(), default_size, ideal_preview_size);

		// Set best orientation and correct orientation of preview.
		int preview_rotation = setDisplayOrientation(parameters, size[0], size[1]);

		// Update AnnoyingFruit class with new preview parameters.
		Camera.Size preview_size = parameters.getPreviewSize();
		annoying_fruit.updatePreviewParameters(preview_size.width, preview_size.height, preview_rotation);

		// Set NV21 preview format and continue camera preview initialisation.
		parameters.setPreviewFormat(ImageFormat.NV21);
		camera.setParameters(parameters);
		start();
	}

	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		stop();
	}

	public void start() {
		if (is_running == false && camera != null) {
			camera.startPreview();
			is_running = true;
		}
		// Unpause any frame processing paused during orientation change.
		annoying_fruit.unpauseProcessing();
	}

	public void stop() {
		// Pause any frame processing prior to releasing camera.
		annoying_fruit.pauseProcessing();
		while (annoying_fruit.isProcessing()) { };

		// Stop and release camera.
		if (camera != null) {
			// Remove callback from camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();// Release camera.
			camera = null;
		}
		// Update state of camera preview.
		if (is_running) is_running = false;
	}

	private int setDisplayOrientation(Camera.Parameters parameters, int size_width, int size_height) {
		// Declare rotation as integer.
		int rotation = 0;

		// Set preferred preview size.
		parameters.setPreviewSize(size_width, size_height);

		// Correct orientation.
		if (display.getRotation() == Surface.ROTATION_0) camera.setDisplayOrientation(90);
		if (display.getRotation() == Surface.ROTATION_90) rotation = 90;
		if (display.getRotation() == Surface.ROTATION_180) rotation = 180;
		if (display.getRotation() == Surface.ROTATION_270) { camera.setDisplayOrientation(180); rotation = 270; }

		// Return new rotation.
		return rotation;
	}

	public void setPreviewResolution(int preview_size, boolean wait_for_frame) {
		// 0 means the default of 640*480 pixels.
		if (preview_size == 0) preview_size = ideal_preview_size;

		// Open camera parameters.
		Camera.Parameters parameters = camera.getParameters();

		// Set the preview resolution.
		int[] size = getBestSize(parameters.getSupportedPreviewSizes(), default_size, preview_size);
		int preview_rotation = setDisplayOrientation(parameters, size[0], size[1]);
		camera.setParameters(parameters);

		// Update AnnoyingFruit class with new preview parameters.
		annoying_fruit.updatePreviewParameters(size[0], size[1], preview_rotation);

		// Check rotation.
		int width = preview_rotation == 0 ? size[1] : size[0];
		int height = preview_rotation == 0 ? size[0] : size[1];

		// Wait for new frame to scale to new resolution.
		if (wait_for_frame) {
			// Wait for frame to scale.
			while (AnnoyingFruit.decoded_frame_bitmap.getWidth() != width || AnnoyingFruit.decoded_frame_bitmap.getHeight() != height) {
				try {
					// Stall by 20 milliseconds.
					Thread.sleep(20);
				} catch (Exception exception) { }
			}

			// Wait additional time (200 milliseconds).
			try {
				Thread.sleep(200);
			} catch (Exception exception) { }
		}
	}

	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) { }
}
