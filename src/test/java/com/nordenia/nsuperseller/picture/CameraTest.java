/*
 * Drives the avatar picker's camera path from start to end. Tapping the grid's first cell must
 * start an image-capture activity, Phone plays the camera app by writing a picture at the
 * capture's output, and the result must reach the main screen and show as the avatar.
 */
package com.nordenia.nsuperseller.picture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void aPhotoTakenFromThePickerBecomesTheAvatar() throws Exception {
		MainActivity main = App.login("lilei", "li123");
		main.findViewById(R.id.niv_head).performClick();
		Activity picker = App.nextForResult(main);

		Phone.tap(picker.findViewById(R.id.grid_image), 0);
		Intent capture = shadowOf(picker).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// Shooting comes first so the file is already at the output path when the picker receives
		// RESULT_OK.
		Phone.shoot(capture);
		shadowOf(picker).receiveResult(capture, Activity.RESULT_OK, null);

		App.result(main, picker);
		// The avatar reaches the view later, so the test waits for a picture that Phone wrote
		// instead of asserting at once.
		App.waitFor(() -> Phone.shows(main.findViewById(R.id.niv_head)));
	}
}
