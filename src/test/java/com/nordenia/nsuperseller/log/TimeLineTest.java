/*
 * Checks the timeline screen opened from the main grid's btn_four. It covers paging by 16, refresh
 * by pull, filtering by user, the row that opens a customer, a recreated screen and a page that
 * failed to load. Logs of other users go straight into the server data through onServer. They are
 * dated relative to now, so their order in the list is known. row and text render a row through
 * the adapter to read what it shows.
 */
package com.nordenia.nsuperseller.log;

import static com.nordenia.nsuperseller.log.Logs.count;
import static com.nordenia.nsuperseller.log.Logs.log;
import static org.junit.Assert.assertEquals;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.CompanyMainActivity;
import com.nordenia.nsuperseller.activity.MainActivity;
import com.nordenia.nsuperseller.activity.TimeLineActivity;

import java.time.Instant;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.ServerData;

/** The colleagues' logs are put on the server, as their phones would write them. */
@RunWith(RobolectricTestRunner.class)
public class TimeLineTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void everyonesOrOneUsersLogsPagedRefreshedWithPhotosAndCheckInsAndARowOpensItsRecord() throws Exception {
		// Seeded logs are dated up to an hour back, so logs the app writes during the test are
		// newer and come first.
		long before = Instant.now().getEpochSecond() - 3600;
		for (int i = 1; i <= 17; i++) {
			// User 3 writes 17 visits dated before+1 to before+17, so visit 17 is the newest of
			// them.
			onServer(3, 1, "visit " + i, "", "", before + i);
		}
		onServer(3, 1, "called Bolt", "a.jpg,b.jpg", "31.230416, 121.473701", before + 18);
		// the manager's log is not one of lilei's team
		onServer(1, 0, "board meeting", "", "", before + 19);

		// lilei's own: the log of a customer he creates
		MainActivity main = App.login("lilei", "li123");
		CompanyMainActivity company = Logs.customer(main, "Acme");
		long ci = company.getIntent().getLongExtra("extra_company_remote_id", 0);
		App.back(company, main);
		main.findViewById(R.id.btn_four).performClick();
		TimeLineActivity timeline = App.next(main);
		ListView rows = timeline.findViewById(R.id.list_content);

		// everyone's: a page of 16, the next one on scrolling
		App.waitFor(() -> count(rows) == 16);
		// There are 19 team logs: the creation log, called Bolt and 17 visits, while user 1's log
		// is left out. The first page holds 16 of them: the creation log, called Bolt, then visits
		// 17 down to 4.
		assertEquals(10, log(rows, 1).getCreateType());
		assertEquals("新建客户: Acme", text(row(rows, 1), R.id.tv_content));
		View called = row(rows, 2);
		assertEquals("韩梅梅 打了电话 called Bolt", text(called, R.id.tv_user_name) + " " + text(called, R.id.tv_log_type) + " "
				+ text(called, R.id.tv_content));
		// The log with two photos shows the second photo view but not the third.
		assertEquals(View.VISIBLE, called.findViewById(R.id.niv_photo_two).getVisibility());
		assertEquals(View.GONE, called.findViewById(R.id.niv_photo_three).getVisibility());
		assertEquals("31.230416, 121.473701", text(called, R.id.tv_location));
		// Scrolling to the last row loads the next page of visits 3, 2 and 1, so row 19 is visit
		// 1.
		rows.setSelection(rows.getCount() - 1);
		App.waitFor(() -> count(rows) == 19);
		assertEquals("visit 1", log(rows, 19).getContent());

		// back at the top, a pull brings one written meanwhile, first, from page 1 again
		onServer(4, 0, "new lead", "", "", before + 7200);
		// new lead is dated an hour after now, newer than every other log. A refresh from page 1
		// therefore puts it first and again shows 16 rows.
		rows.setSelection(0);
		App.waitFor(() -> rows.getFirstVisiblePosition() == 0);
		App.pull(rows);
		App.waitFor(() -> count(rows) == 16);
		assertEquals("new lead", log(rows, 1).getContent());

		// one user's: all, me, 韩梅梅, 张伟
		timeline.findViewById(R.id.tv_title).performClick();
		Logs.choose(2);
		// Entry 2 of the user chooser filters to user 3, who has 18 logs, so the first page fills
		// to 16. Entry 1 is the logged-in user, whose only log is the creation one.
		App.waitFor(() -> count(rows) == 16 && log(rows, 1).getUserRemoteId() == 3);
		assertEquals("韩梅梅", Logs.text(timeline, R.id.tv_title));
		timeline.findViewById(R.id.tv_title).performClick();
		Logs.choose(1);
		App.waitFor(() -> count(rows) == 1);

		// a row opens its customer
		rows.performItemClick(null, 1, 0);
		// The creation log's row opens the detail of its customer, carrying the same server id.
		CompanyMainActivity opened = App.next(timeline);
		assertEquals(ci, opened.getIntent().getLongExtra("extra_company_remote_id", 0));
		App.waitFor(() -> "Acme".equals(Logs.text(opened, R.id.tv_name)));
	}

	@Test
	public void theTurnedTimelineStillShowsTheLogsAndChoosesAUser() throws Exception {
		long before = Instant.now().getEpochSecond() - 3600;
		onServer(3, 1, "visit Bolt", "", "", before + 1);
		onServer(3, 1, "visit Acme", "", "", before + 2);
		onServer(2, 1, "visit Nuts", "", "", before + 3);
		MainActivity main = App.login("lilei", "li123");
		main.findViewById(R.id.btn_four).performClick();
		// The timeline is rebuilt by App.recreate before its rows are counted; the three team logs
		// still show, and the filter works on the new instance.
		TimeLineActivity timeline = App.recreate(App.next(main));
		ListView rows = timeline.findViewById(R.id.list_content);
		App.waitFor(() -> count(rows) == 3);

		timeline.findViewById(R.id.tv_title).performClick();
		Logs.choose(1);
		App.waitFor(() -> count(rows) == 1);
		// Entry 1 is the logged-in user, user 2 on the server, so only user 2's visit remains.
		assertEquals("visit Nuts", log(rows, 1).getContent());
	}

	@Test
	public void aPageThatFailedToLoadComesOnTheNextScroll() throws Exception {
		long before = Instant.now().getEpochSecond() - 3600;
		for (int i = 1; i <= 19; i++) {
			onServer(3, 1, "visit " + i, "", "", before + i);
		}
		MainActivity main = App.login("lilei", "li123");
		main.findViewById(R.id.btn_four).performClick();
		TimeLineActivity timeline = App.next(main);
		ListView rows = timeline.findViewById(R.id.list_content);
		App.waitFor(() -> count(rows) == 16);

		// the connection drops while the next page loads
		String port = System.getProperty("http.proxyPort");
		// The proxy port is saved and set to 1, so the next page's request cannot connect; it is
		// restored before the retry.
		System.setProperty("http.proxyPort", "1");
		rows.setSelection(rows.getCount() - 1);
		CountDownLatch failed = new CountDownLatch(1);
		App.waitFor(() -> true);
		// A task queued on the serial executor runs after the page load queued before it. When the
		// latch reaches zero the failed load has ended, and the rows can be counted.
		AsyncTask.SERIAL_EXECUTOR.execute(failed::countDown);
		App.waitFor(() -> failed.getCount() == 0);
		assertEquals(16, count(rows));

		// back online, the next scroll brings that page
		System.setProperty("http.proxyPort", port);
		// The list goes to the top and back to the end, and that second scroll loads the three
		// missing rows.
		rows.setSelection(0);
		App.waitFor(() -> rows.getFirstVisiblePosition() == 0);
		rows.setSelection(rows.getCount() - 1);
		App.waitFor(() -> count(rows) == 19);
		assertEquals("visit 1", log(rows, 19).getContent());
	}

	/** A log of the user ui (type tc) on the server, written at the time lt. */
	private static void onServer(long ui, int tc, String content, String photos, String location, long lt) throws Exception {
		// ci, ei and oi are 0, and id 0 leaves the row undeleted, since 1 marks a deleted row in
		// the other tests. lt is in epoch seconds like before, and photos are names separated by
		// commas.
		ServerData.put("logs", "li", new JSONObject().put("ui", ui).put("ci", 0).put("ei", 0).put("oi", 0).put("tc", tc).put("ct", 0)
				.put("c", content).put("ps", photos).put("l", location).put("lt", lt).put("id", 0));
	}

	/** The row that the list shows at a position (1 the first below the header). */
	private static View row(ListView rows, int position) {
		// Builds a fresh row view through the adapter, at the same header-counting position as
		// Logs.log.
		return rows.getAdapter().getView(position, null, rows);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
