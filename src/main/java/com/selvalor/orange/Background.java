package com.selvalor.orange;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.widget.ImageView;

public class Background {
	// Activity and view.
	private FruitsActivity activity;
	private ImageView view;
	
	// Background dimensions.
	private int background_id = 0, background_width = 0, background_height = 0;
	private int background_crop = 0, background_maximum_width;
	private float background_resize_ratio = 0;
	
	public Background(FruitsActivity activity) {
		// Copy activity argument.
		this.activity = activity;
		
		// Retrieve handle to UI component.
		view = (ImageView) activity.findViewById(R.id.fruits_background);
	}
	
	public int getMaximumWidth() {
		// Converts a width in background pixels to screen pixels. Example: 900 * 1.08 gives 972.
		return (int) Math.floor(background_maximum_width * background_resize_ratio);
	}
	
	public void update(int width, int height) {
		// Define new background crop ratio.
		float background_crop_width = background_crop;
		float background_crop_height = background_crop;
		String ratio_type;
		
		// Calculate dimensions to crop from main background.
		if (width < height) {
			// Portrait: the crop is background_crop wide and taller in proportion. Example: a
			// 1080x1920 screen with crop 1000 gives a crop height of about 1777.8.
			background_crop_height = height / ((float) width / background_crop);
			ratio_type = "width";
		} else {
			background_crop_width = width / ((float) height / background_crop);
			ratio_type = "height";
		}
		
		// Calculate x and y offset.
		int offset_x = Math.round((background_width - background_crop_width) / 2);
		int offset_y = Math.round((background_height - background_crop_height) / 2);
		if (offset_x > background_width) offset_x = background_width;
		if (offset_y > background_height) offset_y = background_height;
		
		int pixels_width = Math.round(background_crop_width);
		int pixels_height = Math.round(background_crop_height);
		
		// Create and apply new matrix to background.
		Matrix background_matrix = view.getImageMatrix();
		RectF source = new RectF(offset_x, offset_y, offset_x + pixels_width, offset_y + pixels_height);
		RectF destination = new RectF(0, 0, width, height);
		background_matrix.setRectToRect(source, destination, Matrix.ScaleToFit.CENTER);
		view.setImageMatrix(background_matrix);
		
		// Save the background crop ratio.
		if (ratio_type == "width")
			background_resize_ratio = width / background_crop_width;
		else
			background_resize_ratio = height / background_crop_height;
	}
	
	public void change(int background_id, int background_crop, int background_maximum_width) {
		// Set new background ID and crop.
		this.background_id = background_id;
		this.background_crop = background_crop;
		
		// Maximum width of background.
		this.background_maximum_width = background_maximum_width;
		
		// Change current background.
		_changeBackground();
	}
	
	private void _changeBackground() {
		// Create bitmap options.
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the dimensions are read here. No bitmap is allocated.
		options.inJustDecodeBounds = true;
		
		// Update main background resource.
		Resources resources = activity.getResources();
		// Backgrounds are looked up by the drawable name "background_" followed by the id.
		String background_resource = "background_" + background_id;
		int resource_id = resources.getIdentifier(background_resource, "drawable", activity.getPackageName());
		
		// Decode background resource.
		BitmapFactory.decodeResource(activity.getResources(), resource_id, options);
		
		// Save decoded resource dimensions.
		background_width = options.outWidth;
		background_height = options.outHeight;
		
		// Finally set it as an image.
		view.setImageResource(resource_id);
	}
}
