/*
 * Checks the customer list's scopes, paging, pull to refresh, search and opening a row.
 * Customers.onServer puts customers for an owner, 2 for lilei or 3 for hanmeimei, whom lilei
 * leads. Clicking the title opens a scope dialog: item 0 is his own customers, item 1 his
 * subordinates'. Rows are read through Customers.count and Customers.title, which are imported
 * statically.
 */
package com.nordenia.nsuperseller.customer;

import static com.nordenia.nsuperseller.customer.Customers.count;
import static com.nordenia.nsuperseller.customer.Customers.title;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.CompanyListActivity;
import com.nordenia.nsuperseller.activity.CompanyMainActivity;
import com.nordenia.nsuperseller.to.TitleTO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompanyListTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void myCustomersAfterTheSyncTheSubordinatesPagedSearchRefreshAndOpen() throws Exception {
		// lilei's customer, and 20 of hanmeimei's, whom he leads
		Customers.onServer(2, "Acme", "");
		for (int i = 1; i <= 20; i++) {
			// i runs from 1, so the names are "Han b" to "Han u", 20 of them.
			Customers.onServer(3, "Han " + (char) ('a' + i), "");
		}
		CompanyListActivity list = Customers.openList("lilei", "li123");
		ListView rows = list.findViewById(R.id.list_content);
		// His own scope shows only owner 2's customer, not the 20 of owner 3.
		App.waitFor(() -> count(rows) == 1);
		assertEquals("Acme", title(rows, 1));

		// the scope chooser: the subordinates' customers, a page of 16, the next one on scrolling
		list.findViewById(R.id.tv_title).performClick();
		Customers.dialogList().performItemClick(null, 1, 1);
		// The subordinates' 20 come 16 first, then 4 once position 16 is selected.
		App.waitFor(() -> count(rows) == 16);
		rows.setSelection(16);
		App.waitFor(() -> count(rows) == 20);
		// A subordinate's row shows its owner's display name as the sub name.
		assertEquals("韩梅梅", ((TitleTO) rows.getAdapter().getItem(1)).getSubName());

		// back to my customers; one more made on the server meanwhile comes with a pull to refresh
		list.findViewById(R.id.tv_title).performClick();
		Customers.dialogList().performItemClick(null, 0, 0);
		App.waitFor(() -> count(rows) == 1);
		// Bolt is created after the list has loaded, so only the pull below brings it in.
		Customers.onServer(2, "Bolt", "");
		App.pull(rows);
		App.waitFor(() -> count(rows) == 2);

		// search
		list.findViewById(R.id.ibtn_search).performClick();
		((EditText) list.findViewById(R.id.edit_key)).setText("bol");
		App.waitFor(() -> count(rows) == 1);
		assertEquals("Bolt", title(rows, 1));

		// a row opens the customer
		rows.performItemClick(null, 1, 0);
		CompanyMainActivity company = App.next(list);
		App.waitFor(() -> "Bolt".equals(Customers.text(company, R.id.tv_name)));
	}

	@Test
	public void aTapOnBackInTheSubordinatesScopeLeavesTheList() throws Exception {
		CompanyListActivity list = Customers.openList("lilei", "li123");
		list.findViewById(R.id.tv_title).performClick();
		Customers.dialogList().performItemClick(null, 1, 1);
		// In the subordinates' scope, the add button is hidden.
		App.waitFor(() -> list.findViewById(R.id.ibtn_op).getVisibility() == View.GONE);

		// the add button is gone, the search button stays at the right: a touch on 返回 reaches it
		View back = list.findViewById(R.id.btn_back);
		int[] at = new int[2];
		back.getLocationInWindow(at);
		// The centre of the back button in window coordinates. Dispatching through the activity
		// lets the view layout decide which view gets the touch, which performClick would skip.
		float x = at[0] + back.getWidth() / 2f, y = at[1] + back.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The condition is the list's own isFinishing, true once the back button has ended it.
		App.waitFor(list::isFinishing);
	}

	@Test
	public void aTurnedListStillShowsTheCustomersAndItsTitleChoosesTheScope() throws Exception {
		Customers.onServer(2, "Acme", "");
		Customers.onServer(3, "Han a", "");
		// The list is rebuilt straight after opening, so the first load, the title and the scope
		// dialog all run on the new instance.
		CompanyListActivity list = App.recreate(Customers.openList("lilei", "li123"));
		ListView rows = list.findViewById(R.id.list_content);
		App.waitFor(() -> count(rows) == 1);
		list.findViewById(R.id.tv_title).performClick();
		Customers.dialogList().performItemClick(null, 1, 1);
		// The count is 1 both before and after the scope changes, so the title also has to be
		// owner 3's "Han a".
		App.waitFor(() -> count(rows) == 1 && "Han a".equals(title(rows, 1)));
	}
}
