/*
 * Exercises the contact list: the account's own contacts with a letter sidebar, and a scope dialog
 * opened from the title. The subordinates' scope loads in pages, and there is a key search and
 * opening a contact. The contacts are put on the server first. Its own contacts belong to owner 2
 * and the subordinates' to owner 3, and a second test repeats the scope switch on a recreated
 * list.
 */
package com.nordenia.nsuperseller.employe;

import static com.nordenia.nsuperseller.employe.Employes.count;
import static com.nordenia.nsuperseller.employe.Employes.title;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.EmployeListActivity;
import com.nordenia.nsuperseller.activity.EmployeMainActivity;
import com.nordenia.nsuperseller.to.TitleTO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmployeListTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void myContactsWithTheLetterSidebarTheSubordinatesPagedSearchAndOpen() throws Exception {
		// 21 of lilei's contacts (made on his other device), and 18 of hanmeimei's, whom he leads
		long ci = Employes.customerOnServer(2, "Acme");
		for (int i = 0; i < 21; i++) {
			// Names run from "a contact" to "u contact". The mobile ends in i % 10; for example, i
			// = 13 gives 13900000003.
			Employes.onServer(2, ci, (char) ('a' + i) + " contact", "1390000000" + i % 10);
		}
		for (int i = 0; i < 18; i++) {
			// The subordinates' contacts have no customer (ci 0) and are named "Han a" to "Han r".
			Employes.onServer(3, 0, "Han " + (char) ('a' + i), "");
		}
		EmployeListActivity list = Employes.openList("lilei", "li123");
		ListView rows = list.findViewById(R.id.list_content);
		App.waitFor(() -> count(rows) == 21);
		assertEquals("a contact", title(rows, 1));
		// The row item's first extra field carries the customer name.
		assertEquals("Acme", ((TitleTO) rows.getAdapter().getItem(1)).getOtherDataOne());

		// more than 20 rows: the letter sidebar; touching h jumps to the contacts starting with h
		View letters = list.findViewById(R.id.linear_letter);
		assertEquals(View.VISIBLE, letters.getVisibility());
		// getHeight is an int, so the division is whole-number: the height less 12 is split into
		// 27 slots, and y lands 1 pixel into slot 8. For a height of 552, (552 - 12) / 27 = 20,
		// and 20 * 8 + 1 = 161.
		float y = (letters.getHeight() - 12) / 27 * 8 + 1;
		long time = SystemClock.uptimeMillis();
		letters.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, y, 0));
		// While the finger is down, the overlay shows the letter touched.
		assertEquals("h", Employes.text(list, R.id.tv_overlay));
		letters.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 5, y, 0));
		// Lifting the finger must scroll so that the h contact, at position 8, comes first.
		App.waitFor(() -> rows.getFirstVisiblePosition() == 8);
		assertEquals("h contact", title(rows, 8));

		// the scope chooser: the subordinates' contacts, a page of 16, the next one on scrolling
		list.findViewById(R.id.tv_title).performClick();
		// Item 1 of the scope dialog picks the subordinates. Their first page is 16 rows, and the
		// sidebar must hide.
		Employes.dialogList().performItemClick(null, 1, 1);
		App.waitFor(() -> count(rows) == 16);
		assertEquals(View.GONE, letters.getVisibility());
		// Selecting row 16 reaches the page's end and must load the remaining two, making 18.
		rows.setSelection(16);
		App.waitFor(() -> count(rows) == 18);
		// The subordinates' rows carry their owner's display name.
		assertEquals("韩梅梅", ((TitleTO) rows.getAdapter().getItem(1)).getSubName());

		// back to my contacts, search
		list.findViewById(R.id.tv_title).performClick();
		Employes.dialogList().performItemClick(null, 0, 0);
		App.waitFor(() -> count(rows) == 21);
		list.findViewById(R.id.ibtn_search).performClick();
		((EditText) list.findViewById(R.id.edit_key)).setText("k con");
		App.waitFor(() -> count(rows) == 1);
		assertEquals("k contact", title(rows, 1));

		// a row opens the contact
		rows.performItemClick(null, 1, 0);
		EmployeMainActivity employe = App.next(list);
		App.waitFor(() -> "k contact".equals(Employes.text(employe, R.id.tv_name)));
		assertEquals("Acme", Employes.text(employe, R.id.tv_company_name));
	}

	@Test
	public void aTurnedListStillShowsTheContactsAndItsTitleChoosesTheScope() throws Exception {
		Employes.onServer(2, Employes.customerOnServer(2, "Acme"), "Anna", "");
		Employes.onServer(3, 0, "Han a", "");
		// The list is recreated once loaded, so its rows and its title's scope dialog are checked
		// on the new instance.
		EmployeListActivity list = App.recreate(Employes.openList("lilei", "li123"));
		ListView rows = list.findViewById(R.id.list_content);
		App.waitFor(() -> count(rows) == 1);
		list.findViewById(R.id.tv_title).performClick();
		Employes.dialogList().performItemClick(null, 1, 1);
		App.waitFor(() -> count(rows) == 1 && "Han a".equals(title(rows, 1)));
	}
}
