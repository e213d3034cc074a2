/*
 * Drives the daily-report reply screen under Robolectric, with a BackEndRule per test. Each test
 * logs in, writes one report, opens that report's detail from the list and then opens the reply
 * screen through the detail's reply button. One test checks that an empty reply is refused and
 * that a saved reply then appears in the detail's comment list. The other checks that a reply
 * screen recreated before typing still saves.
 */
package com.nordenia.nsuperseller.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DailyReplyTest {

	/**
	 * JUnit builds a new test instance for each test method, so every test gets its own
	 * BackEndRule.
	 */
	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void anEmptyReplyIsRefusedAndASavedOneShowsInTheDetail() throws Exception {
		DailyListActivity list = Daily.list("lilei", "li123");
		Daily.write(list, "明天去苏州", 0, false);
		Daily.clickRow(list, 0);
		DailyDetailActivity detail = App.next(list);
		detail.findViewById(R.id.ibtn_reply).performClick();
		Activity reply = App.next(detail);

		// The empty save must leave the reply screen open, with only the content-empty toast
		// shown; the valid save that follows is what finishes it.
		Daily.typeAndSave(reply, "");
		assertEquals(reply.getString(R.string.content_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(reply.isFinishing());
		Daily.typeAndSave(reply, "一起去，九点出发");
		App.waitFor(reply::isFinishing);

		Daily.returnTo(detail);
		ListView replies = (ListView) detail.findViewById(R.id.list_comment);
		// The comment list must reach two adapter rows; the reply is read from position 1, and its
		// name and text are checked there.
		App.waitFor(() -> replies.getAdapter().getCount() == 2);
		View row = replies.getAdapter().getView(1, null, replies);
		assertEquals("李雷", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("一起去，九点出发", ((TextView) row.findViewById(R.id.tv_commment)).getText().toString());
	}

	@Test
	public void theTurnedReplyScreenStillSaves() throws Exception {
		DailyListActivity list = Daily.list("lilei", "li123");
		Daily.write(list, "明天去苏州", 0, false);
		Daily.clickRow(list, 0);
		DailyDetailActivity detail = App.next(list);
		detail.findViewById(R.id.ibtn_reply).performClick();
		// The reply screen is recreated, as on a turn of the screen, before anything is typed, so
		// the save has to work from the new instance.
		Activity reply = App.recreate(App.next(detail));
		Daily.typeAndSave(reply, "转屏后回复");
		App.waitFor(reply::isFinishing);

		// Returning to the detail must reload its comments; the wait fails unless the reply
		// arrives as the second row.
		Daily.returnTo(detail);
		ListView replies = (ListView) detail.findViewById(R.id.list_comment);
		App.waitFor(() -> replies.getAdapter().getCount() == 2);
	}
}
