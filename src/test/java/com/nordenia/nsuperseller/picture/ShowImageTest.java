/*
 * Checks the photo viewer opened from an approval's frames. Its title counts the current photo, a
 * fling pages, and delete removes the current photo. Back hands the rest to the edit screen, which
 * redraws its frames. fling() sends a down, move and up sequence to the photo frame.
 */
package com.nordenia.nsuperseller.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowImageTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void theViewerShowsAPickedPicturePagesDeletesAndHandsBackTheRest() throws Exception {
		String a = Phone.picture("DCIM/Camera", "a.png", 400);
		String b = Phone.picture("DCIM/Camera", "b.png", 300);
		Phone.picture("DCIM/Camera", "c.png", 200);
		String d = Phone.picture("DCIM/Camera", "d.png", 100);
		Activity edit = NineImageTest.approvalWithPictures(4);
		edit.findViewById(R.id.niv_photo_two).performClick();
		Activity show = App.nextForResult(edit);
		// The second frame was tapped, so the viewer opens at (2/4).
		assertEquals("(2/4)", title(show));
		ImageView photo = show.findViewById(R.id.niv_photo);
		App.waitFor(() -> Phone.shows(photo));

		// A fling to the left goes to the next photo, c.
		fling(show, -1);
		assertEquals("(3/4)", title(show));
		show.findViewById(R.id.ibtn_del).performClick();
		// Deleting c leaves three photos and shows d, now third of three.
		assertEquals("(3/3)", title(show));
		fling(show, -1);
		// At the last photo a further fling to the left stays put.
		assertEquals("(3/3)", title(show));
		show.findViewById(R.id.btn_back).performClick();

		// The viewer returns code 1001 with a, b and d, in their order.
		assertEquals(1001, shadowOf(show).getResultCode());
		assertEquals(List.of(a, b, d), shadowOf(show).getResultIntent().getSerializableExtra("extra_image_list"));
		App.result(edit, show);
		// Three photos show frame three and hide frame four.
		assertEquals(View.VISIBLE, edit.findViewById(R.id.frame_three).getVisibility());
		assertEquals(View.GONE, edit.findViewById(R.id.frame_four).getVisibility());
	}

	@Test
	public void deletingTheOnlyPictureClosesTheViewerAndEmptiesTheGrid() throws Exception {
		Phone.picture("DCIM/Camera", "a.png", 300);
		Activity edit = NineImageTest.approvalWithPictures(1);
		edit.findViewById(R.id.niv_photo_one).performClick();
		Activity show = App.nextForResult(edit);
		assertEquals("(1/1)", title(show));

		show.findViewById(R.id.ibtn_del).performClick();
		// Deleting the only photo finishes the viewer at once, with an empty list.
		assertTrue(show.isFinishing());
		assertEquals(1001, shadowOf(show).getResultCode());
		assertEquals(List.of(), shadowOf(show).getResultIntent().getSerializableExtra("extra_image_list"));
		App.result(edit, show);
		assertEquals(View.GONE, edit.findViewById(R.id.frame_one).getVisibility());
	}

	private static String title(Activity show) {
		return ((TextView) show.findViewById(R.id.tv_title)).getText().toString();
	}

	/** A quick swipe over the picture: to the left (direction -1) or to the right (1). */
	private static void fling(Activity show, int direction) {
		View photo = show.findViewById(R.id.frame_photo);
		float x = photo.getWidth() / 2f, y = photo.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			// Each event comes 20 ms and 100 px along x after the one before. For direction -1
			// from centre x, the events fall at x, x-100 and x-200 within 40 ms.
			MotionEvent event = MotionEvent.obtain(down, down + 20 * i, actions[i], x + direction * 100 * i, y, 0);
			photo.dispatchTouchEvent(event);
			// obtain() takes the event from a pool, so each one is recycled after dispatch.
			event.recycle();
		}
	}
}
