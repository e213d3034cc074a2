/*
 * Checks that only a won opportunity adds to the current performance, both on the main screen and
 * on the performance screen. lastText attaches watchers to the main screen's text switcher before
 * anything changes, so the test can wait on the figure shown last. The performance screen's total
 * is then read as plain text.
 */
package com.nordenia.nsuperseller.opportunity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.MainActivity;
import com.nordenia.nsuperseller.activity.OpportunityListActivity;
import com.nordenia.nsuperseller.activity.PerformanceActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PerformanceTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void anOpportunityWonThisMonthCountsOnTheMainScreenAndInThePerformance() throws Exception {
		MainActivity main = App.login("lilei", "li123");
		// The watchers go on before the first wait, since the figure can be set at any moment
		// after login.
		StringBuilder performance = lastText(main.findViewById(R.id.ts_current_performance));
		App.waitFor(() -> "0".equals(performance.toString()));

		// one in the first status does not count; a won one (its balance date set to now) does
		main.findViewById(R.id.btn_one).performClick();
		OpportunityListActivity list = App.next(main);
		// Status position 0, the first status, does not count. Position 2 is won and sets the
		// balance date to now, within the current month.
		App.back(Opportunities.create(list, "Acme", "Pumps", "5000", 0), list);
		App.back(Opportunities.create(list, "Acme", "Valves", "12000", 2), list);
		App.back(list, main);
		// Only the 12000 counts, and the main screen shows it as 1.2W.
		App.waitFor(() -> "1.2W".equals(performance.toString()));

		main.findViewById(R.id.linear_performance_bar).performClick();
		PerformanceActivity stat = App.next(main);
		App.waitFor(() -> "当前业绩： 12000 元".equals(Opportunities.text(stat, R.id.tv_current_performance)));
	}

	/**
	 * The text that the switcher was given last (its two views take turns; under Robolectric, whose
	 * ViewAnimator keeps its own count, the same one each time).
	 */
	static StringBuilder lastText(TextSwitcher switcher) {
		// Starts from the current text, so a figure set before the watchers existed is not lost.
		StringBuilder last = new StringBuilder(((TextView) switcher.getCurrentView()).getText());
		for (int i = 0; i < switcher.getChildCount(); i++) {
			((TextView) switcher.getChildAt(i)).addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					// Replaces the whole content, so the builder always holds just the last text
					// given.
					last.replace(0, last.length(), s.toString());
				}
			});
		}
		return last;
	}
}
