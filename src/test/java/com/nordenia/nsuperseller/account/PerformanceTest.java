/*
 * Checks the performance screen opened from the main screen's bar: the own chart with its goal and
 * performance lines, the month and year rankings picked from the title's popup, and goal editing
 * with its empty checks. performance() writes month and year figures into the stored user rows
 * before the screen opens. button() finds the unnamed save button by its text. switchTo() opens a
 * ranking and reads its names.
 */
package com.nordenia.nsuperseller.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.MainActivity;
import com.nordenia.nsuperseller.dao.NSuperSellerProvider;
import com.nordenia.nsuperseller.view.PerformanceView;
import com.nordenia.nsuperseller.vo.UserVO;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PerformanceTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void ownChartAndTheMonthAndYearRankingsOfAllUsers() {
		MainActivity main = App.login("wangqiang", "wang123");
		// this month's and this year's performance as the base download stores them
		performance(main, 4, 30000, 30000);
		performance(main, 2, 0, 90000);
		performance(main, 3, 0, 50000);
		main.findViewById(R.id.linear_performance_bar).performClick();
		Activity stat = App.next(main);
		App.waitFor(() -> ((ViewGroup) stat.findViewById(R.id.frame_chart_mine_content)).getChildCount() > 0);

		assertTrue(((ViewGroup) stat.findViewById(R.id.frame_chart_mine_content)).getChildAt(0) instanceof PerformanceView);
		// These are Wang Qiang's goal and month performance as the screen shows them; none of the
		// rows written above is his.
		assertEquals("当前目标： 200000 元", ((TextView) stat.findViewById(R.id.tv_current_goal)).getText().toString());
		assertEquals("当前业绩： 0 元", ((TextView) stat.findViewById(R.id.tv_current_performance)).getText().toString());
		// ties keep the order of the list: the user first, then by name
		assertEquals(List.of("zhangwei", "wangqiang", "hanmeimei", "lilei"), switchTo(stat, R.id.btn_month_performance, R.id.list_month_performance));
		// The year ranking runs 90000, 50000, 30000, then wangqiang.
		assertEquals(List.of("lilei", "hanmeimei", "zhangwei", "wangqiang"), switchTo(stat, R.id.btn_year_performance, R.id.list_year_performance));
	}

	@Test
	public void theOwnGoalOpensGoalEditingWhichSavesTheGoal() {
		MainActivity main = App.login("lilei", "li123");
		main.findViewById(R.id.linear_performance_bar).performClick();
		Activity stat = App.next(main);
		stat.findViewById(R.id.tv_current_goal).performClick();
		Activity edit = App.next(stat);
		button(edit.getWindow().getDecorView(), edit.getString(R.string.save)).performClick();
		// Saving with an empty amount is refused with money_empty before any call.
		assertEquals(edit.getString(R.string.money_empty), ShadowToast.getTextOfLatestToast());

		((EditText) edit.findViewById(R.id.edit_performance)).setText("50000.125");
		((EditText) edit.findViewById(R.id.edit_remark)).setText("加上新客户");
		button(edit.getWindow().getDecorView(), edit.getString(R.string.save)).performClick();
		// The editor finishes once the save is accepted.
		App.waitFor(edit::isFinishing);

		main.findViewById(R.id.linear_performance_bar).performClick();
		Activity again = App.next(main);
		App.waitFor(() -> ((ViewGroup) again.findViewById(R.id.frame_chart_mine_content)).getChildCount() > 0);
		assertEquals("当前目标： 150000 元", ((TextView) again.findViewById(R.id.tv_current_goal)).getText().toString());
	}

	@Test
	public void aGoalOfOnlyAPointIsRefused() {
		MainActivity main = App.login("lilei", "li123");
		main.findViewById(R.id.linear_performance_bar).performClick();
		Activity stat = App.next(main);
		stat.findViewById(R.id.tv_current_goal).performClick();
		Activity edit = App.next(stat);
		((EditText) edit.findViewById(R.id.edit_performance)).setText(".");
		button(edit.getWindow().getDecorView(), edit.getString(R.string.save)).performClick();
		assertEquals(edit.getString(R.string.money_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
	}

	/** The button with the text, in the view tree of root. */
	private static View button(View root, String text) {
		// Searches depth-first: the root itself, then each child in order. Returns null when
		// nothing matches.
		if (root instanceof Button && text.equals(((Button) root).getText().toString())) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = button(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void performance(Context ctx, long userRemoteId, double month, double year) {
		ContentValues values = new ContentValues();
		values.put("COL_MONTH_PERFORMANCE", month);
		values.put("COL_YEAR_PERFORMANCE", year);
		// Only the row whose COL_REMOTE_ID equals the id is updated; its other columns keep their
		// stored values.
		ctx.getContentResolver().update(NSuperSellerProvider.USER_CONTENT_URI, values, "COL_REMOTE_ID=?",
				new String[] { String.valueOf(userRemoteId) });
	}

	/** Picks a ranking from the title's popup: the names it lists, in order. */
	private static List<String> switchTo(Activity stat, int buttonId, int listId) {
		stat.findViewById(R.id.btn_op).performClick();
		// The popup is not in the activity's view tree; Robolectric's shadow application keeps the
		// latest one.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(buttonId).performClick();
		ListView list = (ListView) stat.findViewById(listId);
		// Picking a ranking shows its list's container and hides the own chart.
		assertEquals(View.VISIBLE, ((View) list.getParent()).getVisibility());
		assertEquals(View.INVISIBLE, stat.findViewById(R.id.linear_chart_mine).getVisibility());
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((UserVO) list.getAdapter().getItem(i)).username);
		}
		return names;
	}
}
