/*
 * Robolectric tests of the travel list screen, run against the back end that BackEndRule provides
 * for each test and driven through the Travels helpers. They cover the own and subordinates'
 * scopes and their paging, the list after the activity is recreated, a reused row's check-in
 * button, and two pulls to refresh in quick succession. Travels reach the server either through
 * another user's calls (postAs) or through the add and save screens. Each test waits with
 * App.waitFor until the rows it checks have arrived.
 */
package com.nordenia.nsuperseller.travel;

import static com.nordenia.nsuperseller.travel.Travels.count;
import static com.nordenia.nsuperseller.travel.Travels.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.widget.ListView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.TravelEditActivity;
import com.nordenia.nsuperseller.activity.TravelListActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TravelListTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void myTravelsAndTheSubordinatesPaged() throws Exception {
		// hanmeimei, whom lilei leads, and wangqiang, who leads him, travel too
		String[] cities = new String[20];
		// Twenty travels are more than one page of 16, so the subordinates' scope needs a second
		// page: 16 + 4.
		for (int i = 0; i < cities.length; i++) {
			cities[i] = "城市" + (i + 1);
		}
		Travels.postAs("hanmeimei", "han123", cities);
		// This user's travel must stay out of the subordinates' scope, since the count of 20 below
		// holds only the other user's cities.
		Travels.postAs("wangqiang", "wang123", "广州");
		TravelListActivity list = Travels.openList("lilei", "li123");
		TravelEditActivity edit = Travels.add(list);
		Travels.save(edit, "北京");
		App.back(edit, list);
		App.waitFor(() -> count(list) == 1);
		assertEquals("北京", text(Travels.row(list, 0), R.id.tv_address));
		assertEquals("李雷", text(Travels.row(list, 0), R.id.tv_user_name));

		// the subordinates': a page of 16, the next one on scrolling; no add button, no check-in
		Travels.chooseScope(list, 1);
		App.waitFor(() -> count(list) == 16);
		assertEquals("下属的出差", text(list, R.id.tv_title));
		// assertNotEquals passes for both INVISIBLE and GONE: in this scope no add button is
		// offered.
		assertNotEquals(View.VISIBLE, list.findViewById(R.id.ibtn_op_one).getVisibility());
		// Position 16 is the last loaded travel, because the header takes position 0; reaching it
		// loads the next page.
		Travels.rows(list).setSelection(16);
		App.waitFor(() -> count(list) == 20);
		// postAs starts city i + 1 on day -1 - i, so the order expected here is the latest start
		// first.
		for (int i = 0; i < 20; i++) {
			assertEquals(cities[i], Travels.travel(list, i).destination);
		}
		View row = Travels.row(list, 0);
		assertEquals("韩梅梅", text(row, R.id.tv_user_name));
		assertNotEquals(View.VISIBLE, row.findViewById(R.id.ibtn_check_in).getVisibility());

		Travels.chooseScope(list, 0);
		App.waitFor(() -> count(list) == 1);
		assertEquals(View.VISIBLE, list.findViewById(R.id.ibtn_op_one).getVisibility());
	}

	@Test
	public void aTurnedListShowsTheTravelsAndItsTitleStillChoosesTheScope() throws Exception {
		Travels.postAs("hanmeimei", "han123", "杭州", "南京");
		TravelListActivity first = Travels.openList("lilei", "li123");
		TravelEditActivity edit = Travels.add(first);
		Travels.save(edit, "北京");
		App.back(edit, first);
		App.waitFor(() -> count(first) == 1);

		TravelListActivity list = App.recreate(first);
		// The adapter is checked first because count would throw on a list that has none yet.
		App.waitFor(() -> Travels.rows(list).getAdapter() != null && count(list) == 1);
		assertEquals("北京", text(Travels.row(list, 0), R.id.tv_address));
		Travels.chooseScope(list, 1);
		App.waitFor(() -> count(list) == 2);
		assertEquals("下属的出差", text(list, R.id.tv_title));
	}

	@Test
	public void aRowReusedFromATravelNotYetStartedOffersTheCheckInOnTheCurrentOne() throws Exception {
		TravelListActivity list = Travels.openList("lilei", "li123");
		TravelEditActivity later = Travels.add(list);
		// Starting tomorrow makes this travel not yet started; it sorts ahead of the one saved
		// next, as row 0 shows.
		Travels.pickDate(later, R.id.tv_start_date, Travels.day(1));
		Travels.save(later, "广州");
		App.back(later, list);
		TravelEditActivity now = Travels.add(list);
		Travels.save(now, "北京");
		App.back(now, list);
		App.waitFor(() -> count(list) == 2);

		View notYet = Travels.row(list, 0);
		assertEquals("广州", text(notYet, R.id.tv_address));
		assertEquals(View.GONE, notYet.findViewById(R.id.ibtn_check_in).getVisibility());
		ListView rows = Travels.rows(list);
		// Handing the not-yet-started row back as convertView makes the adapter reuse it, so the
		// check-in button must be made visible again rather than left GONE.
		View reused = rows.getAdapter().getView(1 + rows.getHeaderViewsCount(), notYet, rows);
		assertEquals("北京", text(reused, R.id.tv_address));
		assertEquals(View.VISIBLE, reused.findViewById(R.id.ibtn_check_in).getVisibility());
	}

	@Test
	public void twoPullsInARowShowEachTravelOnce() throws Exception {
		TravelListActivity list = Travels.openList("lilei", "li123");
		TravelEditActivity edit = Travels.add(list);
		Travels.save(edit, "北京");
		App.back(edit, list);
		App.waitFor(() -> count(list) == 1);

		Travels.pull(list);
		Travels.pull(list);
		// Right after the two pulls the list is empty, so a refresh clears the rows before its
		// answer comes.
		assertEquals(0, count(list));
		long settled = System.nanoTime() + 2_000_000_000L;
		App.waitFor(() -> System.nanoTime() > settled);
		// Two seconds on, the list shows one row and not two, so the two answers do not both add
		// the same travel.
		assertEquals(1, count(list));
	}
}
