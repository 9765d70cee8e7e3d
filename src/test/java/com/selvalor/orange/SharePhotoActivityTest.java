/*
 * Starts SharePhotoActivity with an intent shaped like the one sent after a photo, using the
 * portrait sample as the file. It checks the decoded image and the send intent wrapped in the
 * chooser.
 */
package com.selvalor.orange;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SharePhotoActivityTest {

	@Test
	public void showsAndSharesThePhoto() {
		// As FruitsActivity opens it after a photo
		File photo = new File(Phone.PORTRAIT);
		Intent intent = new Intent().putExtra("file_name", photo.getPath());
		SharePhotoActivity activity = Robolectric.buildActivity(SharePhotoActivity.class, intent).setup().get();

		ImageView image = (ImageView) activity.findViewById(R.id.share_photo_image);
		// 512 is the portrait file's width, so the file itself was decoded at full size.
		assertEquals(512, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		// Shared through a chooser
		activity.findViewById(R.id.share_photo_button_share).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the ACTION_SEND intent in EXTRA_INTENT, and its stream must be the
		// file Uri of the same path.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(photo), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
