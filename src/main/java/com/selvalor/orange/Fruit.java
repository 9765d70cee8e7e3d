/*
 * Overlays one fruit face on the shared decoded frame bitmap. A hidden ImageView shows a fruit
 * drawable as its background, and on top an overlay bitmap into which eyes and mouth are copied
 * from that frame. A caller picks the fruit with setBackground, which also loads per-fruit
 * fractions from resource arrays, then sizes it with setSize, places it with setPosition and
 * supplies face points with setPoints. Only then can it call draw, which needs both the bitmap
 * from setSize and the points. Clicking the view opens a chooser that writes the choice to the
 * shared preference "fruit_person_<id>".
 */
package com.selvalor.orange;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class Fruit implements View.OnClickListener {

	private FruitsActivity activity;
	private RelativeLayout layout;
	private ImageView view;
	private Bitmap image;
	/**
	 * Person index that forms the preference key "fruit_person_<id>"; setId can change it after
	 * construction.
	 */
	private int id;
	private int background_id = 0;
	private int width;
	private int height;
	/**
	 * Natural pixel size of the fruit drawable, read by setBackground and scaled by setSize.
	 */
	private int background_original_width;
	private int background_original_height;
	/**
	 * Added through a LightingColorFilter when each feature mask is drawn; zero skips the filter.
	 */
	private int brightness = 0;
	private int paint_color = 0;
	/**
	 * Feature placements as fractions of the view size, loaded from the fruits_properties entry of
	 * the current fruit; setSize turns them into the pixel values below.
	 */
	private float features_eye_size = 0.0f;
	private float features_eye_left = 0.0f;
	private float features_eye_right = 0.0f;
	private float features_eye_top = 0.0f;
	private float features_mouth_left = 0.0f;
	private float features_mouth_top = 0.0f;
	private float features_mouth_x_size = 0.0f;
	private float features_mouth_y_size = 0.0f;
	/**
	 * Pixel values derived in setSize; while they are zero, draw scales every eye to zero width.
	 */
	private int features_eye_size_calculated = 0;
	private int features_eye_left_calculated = 0;
	private int features_eye_right_calculated = 0;
	private int features_eye_top_calculated = 0;
	private int features_mouth_left_calculated = 0;
	private int features_mouth_top_calculated = 0;
	private int features_mouth_x_size_calculated = 0;
	private int features_mouth_y_size_calculated = 0;
	private float background_size_ratio = 0.0f;
	private float center = 0.0f;
	/**
	 * Set by the first draw; remove recycles the bitmap only when this is true.
	 */
	private boolean visible = false;
	/**
	 * Face points in the pixel space of AnnoyingFruit.decoded_frame_bitmap, used by draw as source
	 * rectangles.
	 */
	private Point left_eye_point;
	private Point right_eye_point;
	private Point left_mouth_point;
	private Point right_mouth_point;

	public Fruit(FruitsActivity activity, int id, int brightness) {
		this.id = id;
		this.activity = activity;
		this.brightness = brightness;

		RelativeLayout.LayoutParams layout_parameters = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT
		);

		// The view is attached to the activity's fruits_main layout, so the activity must already
		// show a layout containing it.
		layout = (RelativeLayout) activity.findViewById(R.id.fruits_main);

		view = new ImageView(activity);
		view.setClickable(true);
		view.setLayoutParams(layout_parameters);
		view.setOnClickListener(this);
		view.setVisibility(View.GONE);
		layout.addView(view);

		// Loads the fractions of fruit 0 so the fields hold real values before setBackground is
		// called.
		loadFruitProperties(background_id);
	}

	@Override
	public void onClick(View clicked_view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Choose Fruit");
		// The checked item is the stored choice for this person; a missing key falls back to "0",
		// the first item.
		builder.setSingleChoiceItems(
			activity.getResources().getStringArray(R.array.fruits_keys),
			Integer.parseInt(FruitsActivity.preferences.getString("fruit_person_" + id, "0")),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					SharedPreferences.Editor editor = FruitsActivity.preferences.edit();
					// Stored as a string to match the parseInt reads; the commit notifies
					// registered listeners, and FruitsActivity reacts to keys starting with
					// fruit_person_.
					editor.putString("fruit_person_" + id, item + "");
					editor.commit();

					dialog.dismiss();
				}
			}
		);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void setBackground(int background_id) {
		this.background_id = background_id;

		loadFruitProperties(background_id);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decoding only the bounds fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;

		// The drawable is found by name, e.g. fruit_2 for background_id 2; the same index must be
		// valid in the arrays read by loadFruitProperties.
		int resource_id = activity.getResources().getIdentifier("fruit_" + background_id, "drawable",
			activity.getPackageName());
		BitmapFactory.decodeResource(activity.getResources(), resource_id, options);
		background_original_width = options.outWidth;
		background_original_height = options.outHeight;

		view.setBackgroundResource(resource_id);
	}

	public void draw() {
		// Reset drawing
		image.eraseColor(0);

		// Eye calculations
		float eye_distance = dist(left_eye_point, right_eye_point);
		// All eye sizes scale with the distance between the eye points: at 100 px the border is 12
		// px vertically and 5 px horizontally and the eye 28 px wide, giving a 38 by 24 px source
		// box.
		int eye_border_y = (int) Math.floor(0.12f * eye_distance);
		int eye_border_x = (int) Math.floor(0.05f * eye_distance);
		int eye_width = (int) Math.floor(0.28f * eye_distance);
		int eye_rect_width = eye_width + 2 * eye_border_x;
		int eye_rect_height = 2 * eye_border_y;
		// Scales the box so its width matches the fruit's eye size: a 38 px box and a 57 px eye
		// size give ratio 1.5 and a 57 by 36 px eye.
		float eye_resize_ratio = (float) features_eye_size_calculated / (float) eye_rect_width;
		int eye_display_width = (int) Math.floor(eye_rect_width * eye_resize_ratio);
		int eye_display_height = (int) Math.floor(eye_rect_height * eye_resize_ratio);

		// Left eye
		Rect src_rect = new Rect(
			left_eye_point.x - eye_border_x,
			left_eye_point.y - eye_border_y,
			0,
			0
		);
		// The box starts eye_border_x left of the left eye point and reaches toward the other eye.
		src_rect.right = src_rect.left + eye_rect_width;
		src_rect.bottom = src_rect.top + eye_rect_height;
		RectF dst_rect = new RectF(
			features_eye_left_calculated,
			features_eye_top_calculated,
			features_eye_left_calculated + eye_display_width,
			features_eye_top_calculated + eye_display_height
		);
		drawFeature(src_rect, dst_rect);

		// Right eye
		src_rect = new Rect(
			right_eye_point.x + eye_border_x - eye_rect_width,
			right_eye_point.y - eye_border_y,
			0,
			0
		);
		// Mirrored: the box ends eye_border_x right of the right eye point, and the target is
		// anchored by its right edge at features_eye_right_calculated.
		src_rect.right = src_rect.left + eye_rect_width;
		src_rect.bottom = src_rect.top + eye_rect_height;
		dst_rect = new RectF(
			features_eye_right_calculated - eye_display_width,
			features_eye_top_calculated,
			features_eye_right_calculated,
			features_eye_top_calculated + eye_display_height
		);
		drawFeature(src_rect, dst_rect);

		// Mouth
		src_rect = new Rect(
			left_mouth_point.x,
			left_mouth_point.y,
			right_mouth_point.x,
			right_mouth_point.y
		);
		// The mouth source box takes the left point as top-left and the right point as
		// bottom-right corner, and is stretched to the fruit's mouth size.
		dst_rect = new RectF(
			features_mouth_left_calculated,
			features_mouth_top_calculated,
			features_mouth_left_calculated + features_mouth_x_size_calculated,
			features_mouth_top_calculated + features_mouth_y_size_calculated
		);
		drawFeature(src_rect, dst_rect);

		// The bitmap was changed in place, so the view has to be told to redraw.
		view.invalidate();

		// Show fruit image if not already visible
		if (!visible) {
			visible = true;
			view.setVisibility(RelativeLayout.VISIBLE);
		}
	}

	private void drawFeature(Rect src_rect, RectF dst_rect) {
		// Every call wraps the same overlay bitmap, so features accumulate until the next
		// eraseColor.
		Canvas canvas = new Canvas(image);

		// Mask to prevent drawing outside of eye oval
		Paint paint = new Paint();
		paint.setColor(paint_color);
		// A 12 px blur softens the oval edge, so the copied feature fades out instead of ending at
		// a hard border.
		paint.setMaskFilter(new BlurMaskFilter(12.0f, BlurMaskFilter.Blur.NORMAL));

		if (brightness != 0) {
			// Multiplying by white leaves the colour unchanged; brightness is passed as the add
			// colour.
			paint.setColorFilter(new LightingColorFilter(0xffffff, brightness));
		}

		canvas.drawOval(dst_rect, paint);

		// Only draw eye image where it is opaque in the mask
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		// With SRC_IN the frame pixels keep only the oval's alpha, so they appear inside the
		// blurred oval and nowhere else; src_rect is in frame pixels, dst_rect in overlay pixels.
		canvas.drawBitmap(AnnoyingFruit.decoded_frame_bitmap, src_rect, dst_rect, paint);
	}

	public void remove() {
		// After this the object has no view and must not be sized, placed or drawn.
		layout.removeView(view);
		view.destroyDrawingCache();
		view = null;

		if (visible) {
			image.recycle();
		}

		image = null;
	}

	private void loadFruitProperties(int background_id) {
		// All three arrays are indexed by the fruit id, so an id past their end throws.
		background_size_ratio = Float.parseFloat(
			activity.getResources().getStringArray(R.array.fruits_size_ratios)[background_id]
		);
		center = Float.parseFloat(
			activity.getResources().getStringArray(R.array.fruits_centers)[background_id]
		);

		// Each entry holds nine comma-separated values: eight fractions in the order of the fields
		// below, then a colour string for Color.parseColor.
		String[] settings = activity.getResources().getStringArray(R.array.fruits_properties)[background_id]
			.split(",");

		features_eye_size = Float.parseFloat(settings[0]);
		features_eye_left = Float.parseFloat(settings[1]);
		features_eye_right = Float.parseFloat(settings[2]);
		features_eye_top = Float.parseFloat(settings[3]);
		features_mouth_left = Float.parseFloat(settings[4]);
		features_mouth_top = Float.parseFloat(settings[5]);
		features_mouth_x_size = Float.parseFloat(settings[6]);
		features_mouth_y_size = Float.parseFloat(settings[7]);
		paint_color = Color.parseColor(settings[8]);
	}

	public float getCenter() {
		return center;
	}

	public void setSize(float scale) {

		// For example a 400 by 300 drawable at scale 0.5 gives a 200 by 150 view.
		width = (int) Math.floor(background_original_width * scale);
		height = (int) Math.floor(background_original_height * scale);

		// Change view size
		RelativeLayout.LayoutParams layout_parameters = new RelativeLayout.LayoutParams(width,
			height);
		view.setLayoutParams(layout_parameters);

		// Change drawing size (same as view)
		image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.setImageBitmap(image);

		// Recalculate eye and mouth measurements
		features_eye_left_calculated = (int) Math.floor(width * features_eye_left);
		// The right eye fraction is measured from the right edge: width 200 and 0.3 give 200 - 60
		// = 140.
		features_eye_right_calculated = width - (int) Math.floor(width * features_eye_right);
		features_eye_top_calculated = (int) Math.floor(height * features_eye_top);
		features_eye_size_calculated = (int) Math.floor(width * features_eye_size);
		features_mouth_left_calculated = (int) Math.floor(width * features_mouth_left);
		// The mouth top is scaled by width, unlike the eye top, which uses height.
		features_mouth_top_calculated = (int) Math.floor(width * features_mouth_top);
		features_mouth_x_size_calculated = (int) Math.floor(width * features_mouth_x_size);
		features_mouth_y_size_calculated = (int) Math.floor(height * features_mouth_y_size);
	}

	/**
	 * setX and setY exist from API 11; older releases move the view through layout margins,
	 * reusing the size from setSize.
	 */
	@SuppressLint("NewApi") 
	public void setPosition(int left, int top) {
		// Newer versions of Android (3.0+)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.setX(left);
			view.setY(top);
		}
		// Older versions of Android (2.3.6 and under)
		else {
			RelativeLayout.LayoutParams layout_parameters = new RelativeLayout.LayoutParams(width,
				height);
			layout_parameters.leftMargin = left;
			layout_parameters.topMargin = top;
			view.setLayoutParams(layout_parameters);
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setPoints(Point left_eye_point, Point right_eye_point, Point left_mouth_point, Point right_mouth_point) {
		this.left_eye_point = left_eye_point;
		this.right_eye_point = right_eye_point;
		// The points are kept by reference, so moving the eyes up 3 px also changes the caller's
		// Point objects.
		this.left_eye_point.y -= 3;
		this.right_eye_point.y -= 3;
		this.left_mouth_point = left_mouth_point;
		this.right_mouth_point = right_mouth_point;
	}

	public float getOriginalBackgroundSizeRatio() {
		return background_size_ratio;
	}
	
	public int getOriginalBackgroundWidth() {
		return background_original_width;
	}
	
	public int getOriginalBackgroundHeight() {
		return background_original_height;
	}
	
	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}

	private float dist(Point a, Point b) {
		// Euclidean distance between the two points.
		return (float)Math.sqrt((float)Math.pow(a.y - b.y, 2) + (float)Math.pow(a.x - b.x, 2));
	}

}
