/*
 * Tests the data list's folder navigation: opening folders, going up with the back button and with
 * the system back, the name search, and a pull to refresh inside a folder. Its static helpers find
 * rows by the text in tv_name. They build every adapter row with getView, skipping header rows, so
 * rows off screen are seen too. DataDetailTest and DataRulesTest reuse these helpers to reach the
 * list and click entries.
 */
package com.nordenia.nsuperseller.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.DataListActivity;
import com.nordenia.nsuperseller.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataListTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void foldersOpenAndGoBackUpAndTheNameSearchFilters() {
		DataListActivity list = openList(App.login("lilei", "li123"));
		assertEquals("policies|products", names(list));
		// Folder rows hide their info line; file rows show one ending in the size, as the leave
		// check below requires.
		assertEquals(View.GONE, row(list, "policies").findViewById(R.id.tv_info).getVisibility());

		click(list, "policies");
		App.waitFor(() -> names(list).contains("leave"));
		assertEquals("leave|travel", names(list));
		assertTrue(info(list, "leave").endsWith(" 1kb"));

		// The search ignores case: "TRA" must leave only travel.
		search(list, "TRA");
		App.waitFor(() -> names(list).equals("travel"));
		// Back during a search must clear the filter but stay in the current folder.
		list.onBackPressed();
		App.waitFor(() -> names(list).equals("leave|travel"));

		// The back button goes up one folder; pressed at the root, it finishes the activity.
		list.findViewById(R.id.btn_back).performClick();
		assertEquals("policies|products", names(list));
		list.findViewById(R.id.btn_back).performClick();
		assertTrue(list.isFinishing());
	}

	@Test
	public void aPullInsideAFolderReloadsThatFolder() {
		DataListActivity list = openList(App.login("lilei", "li123"));
		click(list, "policies");
		App.waitFor(() -> names(list).equals("leave|travel"));

		// The content container's second child is taken as the tips bar. The pull must show it and
		// then hide it again.
		View tips = ((ViewGroup) list.findViewById(R.id.frame_content_container)).getChildAt(1);
		App.pull(listView(list));
		App.waitFor(() -> tips.getVisibility() == View.VISIBLE);
		App.waitFor(() -> tips.getVisibility() == View.GONE);
		// After the reload the same folder is shown, not the root, and its entries still open.
		assertEquals("leave|travel", names(list));
		click(list, "travel");
		App.waitFor(() -> names(list).equals("expenses"));
	}

	/** The main screen's grid item of the files, once the list has come. */
	static DataListActivity openList(MainActivity main) {
		// The grid button starts the list. The wait ends once the adapter holds more than one row,
		// so callers always start from a loaded list.
		main.findViewById(R.id.btn_six).performClick();
		DataListActivity list = App.next(main);
		App.waitFor(() -> listView(list).getAdapter().getCount() > 1);
		return list;
	}

	static ListView listView(Activity list) {
		return (ListView) list.findViewById(R.id.list_content);
	}

	/** The names the list shows, header row left out, joined by "|". */
	static String names(Activity list) {
		ListView lv = listView(list);
		StringBuilder names = new StringBuilder();
		// Starts at the header count so header rows are skipped; no rows yields an empty string.
		for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			names.append(names.length() > 0 ? "|" : "").append(((TextView) row.findViewById(R.id.tv_name)).getText());
		}
		return names.toString();
	}

	static View row(Activity list, String name) {
		ListView lv = listView(list);
		for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) {
				return row;
			}
		}
		// Throws AssertionError so that a missing row fails the test instead of returning null.
		throw new AssertionError("no row " + name);
	}

	static String info(Activity list, String name) {
		return ((TextView) row(list, name).findViewById(R.id.tv_info)).getText().toString();
	}

	/** Clicks the row with this name, as a finger on it would. */
	static void click(Activity list, String name) {
		ListView lv = listView(list);
		for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) {
				// Passes the adapter position, headers included, together with the adapter's item
				// id, as ListView.performItemClick expects; the first row whose name matches is
				// the one clicked.
				lv.performItemClick(row, i, lv.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** Opens the search bar and types the key. */
	static void search(Activity list, String key) {
		// The search button is clicked first, which the test relies on to bring up edit_key;
		// setting its text then filters the list.
		list.findViewById(R.id.ibtn_search).performClick();
		((EditText) list.findViewById(R.id.edit_key)).setText(key);
	}
}
