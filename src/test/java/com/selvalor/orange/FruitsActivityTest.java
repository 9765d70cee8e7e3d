/*
 * Drives FruitsActivity under Robolectric through its permission gate and its camera and preview
 * controls. Each test checks that a choice outlives the activity by launching a fresh instance and
 * comparing it. Phone supplies the cameras, the permission grant and the preview surface. Cameras
 * must be added before launching, and the surface created before any camera id is read. The saved
 * choices stay in preferences between launches within one test, which the "next start" checks rely
 * on.
 */
package com.selvalor.orange;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;

/**
 * The main screen's start and its camera controls.
 */
@RunWith(RobolectricTestRunner.class)
public class FruitsActivityTest {

	@Test
	public void permissionGateOpensTheScreenOnceAllowed() {
		Phone.addCameras(true);
		// Built directly rather than through Phone.launch, so the permission request stays
		// unanswered.
		FruitsActivity activity = Robolectric.buildActivity(FruitsActivity.class).setup().get();

		// Waiting, with both permissions asked for
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(FruitsActivity.MULTIPLE_PERMISSIONS, request.requestCode);
		assertArrayEquals(activity.permissions, request.requestedPermissions);
		// Until the permissions are granted the main layout is not set, so fruits_main cannot be
		// found.
		assertNull(activity.findViewById(R.id.fruits_main));

		// Refused: still waiting
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
			new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertNull(activity.findViewById(R.id.fruits_main));

		// Allowed: the main screen
		shadowOf(activity.getApplication()).grantPermissions(activity.permissions);
		// Both the application's grant and the granted result codes are supplied, as on a phone
		// where the user accepts the dialog.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
			new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		assertNotNull(activity.findViewById(R.id.fruits_main));
	}

	@Test
	public void switchFlipsTheCameraAndKeepsIt() {
		Phone.addCameras(true);
		FruitsActivity activity = Phone.launch().get();
		Phone.createSurface(activity);
		// With both cameras present, the first start opens id 1, the front camera.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());

		// The back camera opens after the switch, and at the next start
		View button = activity.findViewById(R.id.fruits_camera_preview_button_switch);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		// The looper runs for 800 ms so that any reopen posted by the switch has happened before
		// the id is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		FruitsActivity next = Phone.launch().get();
		Phone.createSurface(next);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		// A phone with one camera has nothing to switch
		Phone.addCameras(false);
		assertEquals(View.GONE, Phone.launch().get().findViewById(R.id.fruits_camera_preview_button_switch).getVisibility());
	}

	@Test
	public void previewHidesAndShowsAgain() {
		Phone.addCameras(true);
		FruitsActivity activity = Phone.launch().get();

		// A tap hides the preview, also at the next start
		activity.findViewById(R.id.fruits_camera_preview_image).performClick();
		assertPreview(activity, View.INVISIBLE);
		FruitsActivity next = Phone.launch().get();
		assertPreview(next, View.INVISIBLE);

		// The show button brings it back, also at the next start
		next.findViewById(R.id.fruits_camera_preview_button_show).performClick();
		assertPreview(next, View.VISIBLE);
		assertPreview(Phone.launch().get(), View.VISIBLE);
	}

	private static void assertPreview(FruitsActivity activity, int visibility) {
		// The preview image sits inside a container, and it is that parent whose visibility
		// toggles.
		View preview = (View) activity.findViewById(R.id.fruits_camera_preview_image).getParent();
		View show = activity.findViewById(R.id.fruits_camera_preview_button_show);
		assertEquals(visibility, preview.getVisibility());
		// The show button is always the preview's opposite: invisible while the preview is
		// visible, visible while it is hidden.
		assertEquals(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE, show.getVisibility());
	}
}
