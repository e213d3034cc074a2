/*
 * Checks how the daily-report list and editor behave when the server is unreachable, when the
 * device has no network, and when the held login token has been outdated by a login on another
 * device. Server loss comes from BackEnd.stop. No network comes from clearing the active network
 * info on Robolectric's ConnectivityManager shadow. Each case is judged by the list's row count
 * and row texts, by the toast, and by the token kept in Global and in shared preferences.
 */
package com.nordenia.nsuperseller.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.DailyListActivity;
import com.nordenia.nsuperseller.biz.DailyBiz;
import com.nordenia.nsuperseller.utils.CalendarUtils;
import com.nordenia.nsuperseller.vo.DailyVO;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackEnd;

@RunWith(RobolectricTestRunner.class)
public class DailyRulesTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void withoutNetworkOrServerTheListShowsTheStoreAndSavingIsRefusedOffline() throws Exception {
		DailyListActivity list = Daily.list("lilei", "li123");
		Daily.write(list, "在公司整理资料", 0, false);

		// the server can't be reached: a pull leaves the stored reports
		BackEnd.stop();
		// The pull must fail quietly, so the count stays at the one report written above.
		Daily.pull(list);
		Daily.loaded(list);
		assertEquals(1, Daily.count(list));

		// no network: the list reads the store, and a report is not saved
		shadowOf((ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Returning to the list reloads it; with no active network, the row must come from the
		// local store, with the text written earlier.
		Daily.returnTo(list);
		assertEquals(1, Daily.count(list));
		assertEquals("在公司整理资料", ((TextView) Daily.row(list, 0).findViewById(R.id.tv_content)).getText().toString());
		list.findViewById(R.id.ibtn_op_one).performClick();
		Activity edit = App.next(list);
		Daily.typeAndSave(edit, "离线时写的");
		// Offline, the save is refused with the no-network toast and the editor stays open.
		assertEquals(edit.getString(R.string.not_found_net), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
	}

	@Test
	public void anOutdatedTokenLogsInAgainAndTheSaveOrDownloadGoesOn() throws Exception {
		DailyListActivity list = Daily.list("lilei", "li123");
		String first = Global.getToken();

		// Logging in elsewhere outdates the token held here, yet the write below must still go
		// through. That shows as a new token in Global, also stored under "prefer_token" in the
		// N_SUPEER_SELLER_SHARED preferences.
		Daily.loginElsewhere("lilei", "li123");
		Daily.write(list, "换了手机也照写", 0, false);
		assertEquals(1, Daily.count(list));
		String second = Global.getToken();
		assertNotEquals(first, second);
		assertEquals(second, list.getSharedPreferences("N_SUPEER_SELLER_SHARED", Context.MODE_PRIVATE).getString("prefer_token", null));

		Daily.loginElsewhere("lilei", "li123");
		// The token is outdated a second time, now met by a download. The pull must still bring in
		// the colleague's report, giving two rows, and the token must change again.
		Daily.postAs("hanmeimei", "han123", "整理报价单");
		Daily.pull(list);
		Daily.loaded(list);
		assertEquals(2, Daily.count(list));
		assertNotEquals(second, Global.getToken());
	}

	@Test
	public void offlineTheListShowsTheStoredReportsOfTheChosenDay() throws Exception {
		// a colleague's report of yesterday
		DailyVO report = new DailyVO();
		report.content = "昨天的日报";
		// Yesterday is today's start of day minus one day of the month; dailyTime is in seconds,
		// hence the division of the milliseconds by 1000.
		GregorianCalendar yesterday = new GregorianCalendar();
		CalendarUtils.zeroFromHour(yesterday);
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		report.dailyTime = yesterday.getTimeInMillis() / 1000;
		// The report is submitted straight through DailyBiz with the value that loginElsewhere
		// returns for the colleague; a result code of 1 is what the test requires before going on.
		assertEquals(1, DailyBiz.getInstance(RuntimeEnvironment.getApplication())
				.submitDaily(Daily.loginElsewhere("hanmeimei", "han123"), report).code);

		DailyListActivity list = Daily.list("lilei", "li123");
		// The previous-day button moves the list to yesterday, where the colleague's report must
		// show as the only row.
		list.findViewById(R.id.ibtn_calendar_prev).performClick();
		Daily.loaded(list);
		assertEquals(1, Daily.count(list));

		shadowOf((ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// After the network is cleared, the reload must keep the chosen day and read that day's
		// stored report.
		Daily.returnTo(list);
		assertEquals(1, Daily.count(list));
		assertEquals("昨天的日报", ((TextView) Daily.row(list, 0).findViewById(R.id.tv_content)).getText().toString());
	}
}
