/*
 * Main screen. On API 23 and above it waits for camera and storage permission, then builds the
 * fruit view, ad banner and controls in onCreatePermissionsAdded. That setup fills static fields
 * (instance, display, preferences) that other classes read. It creates an AnnoyingFruit for the
 * drawing and a CameraPreview bound to it, and applies every stored setting once through
 * onSharedPreferenceChanged with the key "ALL". Later preference changes from the settings screen,
 * the fruit chooser or the brightness dialog return through that listener and are passed on to
 * AnnoyingFruit. The camera is started in onResume and stopped in onPause only after setup has
 * been allowed to run.
 */
package com.selvalor.orange;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FruitsActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

	public AnnoyingFruit annoying_fruit;
	private CameraPreview camera_preview;
	public static Display display;
	/**
	 * Shared with Fruit, which reads and writes the fruit_person_ keys through it; assigned in
	 * onCreatePermissionsAdded.
	 */
	public static SharedPreferences preferences;
	/**
	 * Separate private file for interface state rather than settings: the chosen camera and
	 * whether the preview is shown.
	 */
	public static SharedPreferences uncategorized_preferences;
	private static final String UNCATEGORIZED_PREFERENCES = "UncategorizedPreferences";
    public AdView ad_view;
    /**
     * Static handle the brightness dialog uses to reach the layout inflater; set first thing in
     * onCreate.
     */
    public static FruitsActivity instance;
    /**
     * Request code for the permission prompt, matched in onRequestPermissionsResult.
     */
    public static final int MULTIPLE_PERMISSIONS = 10;
    /**
     * Appended to the external storage path to give AnnoyingFruit its output folder.
     */
    public final String FOLDER = "/Annoying Orange/";
    /**
     * Folder on external storage that copyAssets fills with the FD_ assets.
     */
    private final String DATA_FOLDER = "/.annoying/";
    private SurfaceView camera_preview_view;
    /**
     * 640 times 480, i.e. 307200 pixels, passed to setPreviewResolution when a photo is taken.
     */
    private int high_resolution_ideal_preview_size = 640 * 480;
    String[] permissions = new String[] {
		android.Manifest.permission.CAMERA,
		android.Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
    /**
     * Gates camera start and stop in onResume and onPause; on API 23 and above it stays false
     * until setup runs.
     */
    private boolean has_required_permissions = true;
    /**
     * Lets any check after the first prompt go ahead, whatever is still missing.
     */
    private boolean requested_this_session = false;

    private void requestPermissions(List<String> listPermissionsNeeded) {
    	ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),MULTIPLE_PERMISSIONS);
    }

    private void checkPermissions() {
    	List<String> listPermissionsNeeded = new ArrayList<String>();

    	for (String permission : permissions) {
    		int state = ContextCompat.checkSelfPermission(this, permission);
    		if (state != PackageManager.PERMISSION_GRANTED) {
    			listPermissionsNeeded.add(permission);
    		}
    	}

    	// Setup proceeds when nothing is missing, or on any check after the prompt has been shown
    	// once this session, even if a permission is still denied.
    	if (listPermissionsNeeded.isEmpty() || requested_this_session) {
    		// Required permissions granted, or already requested this session
    		has_required_permissions = true;

            onCreatePermissionsAdded();
    	}
    	else {
    		// Prompt for missing permissions
    		requested_this_session = true;
    		requestPermissions(listPermissionsNeeded);
    	}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MULTIPLE_PERMISSIONS:
                // Only the first entry of grantResults is examined; if it is denied, nothing
                // further runs and the waiting layout stays on screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	checkPermissions();
				}
                break;
            default:
                break;
        }
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

        // Dangerous permissions must be requested at runtime in SDK >= 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	// Placeholder layout while the prompt is open; onCreatePermissionsAdded replaces it.
        	setContentView(R.layout.waiting_for_permissions);

        	// Check permissions
        	has_required_permissions = false;
        	checkPermissions();
        }
        // Permissions are granted at install time in SDK <= 22
        else {
        	onCreatePermissionsAdded();
        }
		
	}

    private void onCreatePermissionsAdded() {

        // Every view looked up below comes from this layout.
        setContentView(R.layout.fruits);

        // Runs before AnnoyingFruit is built, so the data folder is filled first.
        copyAssets();
        
        // Use a default VM policy
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
		ad_view = (AdView) findViewById(R.id.fruits_ad_view);
		AdRequest ad_request = new AdRequest.Builder().build();
		ad_view.loadAd(ad_request);
		
		// Get display to aid in determining screen size
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// Keep screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Set up views
		final View button_show_camera = findViewById(R.id.fruits_camera_preview_button_show);
		View button_switch_camera = findViewById(R.id.fruits_camera_preview_button_switch);
		View button_settings = findViewById(R.id.fruits_camera_preview_button_settings);
		View button_adjust_brightness = findViewById(R.id.fruits_button_adjust_brightness);
		View button_photo = findViewById(R.id.fruits_camera_preview_button_photo);
		camera_preview_view = (SurfaceView) findViewById(R.id.fruits_camera_preview_image);

		// Must be assigned before the "ALL" pass below and before any fruit chooser reads it.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		annoying_fruit = new AnnoyingFruit(
			this,
			preferences.getBoolean("show_preview", false),
			Environment.getExternalStorageDirectory() + FOLDER
		);
		
		// Preview
		camera_preview = new CameraPreview(this, camera_preview_view, annoying_fruit);
		
		// Apply preferences
		preferences.registerOnSharedPreferenceChangeListener(this);
		// "ALL" matches no real key; it makes the listener apply background, all ten person fruits
		// and brightness in one pass.
		onSharedPreferenceChanged(preferences, "ALL");
		
		// Check previously selected camera
		uncategorized_preferences = getSharedPreferences(UNCATEGORIZED_PREFERENCES, MODE_PRIVATE);
		// Defaults to the front camera when nothing was stored.
		int camera_id = uncategorized_preferences.getInt("camera_id", Camera.CameraInfo.CAMERA_FACING_FRONT);

		// A stored camera the device lacks falls back to the other one; an id matching neither
		// case leaves the camera unset here.
		switch (camera_id) {
			case Camera.CameraInfo.CAMERA_FACING_BACK:
				if (camera_preview.hasRearCamera()) {
					camera_preview.setCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
				}
				else {
					camera_preview.setCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
				}
				break;
			case Camera.CameraInfo.CAMERA_FACING_FRONT:
				if (camera_preview.hasFrontCamera()) {
					camera_preview.setCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
				}
				else {
					camera_preview.setCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
				}
				break;
		}
		
		// If camera preview is closed
		if (!uncategorized_preferences.getBoolean("camera_preview_visible", true)) {
			camera_preview.hide();
			button_show_camera.setVisibility(View.VISIBLE);
		}
		
		// The switch button is offered only when both cameras exist.
		if (camera_preview.hasFrontCamera() && camera_preview.hasRearCamera()) {
			// Switch camera button
			button_switch_camera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flip camera from camera used
					int camera = camera_preview.getCamera() == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
					
					camera_preview.setCamera(camera);
					
					// Save for next session
					SharedPreferences.Editor editor = uncategorized_preferences.edit();
					// Saves what getCamera reports after the switch, not the requested value.
					editor.putInt("camera_id", camera_preview.getCamera());
					editor.commit();
				}
			});
		}
		else {
			button_switch_camera.setVisibility(View.GONE);
		}
		
		// Hide camera preview button
		camera_preview_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				camera_preview.hide();
				button_show_camera.setVisibility(View.VISIBLE);
				SharedPreferences.Editor editor = uncategorized_preferences.edit();
				editor.putBoolean("camera_preview_visible", false);
				editor.commit();
				
			}
		});
		
		// Show camera preview button
		button_show_camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				camera_preview.show();
				// INVISIBLE rather than GONE, so the button keeps its place in the layout.
				v.setVisibility(View.INVISIBLE);
				SharedPreferences.Editor editor = uncategorized_preferences.edit();
				editor.putBoolean("camera_preview_visible", true);
				editor.commit();
			}
		});
		
		// Take photo button
		button_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View clicked_button) {
				// Disabling the button stops a second countdown from starting while one runs.
				clicked_button.setClickable(false);
				clicked_button.setSelected(true);
				final TextView view_countdown = (TextView) findViewById(R.id.fruits_camera_preview_button_photo_countdown);
				view_countdown.setVisibility(View.VISIBLE);
				
				// Six seconds, counted in one-second ticks.
				new CountDownTimer(6000, 1000) {
					public void onFinish() {
						view_countdown.setVisibility(View.GONE);
						clicked_button.setClickable(true);
						clicked_button.setSelected(false);

						// Capture photo
						// Switch on high resolution camera output
						// Exceptions can occur with the camera, so wrap in a try-catch
						try {
							// The button was re-enabled above, so a failed switch just ends this
							// attempt.
							camera_preview.setPreviewResolution(high_resolution_ideal_preview_size, true);
						}
						// Do not take the photo if the camera is not accessible
						catch (Exception e) {
							return;
						}

						// Save photo to disk
						String file_name = annoying_fruit.savePhoto();

						// Switch back to default camera output size
						camera_preview.setPreviewResolution(0, false);

						// Go to sharing page, if the photo was saved
						if (file_name == null) return;
						// The saved file name travels to SharePhotoActivity as the "file_name"
						// extra.
						Intent intent = new Intent(FruitsActivity.this, SharePhotoActivity.class);
						intent.putExtra("file_name", file_name);
						startActivity(intent);
					}

					public void onTick(long millisUntilFinished) {
						// Whole seconds left, truncated by integer division: 5999 ms shows 5.
						view_countdown.setText(Math.round(millisUntilFinished / 1000) + "");
					}
				}.start();
			}
		});
		
		// Settings button
		button_settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(FruitsActivity.this, SettingsActivity.class);
	        	FruitsActivity.this.startActivity(myIntent);
			}
		});
		
		// Adjust brightness
		button_adjust_brightness.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LayoutInflater layout_inflater = (LayoutInflater) FruitsActivity.instance.getSystemService(LAYOUT_INFLATER_SERVICE);
				// Fresh dialog contents are inflated on every press.
				final View dialog_view = layout_inflater.inflate(R.layout.adjust_brightness, (ViewGroup) findViewById(R.id.fruits_adjust_brightness_container));
				final SeekBar seek_bar = (SeekBar) dialog_view.findViewById(R.id.fruits_adjust_brightness);
				// Starts from the saved brightness, 0 if none.
				seek_bar.setProgress(preferences.getInt("brightness", 0));
				
				seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Applied live while dragging but not saved, so cancelling can restore the
						// stored value.
						annoying_fruit.setBrightness(progress);
					}
				});
				
				AlertDialog.Builder builder = new AlertDialog.Builder(FruitsActivity.this);
				builder.setTitle("Adjust Brightness");
				builder.setView(dialog_view);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int item) {
	                	SharedPreferences.Editor editor = preferences.edit();
	                    // Committing fires the listener's brightness branch, which applies the
	                    // same value again.
	                    editor.putInt("brightness", seek_bar.getProgress());
	                    editor.commit();
												
						dialog.dismiss();
	                }
	            });
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Back or a tap outside keeps the saved brightness.
						annoying_fruit.setBrightness(preferences.getInt("brightness", 0));
					}
				});
				AlertDialog dialog = builder.create();
				// Bottom placement without dimming keeps the fruit view visible while the slider
				// moves.
				dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				dialog.show();
			}
		});
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		Resources resources = getResources();
			
		// Each branch runs for its own key or for the "ALL" pass from setup.
		if (key.contentEquals("background") || key.contentEquals("ALL")) {
			// The background index must be valid in both backgrounds_ arrays; a value past their
			// end throws.
			int background_id = Integer.parseInt(preferences.getString("background", "0"));

			int background_crop = Integer.parseInt(resources.getStringArray(R.array.backgrounds_crop)[background_id]);

			int background_maximum_width = Integer.parseInt(resources.getStringArray(R.array.backgrounds_maximum_widths)[background_id]);

			annoying_fruit.changeBackground(background_id, background_crop, background_maximum_width);
		}

		if (key.startsWith("fruit_person_") || key.contentEquals("ALL")) {
			if (key.contentEquals("ALL")) {
				// Ten persons, ids 0 to 9, each defaulting to fruit 0.
				for (int i = 0; i < 10; i++) {
					int fruit_id = Integer.parseInt(preferences.getString("fruit_person_" + i, "0"));
					annoying_fruit.setFruit(i, fruit_id);
				}
			}
			else {
				// Which person to change
				int person_id = Integer.parseInt(key.replace("fruit_person_", ""));

				// What to change them to
				int fruit_id = Integer.parseInt(preferences.getString(key, "0"));

				// The person id comes from the key suffix, e.g. fruit_person_3 gives 3.
				annoying_fruit.setFruit(person_id, fruit_id);
			}
		}

		if (key.contentEquals("brightness") || key.contentEquals("ALL")) {
			int brightness = preferences.getInt("brightness", 0);
			annoying_fruit.setBrightness(brightness);
		}
	}
	
	@Override
	public void onResume() {
		// camera_preview exists only once setup has run, which this flag tracks.
		if (has_required_permissions) {
			camera_preview.start();
		}
		
        super.onResume();
	}
	
	@Override
	public void onPause() {
		if (has_required_permissions) {
			camera_preview.stop();
		}
		
        super.onPause();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Menu is pressed
	    if(keyCode == KeyEvent.KEYCODE_MENU) {
	    	// The hardware menu key opens settings, like the settings button.
	    	Intent myIntent = new Intent(this, SettingsActivity.class);
	        startActivity(myIntent);
	        return true;
	    }
		return super.onKeyUp(keyCode, event);
	}
	
	/* Utility functions */
	
	@SuppressLint("NewApi")
	public static Point getScreenDimensions() {
		int width;
		int height;
		
		// Get Screen Size
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	        // getSize exists from API 13; older releases use getWidth and getHeight. display must
	        // already be set by onCreatePermissionsAdded.
	        Point size = new Point();
	        display.getSize(size);
	        width = size.x;
	        height = size.y;
	    } else {
	        width = display.getWidth();
	        height = display.getHeight();
	    }
	    
	    return new Point(width, height);
	}

	private void copyAssets() {
		// If assets directory doesn't exist
		File assets_dir = new File(Environment.getExternalStorageDirectory() + DATA_FOLDER);
		// Assets are copied only on the run that creates the folder; an existing folder skips the
		// whole step.
		if (!assets_dir.exists()) {
            assets_dir.mkdirs();

            AssetManager asset_manager = getAssets();
            String[] assets = null;

            try {
                assets = asset_manager.list("");
            } catch (IOException e) {}

            // Only names starting with FD_ are copied, each under the same name into the data
            // folder.
            for (String filename : assets) {
            	// Copy only assets prefixed with "FD_"
            	if (filename.startsWith("FD_")) {
					try {
						InputStream in = asset_manager.open(filename);
						OutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory() + DATA_FOLDER + filename);
						copyFile(in, out);
						in.close();

						out.flush();
						out.close();
					} catch (IOException e) {}
				}
            }
        }
	}

	private void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1 KB chunks until end of stream, writing only the bytes read; closing both
        // streams is left to the caller.
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
          out.write(buffer, 0, read);
        }
    }
	
}
