/*
 * Checks the single picker behind the avatar. The grid lists every picture plus the camera cell,
 * and the drawer lists folders and narrows the grid. One tap on a picture ends the picker with it,
 * and the main screen then shows it as the avatar.
 */
package com.nordenia.nsuperseller.picture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.MainActivity;
import com.nordenia.nsuperseller.to.ImageMediaTO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SinglePickerTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void theAvatarIsPickedFromAFolderOfTheMediaStore() throws Exception {
		Phone.picture("DCIM/Camera", "a.png", 300);
		Phone.picture("Pictures/Download", "b.png", 200);
		String older = Phone.picture("DCIM/Camera", "c.png", 100);
		MainActivity main = App.login("lilei", "li123");

		main.findViewById(R.id.niv_head).performClick();
		Activity picker = App.nextForResult(main);
		GridView grid = picker.findViewById(R.id.grid_image);
		assertEquals(4, grid.getCount());
		SlidingDrawer drawer = picker.findViewById(R.id.slidingdrawer);
		picker.findViewById(R.id.handle).performClick();
		App.waitFor(drawer::isOpened);
		ListView folders = picker.findViewById(R.id.list_folder);
		// Three entries for pictures in two folders; the test only relies on entry 0 being Camera.
		assertEquals(3, folders.getCount());
		shadowOf(folders).performItemClick(0);
		assertEquals("Camera", ((TextView) picker.findViewById(R.id.tv_handle)).getText().toString());
		picker.findViewById(R.id.handle).performClick();
		App.waitFor(() -> !drawer.isOpened());
		assertEquals(3, grid.getCount());
		// Position 2 in Camera is c, the older of its two pictures. A single tap finishes the
		// picker without any confirm button.
		Phone.tap(grid, 2);

		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(older, ((ImageMediaTO) shadowOf(picker).getResultIntent().getSerializableExtra("extra_image_uri")).path);
		App.result(main, picker);
		// The avatar loads later, so the test waits for Phone's picture to show.
		App.waitFor(() -> Phone.shows(main.findViewById(R.id.niv_head)));
	}
}
