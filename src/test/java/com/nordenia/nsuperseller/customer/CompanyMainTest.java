/*
 * Exercises the customer detail screen under Robolectric, backed by the back end that BackEndRule
 * provides. It covers the creation log, the dial button, posting a quick log, a pull-to-refresh
 * that brings in a log written on the server, and the header tap and long press on the log list.
 * Each test builds its own state by logging in and creating a customer through Customers. Posting
 * and loading finish asynchronously, so the tests wait on the log list's adapter count before
 * asserting.
 */
package com.nordenia.nsuperseller.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.CompanyListActivity;
import com.nordenia.nsuperseller.activity.CompanyMainActivity;
import com.nordenia.nsuperseller.to.LogTO;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.ServerData;

@RunWith(RobolectricTestRunner.class)
public class CompanyMainTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void theDetailCallsAndPostsAQuickLogThatShowsInItsLogList() throws Exception {
		CompanyListActivity list = Customers.openList("lilei", "li123");
		CompanyMainActivity company = Customers.create(list, "Acme", "010-1234");
		// The customer's server id, read back from the extra that started the detail; the
		// server-side log below carries it so that it lands in this customer's list.
		long ci = company.getIntent().getLongExtra("extra_company_remote_id", 0);
		ListView logs = company.findViewById(R.id.list_logs);
		// the log of its creation
		App.waitFor(() -> count(logs) == 1);
		// Position 1, not 0, because adapter position 0 is the list's header; count(logs) == 1
		// therefore means a single log row.
		assertEquals(10, log(logs, 1).getCreateType());

		company.findViewById(R.id.frame_call).performClick();
		// The shadow records the dial intent instead of starting it; the phone typed at creation
		// becomes its tel: data.
		Intent call = shadowOf(company).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:010-1234", call.getAction() + " " + call.getData());

		EditText content = company.findViewById(R.id.edit_content);
		App.focus(company, content);
		content.setText("visited, all fine");
		company.findViewById(R.id.ibtn_send).performClick();
		// After the send, the test expects the new log at position 1, so the newest log is listed
		// above the creation log.
		App.waitFor(() -> count(logs) == 2);
		assertEquals("visited, all fine", log(logs, 1).getContent());

		// a log written on the server meanwhile comes with a pull to refresh
		ServerData.put("logs", "li", new JSONObject().put("ui", 2).put("ci", ci).put("tc", 1).put("ct", 0).put("c", "called")
				.put("lt", java.time.Instant.now().getEpochSecond() + 60).put("id", 0));
		// The server log's "lt" is one minute past now, and the assertion expects it at position
		// 1, above the quick log at position 2.
		App.pull(logs);
		App.waitFor(() -> count(logs) == 3);
		assertEquals("called visited, all fine", log(logs, 1).getContent() + " " + log(logs, 2).getContent());
	}

	@Test
	public void aTapOnTheHeaderRowDoesNothingAndALongPressOnAnOwnLogOnlyOffersItsDeletion() throws Exception {
		CompanyListActivity list = Customers.openList("lilei", "li123");
		CompanyMainActivity company = Customers.create(list, "Acme", "");
		ListView logs = company.findViewById(R.id.list_logs);
		App.waitFor(() -> count(logs) == 1);
		EditText content = company.findViewById(R.id.edit_content);
		App.focus(company, content);
		content.setText("visited");
		company.findViewById(R.id.ibtn_send).performClick();
		App.waitFor(() -> count(logs) == 2);

		// Position 0 is the header row, so this click must start no activity.
		logs.performItemClick(logs.getChildAt(0), 0, 0);
		assertNull(shadowOf(company).getNextStartedActivity());

		// a long press on the log just posted
		View row = logs.getChildAt(1);
		// The touch lands in the middle of the second child view, the log just posted, in list
		// coordinates.
		float x = row.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		logs.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		// The main looper is idled for the tap timeout plus the long-press timeout plus 100 ms of
		// slack, so the long press fires before the up event arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		time = SystemClock.uptimeMillis();
		logs.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// The long press must open no screen, only a dialog; pressing its positive button deletes
		// the log and leaves only the creation log.
		assertNull(shadowOf(company).getNextStartedActivity());
		Customers.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		App.waitFor(() -> count(logs) == 1);
	}

	/**
	 * Header views are subtracted, so an adapter that holds only the refresh header counts 0.
	 */
	static int count(ListView rows) {
		return rows.getAdapter().getCount() - rows.getHeaderViewsCount();
	}

	/**
	 * Takes an adapter position, where 1 is the first log below the header; the cast throws
	 * ClassCastException for an item that is not a LogTO.
	 */
	static LogTO log(ListView rows, int position) {
		return (LogTO) rows.getAdapter().getItem(position);
	}
}
