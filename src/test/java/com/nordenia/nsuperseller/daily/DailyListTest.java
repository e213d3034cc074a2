/*
 * Checks the daily report list. It starts empty for the day, lists the user's own report first and
 * a colleague's after a pull, shows nothing a day back and both reports again a day forward, and
 * opens the report of the row that is clicked. A second test checks that a recreated list still
 * shows the day's reports and still handles the calendar dialog.
 */
package com.nordenia.nsuperseller.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.DailyDetailActivity;
import com.nordenia.nsuperseller.activity.DailyListActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DailyListTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void theDaysReportsOwnFirstByDayRefreshedOnPullAndARowOpensItsReport() throws Exception {
		DailyListActivity list = Daily.list("lilei", "li123");
		assertEquals(0, Daily.count(list));
		Daily.write(list, "跟进华东订单", 0, false);
		assertEquals(1, Daily.count(list));

		// a colleague posts a report from her phone; a pull brings it
		Daily.postAs("hanmeimei", "han123", "整理报价单");
		Daily.pull(list);
		Daily.loaded(list);
		assertEquals(2, Daily.count(list));
		// The user's own report is at index 0 and the colleague's at index 1, even though hers was
		// posted later.
		assertEquals("李雷", ((TextView) Daily.row(list, 0).findViewById(R.id.tv_name)).getText().toString());
		assertEquals("韩梅梅", ((TextView) Daily.row(list, 1).findViewById(R.id.tv_name)).getText().toString());

		// a day back is empty, and forward again
		TextView day = (TextView) list.findViewById(R.id.tv_calendar);
		String todayText = day.getText().toString();
		// Going one day back must change the calendar text, and the reloaded list must be empty.
		list.findViewById(R.id.ibtn_calendar_prev).performClick();
		Daily.loaded(list);
		assertNotEquals(todayText, day.getText().toString());
		assertEquals(0, Daily.count(list));
		// Going forward again must restore the same day text and both reports.
		list.findViewById(R.id.ibtn_calendar_next).performClick();
		Daily.loaded(list);
		assertEquals(todayText, day.getText().toString());
		assertEquals(2, Daily.count(list));

		Daily.clickRow(list, 1);
		DailyDetailActivity detail = App.next(list);
		assertEquals("韩梅梅", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("整理报价单", ((TextView) detail.findViewById(R.id.tv_content)).getText().toString());
	}

	@Test
	public void theTurnedListStillShowsTheDaysReportsAndPicksADay() throws Exception {
		DailyListActivity list = Daily.list("lilei", "li123");
		Daily.write(list, "跟进华东订单", 0, false);
		// recreate returns a new instance that replaces the old reference, and loaded waits for
		// the new instance's download.
		list = App.recreate(list);
		Daily.loaded(list);
		assertEquals(1, Daily.count(list));
		Daily.clickRow(list, 0);
		DailyDetailActivity detail = App.next(list);
		assertEquals("跟进华东订单", ((TextView) detail.findViewById(R.id.tv_content)).getText().toString());

		// tv_calendar opens a date dialog; accepting it as it stands keeps the same day, so the
		// count stays 1.
		list.findViewById(R.id.tv_calendar).performClick();
		App.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.waitFor(() -> true);
		Daily.loaded(list);
		assertEquals(1, Daily.count(list));
	}
}
