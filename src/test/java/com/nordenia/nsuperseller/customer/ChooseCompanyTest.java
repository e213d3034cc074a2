/*
 * Checks the customer chooser that the travel form opens from its company field.
 * newTravelAfterCreating logs lilei in, creates the customers through the customer list and moves
 * from the main screen to a new travel's form. The tests open the chooser, click a row and pass
 * the result back with App.returnResult, then read the form's field.
 */
package com.nordenia.nsuperseller.customer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.ChooseCompanyActivity;
import com.nordenia.nsuperseller.activity.CompanyListActivity;
import com.nordenia.nsuperseller.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chooser's caller is the travel editor (tested in travel/): its company field. */
@RunWith(RobolectricTestRunner.class)
public class ChooseCompanyTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void theChosenCustomerGoesBackToItsCaller() throws Exception {
		Activity travel = newTravelAfterCreating("Acme", "Bolt");
		travel.findViewById(R.id.tv_company).performClick();
		ChooseCompanyActivity choose = App.next(travel);
		ListView rows = choose.findViewById(R.id.list_content);
		assertEquals(2, Customers.count(rows));
		// Position 2 holds Acme, so the click below picks it and not Bolt.
		assertEquals("Acme", Customers.title(rows, 2));
		rows.performItemClick(null, 2, 0);
		// The click only ends the chooser; App.returnResult is what hands its result to the travel
		// form.
		App.returnResult(choose, travel);
		assertEquals("Acme", Customers.text(travel, R.id.tv_company));
	}

	@Test
	public void afterTheChooserTurnsItsListStillPicksACustomer() throws Exception {
		Activity travel = newTravelAfterCreating("Acme");
		travel.findViewById(R.id.tv_company).performClick();
		// The chooser is rebuilt before any check, so its title and its list are tested on the new
		// instance.
		ChooseCompanyActivity choose = App.recreate(App.<ChooseCompanyActivity>next(travel));
		assertEquals(choose.getString(R.string.my_customer), Customers.text(choose, R.id.tv_title));
		ListView rows = choose.findViewById(R.id.list_content);
		assertEquals(1, Customers.count(rows));
		// Position 1 is the only customer's row.
		rows.performItemClick(null, 1, 0);
		App.returnResult(choose, travel);
		assertEquals("Acme", Customers.text(travel, R.id.tv_company));
	}

	/** Lilei creates the customers in the customer list, then opens a new travel: its form. */
	private static Activity newTravelAfterCreating(String... customers) throws Exception {
		MainActivity main = App.login("lilei", "li123");
		main.findViewById(R.id.btn_two).performClick();
		CompanyListActivity list = App.next(main);
		for (String customer : customers) {
			Customers.create(list, customer, "");
		}
		// Returning to main before the swipe leaves the customer list closed; flingLeft comes
		// before btn_one's click, which opens the travel list.
		App.back(list, main);
		App.flingLeft(main);
		main.findViewById(R.id.btn_one).performClick();
		Activity travels = App.next(main);
		// ibtn_op_one on the travel list opens the empty form that is returned.
		travels.findViewById(R.id.ibtn_op_one).performClick();
		return App.next(travels);
	}
}
