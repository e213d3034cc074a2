/*
 * Checks the main screen after login: the banner's goal, its counted-up performance and its mark
 * for waiting approvals; the nine-item grid and its fling to a second page; and the more menu and
 * the double back. Rows are inserted into the provider while the login screen is still up, so the
 * main screen reads them when it opens. performanceTexts hooks the switcher before it counts up,
 * and activityOf reduces an intent to its activity's simple name.
 */
package com.nordenia.nsuperseller.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.MainActivity;
import com.nordenia.nsuperseller.dao.NSuperSellerProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void theBannerCountsUpThisMonthsGoalAndPerformanceAndMarksWaitingApprovals() {
		Activity login = App.start();
		App.submitLogin(login, "lilei", "li123", App.COMPANY_CODE);
		// peek leaves the started intent in place so that App.next can still take it; the rows
		// below go in before the main screen is built.
		App.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		// a deal Li Lei won this month and an approval that waits for him, as their downloads store them
		ContentResolver resolver = login.getContentResolver();
		ContentValues deal = new ContentValues();
		deal.put("COL_REMOTE_ID", 901);
		deal.put("COL_CREATOR_REMOTE_ID", 2);
		deal.put("COL_STATUS_REMOTE_ID", 3);
		deal.put("COL_NAME", "华东订单");
		deal.put("COL_MONEY", 23456.0);
		// The balance date is stored in seconds, so now falls in this month.
		deal.put("COL_BALANCE_DATE", System.currentTimeMillis() / 1000);
		resolver.insert(NSuperSellerProvider.OPPORTUNITY_CONTENT_URI, deal);
		ContentValues waiting = new ContentValues();
		waiting.put("COL_APPROVE_REMOTE_ID", 902);
		waiting.put("COL_USER_REMOTE_ID", 2);
		waiting.put("COL_RESULT", 0);
		// Result 0 for user 2 marks the approval as waiting for Li Lei.
		resolver.insert(NSuperSellerProvider.APPROVE_RESULT_CONTENT_URI, waiting);

		MainActivity main = App.next(login);
		// The listeners go on before the counting starts, so every step is recorded.
		List<String> shown = performanceTexts(main);
		TextView goal = (TextView) main.findViewById(R.id.tv_current_goal);
		TextView approve = (TextView) main.findViewById(R.id.btn_seven_text);
		// 23456 / 10000 = 2.3456, shown as "2.35W". The goal shows 10W, and the approve item gains
		// a drawable at index 2, the right-hand side.
		App.waitFor(() -> shown.contains("2.35W") && "10W".equals(goal.getText().toString()) && approve.getCompoundDrawables()[2] != null);
		// More than three texts means the figure was counted up in steps, not set once.
		assertTrue("counted up: " + shown, shown.size() > 3);
		// The data item has no waiting mark.
		assertNull(((TextView) main.findViewById(R.id.btn_six_text)).getCompoundDrawables()[2]);
	}

	@Test
	public void eachOfTheTwelveGridItemsOpensItsModule() {
		MainActivity main = App.login("lilei", "li123");
		List<Intent> started = new ArrayList<Intent>();
		// The first page holds nine items; the other three modules are on the second page.
		int[] items = { R.id.btn_one, R.id.btn_two, R.id.btn_three, R.id.btn_four, R.id.btn_five, R.id.btn_six, R.id.btn_seven,
				R.id.btn_eight, R.id.btn_nine };
		for (int item : items) {
			main.findViewById(item).performClick();
			started.add(shadowOf(main).getNextStartedActivity());
		}
		// a leftward fling shows the second page
		long t = SystemClock.uptimeMillis();
		main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 600, 0));
		main.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 600, 0));
		main.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 600, 0));
		// btn_four hidden means the second page is showing.
		App.waitFor(() -> main.findViewById(R.id.btn_four).getVisibility() != View.VISIBLE);
		// The second page reuses the first three buttons for the last three modules.
		for (int i = 0; i < 3; i++) {
			main.findViewById(items[i]).performClick();
			started.add(shadowOf(main).getNextStartedActivity());
		}

		List<String> opened = new ArrayList<String>();
		for (Intent intent : started) {
			opened.add(activityOf(intent));
		}
		assertEquals(List.of("OpportunityListActivity", "CompanyListActivity", "EmployeListActivity", "TimeLineActivity",
				"DailyListActivity", "DataListActivity", "ApproveListActivity", "WeixinListActivity", "MicblogListActivity",
				"TravelListActivity", "EyeListActivity", "MemberListActivity"), opened);
		// Indices 1, 2 and 11 are the company, employee and member lists; opened on their own,
		// they stay open.
		for (int i : new int[] { 1, 2, 11 }) {
			assertFalse(App.open(started.get(i)).isFinishing());
		}
	}

	@Test
	public void aTurnedMainScreensGridStillOpensItsModules() {
		// The recreated instance's grid must still start activities.
		MainActivity main = App.recreate(App.login("lilei", "li123"));
		main.findViewById(R.id.btn_six).performClick();
		assertEquals("DataListActivity", activityOf(shadowOf(main).getNextStartedActivity()));
	}

	@Test
	public void theMoreMenuOpensAndClosesAndBackTwiceExits() {
		MainActivity main = App.login("lilei", "li123");
		View mask = main.findViewById(R.id.frame_more_mask);
		View more = main.findViewById(R.id.ibtn_more);
		more.performClick();
		assertEquals(View.VISIBLE, mask.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.linear_about).getVisibility());
		more.performClick();
		assertEquals(View.GONE, mask.getVisibility());
		more.performClick();
		mask.performClick();
		assertEquals(View.GONE, mask.getVisibility());
		more.performClick();
		// Back with the menu open only closes the menu.
		main.onBackPressed();
		assertEquals(View.GONE, mask.getVisibility());

		main.onBackPressed();
		// The first back with the menu closed only warns.
		assertEquals(main.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// A second back right after finishes the screen.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	/**
	 * The texts that the performance switcher is given from now on, in order (its two views take
	 * turns; under Robolectric, whose ViewAnimator keeps its own count, the same one each time).
	 */
	private static List<String> performanceTexts(MainActivity main) {
		List<String> texts = new ArrayList<String>();
		TextSwitcher switcher = (TextSwitcher) main.findViewById(R.id.ts_current_performance);
		// Every child of the switcher gets a listener, since the one being shown alternates.
		for (int i = 0; i < switcher.getChildCount(); i++) {
			((TextView) switcher.getChildAt(i)).addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					texts.add(s.toString());
				}
			});
		}
		return texts;
	}

	private static String activityOf(Intent intent) {
		String name = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		// Keeps the simple name after the last dot.
		return name.substring(name.lastIndexOf('.') + 1);
	}
}
