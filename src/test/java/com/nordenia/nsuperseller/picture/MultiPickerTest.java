/*
 * Checks the multi-select picker reached from a new daily report's edit screen. Pictures are
 * seeded with falling add times, so the grid order is known. The path goes main screen, report
 * list, new report, picker, then a folder chosen through the drawer and cells ticked. picker()
 * reaches the screen and openFolder() switches folders. paths() can only run after the confirm
 * button has finished the picker, since it reads the result intent.
 */
package com.nordenia.nsuperseller.picture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.MainActivity;
import com.nordenia.nsuperseller.to.ImageMediaTO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiPickerTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void aDailyReportTakesPicturesTickedInAFolder() throws Exception {
		String a = Phone.picture("DCIM/Camera", "a.png", 300);
		Phone.picture("Pictures/Download", "b.png", 200);
		String c = Phone.picture("DCIM/Camera", "c.png", 100);
		MainActivity main = App.login("wangqiang", "wang123");
		main.findViewById(R.id.btn_five).performClick();
		Activity list = App.next(main);
		list.findViewById(R.id.ibtn_op_one).performClick();
		Activity edit = App.next(list);

		edit.findViewById(R.id.ibtn_camera).performClick();
		Activity picker = App.nextForResult(edit);
		GridView grid = picker.findViewById(R.id.grid_image);
		// Three pictures plus the first cell, which starts a capture in the camera tests, make
		// four.
		assertEquals(4, grid.getCount());
		openFolder(picker, 0);
		assertEquals("Camera", ((TextView) picker.findViewById(R.id.tv_handle)).getText().toString());
		// The Camera folder holds a and c, newest first: a (300) at 1 and c (100) at 2, after the
		// first cell.
		assertEquals(3, grid.getCount());
		Phone.tap(grid, 1);
		Phone.tap(grid, 2);
		assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.iv_selected).getVisibility());
		picker.findViewById(R.id.btn_op).performClick();

		// Compared as sets, so the order in which the picker hands back its picks does not matter.
		assertEquals(new HashSet<String>(List.of(a, c)), new HashSet<String>(paths(picker)));
		App.result(edit, picker);
		// Two picks fill the second photo frame and leave the third hidden.
		assertEquals(View.VISIBLE, edit.findViewById(R.id.frame_two).getVisibility());
		assertEquals(View.GONE, edit.findViewById(R.id.frame_three).getVisibility());
	}

	@Test
	public void aPictureTickedInAnotherFolderIsForgottenAndTheSamePlaceTicksAfresh() throws Exception {
		Phone.picture("DCIM/Camera", "a.png", 300);
		Phone.picture("Pictures/Download", "b.png", 200);
		String c = Phone.picture("DCIM/Camera", "c.png", 100);
		Activity picker = picker();
		GridView grid = picker.findViewById(R.id.grid_image);
		// In the all-pictures grid position 2 is b (200), from the Download folder. After the
		// switch to Camera, position 2 is c.
		Phone.tap(grid, 2);
		openFolder(picker, 0);
		assertEquals(3, grid.getCount());
		Phone.tap(grid, 2);
		assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.iv_selected).getVisibility());
		picker.findViewById(R.id.btn_op).performClick();

		// Only c comes back. b, ticked before the folder switch, is dropped, and the tick at the
		// same position counts afresh.
		assertEquals(List.of(c), paths(picker));
	}

	@Test
	public void aTurnedPickerStillConfirms() throws Exception {
		String a = Phone.picture("DCIM/Camera", "a.png", 300);
		// The picker is recreated, as on a rotation, before any tick, so the new instance must
		// still confirm. Position 1 is a, the only picture.
		Activity picker = App.recreate(picker());
		Phone.tap(picker.findViewById(R.id.grid_image), 1);
		picker.findViewById(R.id.btn_op).performClick();

		assertEquals(List.of(a), paths(picker));
	}

	/** From the app's start, a new daily report's multi picker. */
	private static Activity picker() {
		MainActivity main = App.login("wangqiang", "wang123");
		main.findViewById(R.id.btn_five).performClick();
		Activity list = App.next(main);
		list.findViewById(R.id.ibtn_op_one).performClick();
		Activity edit = App.next(list);
		edit.findViewById(R.id.ibtn_camera).performClick();
		return App.nextForResult(edit);
	}

	/** Opens the folder drawer, picks the folder at the position and closes the drawer. */
	private static void openFolder(Activity picker, int position) {
		SlidingDrawer drawer = picker.findViewById(R.id.slidingdrawer);
		picker.findViewById(R.id.handle).performClick();
		// The drawer moves over time, so each handle click is followed by a wait before the list
		// or the grid is used.
		App.waitFor(drawer::isOpened);
		shadowOf((ListView) picker.findViewById(R.id.list_folder)).performItemClick(position);
		picker.findViewById(R.id.handle).performClick();
		App.waitFor(() -> !drawer.isOpened());
	}

	/** The paths that the finished picker hands back. */
	private static List<String> paths(Activity picker) {
		// These checks make paths() fail early unless the confirm button has already finished the
		// picker with RESULT_OK.
		assertEquals(true, picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		@SuppressWarnings("unchecked")
		List<ImageMediaTO> chosen = (List<ImageMediaTO>) shadowOf(picker).getResultIntent().getSerializableExtra("extra_image_uri_list");
		List<String> paths = new ArrayList<String>();
		for (ImageMediaTO to : chosen) {
			paths.add(to.path);
		}
		return paths;
	}
}
