/*
 * Tests the camera screen's whole path: a capture request, a crop request on the captured file,
 * the cropped picture shown, and the file Uri returned to the caller. Results are fed back with
 * receiveResult, so the test plays both the camera and the crop app. The screen is recreated while
 * the camera is in front, to check it still knows where the photo went.
 */
package com.elritix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.elritix.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

/** The camera screen. */
public class CameraJobTest extends JobBase {

	@Test
	public void takesCropsShowsAndReturnsThePhoto() throws Exception {
		// Storage is reported mounted and MediaStoreStandIn is registered with no picked file, so
		// a scan of the output file gets an answer.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mediaStore(null);
		ActivityController<CaremaActivity> controller = Robolectric.buildActivity(CaremaActivity.class).setup();
		CaremaActivity c = controller.get();
		click(c, R.id.btn_bottom_left);
		// A cancelled capture must not go on to a crop request.
		shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(c).getNextStartedActivityForResult()); // backed out: no crop

		click(c, R.id.btn_bottom_left);
		IntentForResult shot = shadowOf(c).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// Request code 0 for the capture and 3 for the crop tell the two results apart.
		assertEquals(0, shot.requestCode);
		Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("file", out.getScheme());
		// A 24x36 JPEG is written where the camera would save it, so the crop has a real file to
		// point at.
		jpeg(new File(out.getPath()), 24, 36);
		// The result reaches a new instance, which must still hold the output Uri, as the check on
		// the crop's data below shows.
		c = controller.recreate().get(); // the system recreates the screen while the camera is in front
		shadowOf(c).receiveResult(shot.intent, Activity.RESULT_OK, null);

		IntentForResult crop = shadowOf(c).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(3, crop.requestCode);
		assertEquals(out, crop.intent.getData());
		ImageView img = c.findViewById(R.id.camera_img);
		// -1 means no bitmap yet: the picture appears only after the crop result.
		assertEquals(-1, width(img));
		shadowOf(c).receiveResult(crop.intent, Activity.RESULT_OK, null);
		// Robolectric's MediaStore.Images.Media.getBitmap gives a blank bitmap whatever the file holds
		assertTrue(width(img) > 0);

		click(c, R.id.btn_bottom_right);
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertEquals("file://" + out.getPath(), shadowOf(c).getResultIntent().getStringExtra("resultData"));
		assertTrue(c.isFinishing());
	}
}
