/*
 * Checks the picker's limits and edge cases. At most nine pictures can be picked, with a message
 * on the tenth tick. Pictures already chosen are left out when the picker opens again. An empty
 * media store still offers the camera cell. A cancelled capture ends the single and multi pickers
 * differently. dailyReport() reaches a new daily report's edit screen, and
 * NineImageTest.approvalWithPictures gives the approval screen.
 */
package com.nordenia.nsuperseller.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.MainActivity;
import com.nordenia.nsuperseller.to.ImageMediaTO;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PickerRulesTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void ninePicturesAtMostThenTheMessage() throws Exception {
		for (int i = 0; i < 10; i++) {
			// Ten pictures with add times 100 to 109, so the grid has eleven cells with the camera
			// cell at 0.
			Phone.picture("DCIM/Camera", "p" + i + ".png", 100 + i);
		}
		Activity edit = dailyReport();
		edit.findViewById(R.id.ibtn_camera).performClick();
		Activity picker = App.nextForResult(edit);
		GridView grid = picker.findViewById(R.id.grid_image);
		for (int i = 1; i <= 9; i++) {
			Phone.tap(grid, i);
		}
		// No toast may appear during the first nine ticks.
		assertNull(ShadowToast.getLatestToast());
		Phone.tap(grid, 10);
		assertEquals(picker.getString(R.string.max_photo), ShadowToast.getTextOfLatestToast());
		// The tenth tick is refused: its tick mark stays invisible. Its child index is 10 minus
		// the first visible position.
		assertEquals(View.INVISIBLE, grid.getChildAt(10 - grid.getFirstVisiblePosition()).findViewById(R.id.iv_selected).getVisibility());

		picker.findViewById(R.id.btn_op).performClick();
		App.result(edit, picker);
		// Nine confirmed pictures fill the ninth frame.
		assertEquals(View.VISIBLE, edit.findViewById(R.id.frame_nine).getVisibility());
	}

	@Test
	public void chosenPicturesAreLeftOutWhenThePickerOpensAgain() throws Exception {
		Phone.picture("DCIM/Camera", "a.png", 300);
		String b = Phone.picture("DCIM/Camera", "b.png", 200);
		Activity edit = NineImageTest.approvalWithPictures(1);

		edit.findViewById(R.id.ibtn_choose_image).performClick();
		Activity picker = App.nextForResult(edit);
		GridView grid = picker.findViewById(R.id.grid_image);
		// a is already on the approval, so only the camera cell and b remain.
		assertEquals(2, grid.getCount());
		assertEquals(b, ((ImageMediaTO) grid.getItemAtPosition(1)).path);
	}

	@Test
	public void anEmptyMediaStoreOffersTheCameraAndACancelledPhotoKeepsThePickerOpen() throws Exception {
		MainActivity main = App.login("lilei", "li123");
		main.findViewById(R.id.niv_head).performClick();
		Activity picker = App.nextForResult(main);
		// With no pictures the grid has only the camera cell and the folder list is empty.
		assertEquals(1, ((GridView) picker.findViewById(R.id.grid_image)).getCount());
		assertEquals(0, ((ListView) picker.findViewById(R.id.list_folder)).getCount());

		Phone.tap(picker.findViewById(R.id.grid_image), 0);
		Intent capture = shadowOf(picker).getNextStartedActivityForResult().intent;
		shadowOf(picker).receiveResult(capture, Activity.RESULT_CANCELED, null);
		// In the avatar's picker a cancelled capture keeps the picker open for another try.
		assertFalse(picker.isFinishing());
	}

	@Test
	public void fromTheMultiPickerAPhotoIsTheOnePictureAndACancelledOneNone() throws Exception {
		Activity edit = dailyReport();
		edit.findViewById(R.id.ibtn_camera).performClick();
		Activity picker = App.nextForResult(edit);
		Phone.tap(picker.findViewById(R.id.grid_image), 0);
		Intent capture = shadowOf(picker).getNextStartedActivityForResult().intent;
		shadowOf(picker).receiveResult(capture, Activity.RESULT_CANCELED, null);
		// In the multi picker a cancelled capture still finishes it, and no photo arrives: the
		// first frame stays hidden.
		assertTrue(picker.isFinishing());
		App.result(edit, picker);
		assertEquals(View.GONE, edit.findViewById(R.id.frame_one).getVisibility());

		edit.findViewById(R.id.ibtn_camera).performClick();
		picker = App.nextForResult(edit);
		Phone.tap(picker.findViewById(R.id.grid_image), 0);
		capture = shadowOf(picker).getNextStartedActivityForResult().intent;
		String photo = Phone.shoot(capture);
		// A shot photo ends the multi picker with that one file as the whole list, before any
		// tick.
		shadowOf(picker).receiveResult(capture, Activity.RESULT_OK, null);
		@SuppressWarnings("unchecked")
		List<ImageMediaTO> list = (List<ImageMediaTO>) shadowOf(picker).getResultIntent().getSerializableExtra("extra_image_uri_list");
		assertEquals(photo, list.get(0).path);
		App.result(edit, picker);
		assertTrue(Phone.shows(edit.findViewById(R.id.niv_photo_one)));
		// One photo fills only the first frame.
		assertEquals(View.GONE, edit.findViewById(R.id.frame_two).getVisibility());
	}

	/** From the app's start, a new daily report's edit screen. */
	private static Activity dailyReport() {
		MainActivity main = App.login("wangqiang", "wang123");
		main.findViewById(R.id.btn_five).performClick();
		Activity list = App.next(main);
		list.findViewById(R.id.ibtn_op_one).performClick();
		return App.next(list);
	}
}
