/*
 * Checks the travel edit screen. A travel is created with an end date, fee, remark, destination
 * and chosen customer, and the test checks its server record and list row. The detail is read-only
 * until its edit button is pressed, and deletion needs a confirmation. Other tests cover a fee of
 * a lone point being refused and saving after recreation. rec is fetched once and read again after
 * later saves, so the test relies on it following the server's state.
 */
package com.nordenia.nsuperseller.travel;

import static com.nordenia.nsuperseller.travel.Travels.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.MainActivity;
import com.nordenia.nsuperseller.activity.TravelEditActivity;
import com.nordenia.nsuperseller.activity.TravelListActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.ServerData;

@RunWith(RobolectricTestRunner.class)
public class TravelEditTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void aTravelIsCreatedViewedEditedAndDeleted() throws Exception {
		MainActivity main = App.login("lilei", "li123");
		Travels.createCustomer(main, "Acme");
		TravelListActivity list = Travels.openList(main);
		TravelEditActivity edit = Travels.add(list);
		// A new travel has no track yet, so its button stays hidden until the first save.
		assertEquals(View.GONE, edit.findViewById(R.id.btn_track).getVisibility());
		Travels.pickDate(edit, R.id.tv_end_date, Travels.day(3));
		((EditText) edit.findViewById(R.id.edit_fee)).setText("1200.5");
		((EditText) edit.findViewById(R.id.edit_remark)).setText("拜访华东客户");
		edit.findViewById(R.id.tv_company).performClick();
		Activity choose = App.next(edit);
		((ListView) choose.findViewById(R.id.list_content)).performItemClick(null, 1, 0);
		App.returnResult(choose, edit);
		assertEquals("Acme", text(edit, R.id.tv_company));
		Travels.save(edit, "上海");
		// Saving turns the screen into the travel's detail and reveals the track button.
		assertEquals(edit.getString(R.string.travel_detail), text(edit, R.id.tv_title));
		assertEquals(View.VISIBLE, edit.findViewById(R.id.btn_track).getVisibility());

		App.back(edit, list);
		App.waitFor(() -> Travels.count(list) == 1);
		JSONObject rec = ServerData.get("travels", Travels.travel(list, 0).remoteId);
		assertEquals("上海", rec.getString("d"));
		// Dates are stored in seconds: the start is today, the end three days on, both from
		// Travels.day.
		assertEquals(Travels.day(0).getTimeInMillis() / 1000, rec.getLong("sd"));
		assertEquals(Travels.day(3).getTimeInMillis() / 1000, rec.getLong("ed"));
		// The fee is stored as the number 1200.5 and shown with two decimals as 1200.50.
		assertEquals(1200.5, rec.getDouble("f"), 0);
		assertEquals("拜访华东客户", rec.getString("c"));
		// The record holds only the customer's id; the name lives on the company record.
		long ci = rec.getLong("ci");
		assertEquals("Acme", ServerData.get("companies", ci).getString("n"));
		View row = Travels.row(list, 0);
		assertEquals("上海", text(row, R.id.tv_address));
		// The row shows the customer name after a label.
		assertEquals("客户：Acme", text(row, R.id.tv_company_name));

		// the detail: read-only until its edit button
		row.findViewById(R.id.linear_title).performClick();
		TravelEditActivity detail = App.next(list);
		assertEquals(detail.getString(R.string.travel_detail), text(detail, R.id.tv_title));
		assertEquals("上海", text(detail, R.id.edit_destination));
		assertEquals("1200.50", text(detail, R.id.edit_fee));
		assertEquals("Acme", text(detail, R.id.tv_company));
		// Fields stay unfocusable until ibtn_op_one is clicked.
		assertFalse(detail.findViewById(R.id.edit_destination).isFocusable());
		detail.findViewById(R.id.ibtn_op_one).performClick();
		assertTrue(detail.findViewById(R.id.edit_destination).isFocusable());
		Travels.save(detail, "杭州");
		// Saving the detail changes only the destination; the end date and customer id stay.
		assertEquals("杭州", rec.getString("d"));
		assertEquals(Travels.day(3).getTimeInMillis() / 1000, rec.getLong("ed"));
		assertEquals(ci, rec.getLong("ci"));

		detail.findViewById(R.id.ibtn_op_two).performClick();
		((AlertDialog) Travels.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.waitFor(detail::isFinishing);
		assertEquals(1, rec.getInt("id"));
	}

	@Test
	public void aFeeOfOnlyAPointIsNotSavedAndTheScreenStays() throws Exception {
		TravelEditActivity edit = Travels.add(Travels.openList("lilei", "li123"));
		((EditText) edit.findViewById(R.id.edit_destination)).setText("上海");
		((EditText) edit.findViewById(R.id.edit_fee)).setText(".");
		edit.findViewById(R.id.ibtn_op_one).performClick();
		App.waitFor(() -> true);
		assertFalse(edit.isFinishing());
		// The screen keeps its create title and the server has no travel.
		assertEquals(edit.getString(R.string.create_travel), text(edit, R.id.tv_title));
		assertEquals(0, ServerData.count("travels"));
	}

	@Test
	public void aTurnedScreenStillSavesTheTravel() throws Exception {
		TravelListActivity list = Travels.openList("lilei", "li123");
		// The new edit screen is recreated before anything is typed, so the save runs on the new
		// instance.
		TravelEditActivity edit = App.recreate(Travels.add(list));
		assertEquals(edit.getString(R.string.create_travel), text(edit, R.id.tv_title));
		Travels.save(edit, "上海");
		assertEquals(edit.getString(R.string.travel_detail), text(edit, R.id.tv_title));
		assertEquals(1, ServerData.count("travels"));
	}
}
