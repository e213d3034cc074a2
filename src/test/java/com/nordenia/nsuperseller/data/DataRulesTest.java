/*
 * Checks how the data list copes with a stopped server, with no network, with an outdated token,
 * and with a search that matches nothing. Server loss comes from BackEnd.stop and network loss
 * from clearing the active network info on Robolectric's ConnectivityManager shadow. With no
 * network, the folders must come from a local store filled only by earlier successful loads, so a
 * folder never opened online shows empty. The tips bar is found among the activity's fragments by
 * its TipsBarFragment type.
 */
package com.nordenia.nsuperseller.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.DataListActivity;
import com.nordenia.nsuperseller.activity.MainActivity;
import com.nordenia.nsuperseller.fragment.TipsBarFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackEnd;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void aFailedCallLeavesTheListAndOfflineTheFoldersComeFromTheLocalStore() {
		MainActivity main = App.login("lilei", "li123");
		DataListActivity list = DataListTest.openList(main);
		DataListTest.click(list, "policies");
		App.waitFor(() -> DataListTest.names(list).equals("leave|travel"));

		// With the server stopped, opening products must fail: the tips bar hides and the root
		// entries stay listed.
		BackEnd.stop();
		list.findViewById(R.id.btn_back).performClick();
		DataListTest.click(list, "products");
		App.waitFor(() -> tipsBar(list).getVisibility() == View.GONE);
		assertEquals("policies|products", DataListTest.names(list));
		list.findViewById(R.id.btn_back).performClick();
		list.findViewById(R.id.btn_back).performClick();

		// Offline, a new list reads the local store. The root and policies were loaded online
		// earlier, so both show at once, with no wait.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main.findViewById(R.id.btn_six).performClick();
		DataListActivity offline = App.next(main);
		assertEquals("policies|products", DataListTest.names(offline));
		DataListTest.click(offline, "policies");
		assertEquals("leave|travel", DataListTest.names(offline));
		offline.onBackPressed();
		DataListTest.click(offline, "products");
		// Products was never loaded while online, so offline it shows no rows.
		assertEquals("", DataListTest.names(offline));
	}

	@Test
	public void anOutdatedTokenLogsInAgainAndASearchThatFindsNothingShowsNoRows() {
		MainActivity main = App.login("lilei", "li123");
		// The token is overwritten with a value the server does not know. The list must still load
		// the root, and a new token must replace it.
		Global.setToken("0123456789abcdef0123456789abcdef");
		DataListActivity list = DataListTest.openList(main);
		assertEquals("policies|products", DataListTest.names(list));
		assertNotEquals("0123456789abcdef0123456789abcdef", Global.getToken());

		DataListTest.search(list, "budget");
		// A key that matches nothing must empty the list; the clear button then restores the root
		// entries.
		App.waitFor(() -> DataListTest.names(list).isEmpty());
		list.findViewById(R.id.ibtn_clear).performClick();
		App.waitFor(() -> DataListTest.names(list).equals("policies|products"));
	}

	/** The list's "loading" bar. */
	static View tipsBar(DataListActivity list) {
		// The first TipsBarFragment among the activity's fragments is taken, and its view
		// returned; an AssertionError is thrown if none is attached.
		for (Fragment fragment : list.getFragmentManager().getFragments()) {
			if (fragment instanceof TipsBarFragment) {
				return fragment.getView();
			}
		}
		throw new AssertionError("no tips bar");
	}
}
