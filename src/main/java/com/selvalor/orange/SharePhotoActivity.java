/*
 * Displays a JPEG decoded from the path passed in the starting intent, and on the share button
 * hands that same file to other apps through the system chooser.
 */
package com.selvalor.orange;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

/**
 * Shows the photo that FruitsActivity has just saved, named by the extra "file_name", and shares
 * it. The file Uri gets through because FruitsActivity sets a default VM policy.
 */
public class SharePhotoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_photo);

		// A missing "file_name" extra gives null, and the File constructor throws on a null path,
		// so whoever starts this activity must set the extra.
		final File photo = new File(getIntent().getStringExtra("file_name"));

		// Show the photo
		ImageView image = (ImageView) findViewById(R.id.share_photo_image);
		// decodeFile returns null for a missing or unreadable file, which leaves the image empty
		// rather than failing.
		image.setImageBitmap(BitmapFactory.decodeFile(photo.getPath()));

		// Share button
		findViewById(R.id.share_photo_button_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/jpeg");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
				// The chooser lets the user pick a receiving app each time.
				startActivity(Intent.createChooser(intent, "Share Photo"));
			}
		});
	}
}
