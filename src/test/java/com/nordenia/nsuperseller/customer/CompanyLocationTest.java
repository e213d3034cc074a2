/*
 * Checks the map screen for picking a customer's address. The editor's address button opens
 * CompanyLocationActivity, and a GPS fix is fed in through the LocationManager shadow. The screen
 * fills tv_desc with the centre's address, and its btn_op sends that text back into the editor's
 * address field through App.returnResult. The first test then saves the customer and reads the
 * location the server stored.
 */
package com.nordenia.nsuperseller.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.CompanyEditActivity;
import com.nordenia.nsuperseller.activity.CompanyListActivity;
import com.nordenia.nsuperseller.activity.CompanyLocationActivity;
import com.nordenia.nsuperseller.activity.CompanyMainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.ServerData;

@RunWith(RobolectricTestRunner.class)
public class CompanyLocationTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void theMapCentresOnTheFixAndItsAddressGoesBackToTheEditScreen() throws Exception {
		CompanyListActivity list = Customers.openList("lilei", "li123");
		list.findViewById(R.id.ibtn_op).performClick();
		CompanyEditActivity edit = App.next(list);
		((EditText) edit.findViewById(R.id.edit_name)).setText("Acme");
		edit.findViewById(R.id.ibtn_address).performClick();
		CompanyLocationActivity map = App.next(edit);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.230416);
		fix.setLongitude(121.473701);
		fix.setTime(System.currentTimeMillis());
		// The shadow hands the fix to the location listeners the screen registered, which centres
		// the map on it.
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		TextView desc = map.findViewById(R.id.tv_desc);
		App.waitFor(() -> desc.getText().length() > 0);
		// the geocoder stand-in's address of the map's centre: its coordinates
		String[] centre = desc.getText().toString().split(", ");
		// A tolerance of 1e-5 allows for rounding in the conversion from the map's centre to the
		// address text.
		assertEquals(31.230416, Double.parseDouble(centre[0]), 1e-5);
		assertEquals(121.473701, Double.parseDouble(centre[1]), 1e-5);
		map.findViewById(R.id.btn_op).performClick();
		App.returnResult(map, edit);
		// The field gets the described text unchanged.
		assertEquals(desc.getText().toString(), ((EditText) edit.findViewById(R.id.edit_address)).getText().toString());

		edit.findViewById(R.id.ibtn_op_one).performClick();
		CompanyMainActivity company = App.next(edit);
		long ci = company.getIntent().getLongExtra("extra_company_remote_id", 0);
		// The server's l field holds longitude first, then latitude, the reverse of the desc
		// text's order.
		String[] l = ServerData.get("companies", ci).getString("l").split(",");
		assertEquals(121.473701, Double.parseDouble(l[0]), 1e-5);
		assertEquals(31.230416, Double.parseDouble(l[1]), 1e-5);
	}

	@Test
	public void afterTheMapTurnsItsMarkButtonStillReturnsTheAddress() throws Exception {
		CompanyListActivity list = Customers.openList("lilei", "li123");
		list.findViewById(R.id.ibtn_op).performClick();
		CompanyEditActivity edit = App.next(list);
		edit.findViewById(R.id.ibtn_address).performClick();
		CompanyLocationActivity map = App.recreate(App.<CompanyLocationActivity>next(edit));
		// After it is rebuilt, the button still carries the mark label.
		assertEquals(map.getString(R.string.mark), Customers.text(map, R.id.btn_op));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.230416);
		fix.setLongitude(121.473701);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		TextView desc = map.findViewById(R.id.tv_desc);
		App.waitFor(() -> desc.getText().length() > 0);
		map.findViewById(R.id.btn_op).performClick();
		// The screen finishes during the click itself, with no wait, before its result is handed
		// back.
		assertTrue(map.isFinishing());
		App.returnResult(map, edit);
		assertEquals(desc.getText().toString(), ((EditText) edit.findViewById(R.id.edit_address)).getText().toString());
	}
}
