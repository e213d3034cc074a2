/*
 * Checks the report detail screen: what it shows for a report written with nine photos and a
 * check-in, and that the author can delete the report from the more popup, also after the screen
 * is recreated as on a rotation. Each test writes its own report through Daily and opens it from
 * the list. After the deletion it returns to the list and confirms that the list is empty.
 */
package com.nordenia.nsuperseller.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.DailyDetailActivity;
import com.nordenia.nsuperseller.activity.DailyListActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DailyDetailTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void theDetailShowsTheReportAndItsAuthorDeletesIt() throws Exception {
		DailyListActivity list = Daily.list("lilei", "li123");
		Daily.write(list, "走访九家门店", 9, true);
		// The place is read from the list row first, so the detail is compared with what the list
		// showed rather than with a fixed string.
		String place = ((TextView) Daily.row(list, 0).findViewById(R.id.tv_location)).getText().toString();
		Daily.clickRow(list, 0);
		DailyDetailActivity detail = App.next(list);

		assertEquals("李雷", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("走访九家门店", ((TextView) detail.findViewById(R.id.tv_content)).getText().toString());
		// The time must start with today's date as yyyy-MM-dd in the JVM's default time zone.
		assertTrue(((TextView) detail.findViewById(R.id.tv_time)).getText().toString()
				.startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
		assertEquals(place, ((TextView) detail.findViewById(R.id.tv_area)).getText().toString());
		// With nine photos, the first, fifth and ninth photo views must all be visible.
		for (int id : new int[] { R.id.niv_photo_one, R.id.niv_photo_five, R.id.niv_photo_nine }) {
			assertEquals(View.VISIBLE, detail.findViewById(id).getVisibility());
		}
		// The comment list holds a single item, the header that the second test long-presses.
		assertEquals(1, ((ListView) detail.findViewById(R.id.list_comment)).getAdapter().getCount());

		Daily.popup(detail, R.id.btn_del);
		App.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.waitFor(detail::isFinishing);
		Daily.returnTo(list);
		Daily.loaded(list);
		assertEquals(0, Daily.count(list));
	}

	@Test
	public void theTurnedDetailIgnoresALongPressOnItsHeaderAndItsAuthorStillDeletesTheReport() throws Exception {
		DailyListActivity list = Daily.list("lilei", "li123");
		Daily.write(list, "下午去闵行", 0, false);
		Daily.clickRow(list, 0);
		// App.recreate rebuilds the detail as a configuration change would, and the rebuilt
		// instance is used from here on.
		DailyDetailActivity detail = App.recreate(App.next(list));

		ListView replies = (ListView) detail.findViewById(R.id.list_comment);
		// The long-click listener is called directly for position 0, the header; the screen must
		// not finish.
		replies.getOnItemLongClickListener().onItemLongClick(replies, replies.getChildAt(0), 0, 0);
		App.waitFor(() -> true);
		assertFalse(detail.isFinishing());

		Daily.popup(detail, R.id.btn_del);
		App.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.waitFor(detail::isFinishing);
		Daily.returnTo(list);
		Daily.loaded(list);
		assertEquals(0, Daily.count(list));
	}
}
