package com.nordenia.nsuperseller.travel;

import static com.nordenia.nsuperseller.travel.Travels.count;
import static com.nordenia.nsuperseller.travel.Travels.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;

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
		for (int i = 0; i < cities.length; i++) {
			cities[i] = "城市" + (i + 1);
		}
		Travels.postAs("hanmeimei", "han123", cities);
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
		assertNotEquals(View.VISIBLE, list.findViewById(R.id.ibtn_op_one).getVisibility());
		Travels.rows(list).setSelection(16);
		App.waitFor(() -> count(list) == 20);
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
}
