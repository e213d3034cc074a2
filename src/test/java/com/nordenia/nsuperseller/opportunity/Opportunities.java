/*
 * Helpers that drive the opportunity screens and fill the server for the opportunity tests; the
 * class is never instantiated. openList, add, chooseCustomer and create walk the screens in order,
 * each taking the activity the previous one returned. The *OnServer methods write rows straight
 * into ServerData and return the ids the server assigned, which tests then pass on, e.g. a
 * customer's ci to a contact. saved reads an opportunity back to check what the screens sent. The
 * remaining methods inspect the local store, lists and dialogs, or cut the network.
 */
package com.nordenia.nsuperseller.opportunity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.MainActivity;
import com.nordenia.nsuperseller.activity.OpportunityAddCompanyActivity;
import com.nordenia.nsuperseller.activity.OpportunityChooseCompanyActivity;
import com.nordenia.nsuperseller.activity.OpportunityEditActivity;
import com.nordenia.nsuperseller.activity.OpportunityListActivity;
import com.nordenia.nsuperseller.activity.OpportunityMainActivity;
import com.nordenia.nsuperseller.to.TitleTO;
import com.nordenia.nsuperseller.view.WheelView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.ServerData;

/** Drives the opportunity screens for the tests of this package. */
final class Opportunities {

	private Opportunities() {
	}

	/** From the app's start, logs the user in and opens the opportunity list from the main screen's grid. */
	static OpportunityListActivity openList(String username, String password) {
		MainActivity main = App.login(username, password);
		main.findViewById(R.id.btn_one).performClick();
		return App.next(main);
	}

	/** The list's add button: the form of a new opportunity. */
	static OpportunityEditActivity add(OpportunityListActivity list) {
		list.findViewById(R.id.ibtn_op).performClick();
		return App.next(list);
	}

	/**
	 * On the form, chooses the customer from the user's customers, or adds it on the way when it is
	 * not among them; the chosen one comes back to the open form.
	 */
	static void chooseCustomer(OpportunityEditActivity edit, String customer) {
		edit.findViewById(R.id.tv_company).performClick();
		OpportunityChooseCompanyActivity choose = App.next(edit);
		ListView rows = choose.findViewById(R.id.list_content);
		// Item 0 is skipped, so the search starts at 1. The first title that matches is clicked,
		// and the chooser returns to the form that is still open.
		for (int i = 1; i < rows.getAdapter().getCount(); i++) {
			if (customer.equals(((TitleTO) rows.getAdapter().getItem(i)).getTitleName())) {
				rows.performItemClick(null, i, 0);
				App.nextToExisting(choose, edit);
				return;
			}
		}
		// When no customer matches, the add screen creates the customer under that name and also
		// returns to the form.
		choose.findViewById(R.id.ibtn_op).performClick();
		OpportunityAddCompanyActivity add = App.next(choose);
		((EditText) add.findViewById(R.id.edit_name)).setText(customer);
		add.findViewById(R.id.btn_op).performClick();
		App.nextToExisting(add, edit);
	}

	/**
	 * Creates an opportunity from the list's add button: its customer, name and money, the status
	 * at the position of the status dialog and today as the balance date; its detail, once shown.
	 */
	static OpportunityMainActivity create(OpportunityListActivity list, String customer, String name, String money, int status) {
		OpportunityEditActivity edit = add(list);
		chooseCustomer(edit, customer);
		((EditText) edit.findViewById(R.id.edit_name)).setText(name);
		((EditText) edit.findViewById(R.id.edit_money)).setText(money);
		edit.findViewById(R.id.tv_status).performClick();
		// The position and the id of the click are both the status, so status 0 picks the dialog's
		// first entry.
		dialogList().performItemClick(null, status, status);
		edit.findViewById(R.id.tv_balance_date).performClick();
		// Accepts the date dialog with the date it shows when it opens.
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		edit.findViewById(R.id.ibtn_op_one).performClick();
		OpportunityMainActivity opportunity = App.next(edit);
		// The detail fills its name after loading, so the returned screen shows the new
		// opportunity.
		App.waitFor(() -> name.equals(text(opportunity, R.id.tv_name)));
		return opportunity;
	}

	/** The opportunity shown by a detail screen. */
	static long id(OpportunityMainActivity opportunity) {
		// 0 is returned when the intent has no id.
		return opportunity.getIntent().getLongExtra("extra_opportunity_remote_id", 0);
	}

	/** The opportunity as the server holds it. */
	static JSONObject saved(long oi) {
		try {
			return ServerData.get("opportunities", oi);
		} catch (Exception e) {
			// The server read's checked exception becomes an AssertionError, so callers fail the
			// test without declaring throws.
			throw new AssertionError(e);
		}
	}

	/** Puts an opportunity of the user ui on the server, as another user's device would. */
	static long onServer(long ui, long ci, String name, double money) throws Exception {
		// The name goes into "t" and the money into "em", with "si" fixed at 1. "oi" is the key
		// the server assigns, and it is read back from the stored row.
		return ServerData.put("opportunities", "oi", new JSONObject().put("ui", ui).put("ci", ci).put("si", 1).put("t", name)
				.put("em", money).put("r", "").put("ed", 0).put("id", 0)).getLong("oi");
	}

	/** Puts a customer of the user ui on the server (the customers' screens are tested in customer/). */
	static long customerOnServer(long ui, String name) throws Exception {
		return ServerData.put("companies", "ci", new JSONObject().put("ui", ui).put("n", name).put("py", name.toLowerCase())
				.put("t", "").put("id", 0)).getLong("ci");
	}

	/** Puts a contact of the user ui and the customer ci (0 none) on the server (the contacts' screens are tested in employe/). */
	static long contactOnServer(long ui, long ci, String name) throws Exception {
		return ServerData.put("employes", "ei", new JSONObject().put("ui", ui).put("ci", ci).put("n", name).put("py", name)
				.put("m1", "").put("id", 0)).getLong("ei");
	}

	/** Turns a wheel by a number of items, as a finger drags it up (more) or down (less) and lets go. */
	static void turn(WheelView wheel, int items) {
		// For example, from item 3 with items 2, the target is item 5. The drag runs until the
		// wheel reports that item.
		int target = wheel.getCurrentItem() + items;
		long time = SystemClock.uptimeMillis();
		float y = 300;
		wheel.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20, y, 0));
		for (int i = 0; wheel.getCurrentItem() != target; i++) {
			// 500 steps is a cap: a wheel that never reaches the target fails the test instead of
			// looping forever.
			assertTrue("the wheel does not turn", i < 500);
			// Each step moves 4 px: upward (y falls) for a positive count, downward for a negative
			// one. With a count of 0 the target is already reached and no move is sent.
			y -= Math.signum(items) * 4;
			time += 50;
			wheel.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 20, y, 0));
		}
		// The finger lifts 500 ms after the last move, at the last position.
		wheel.dispatchTouchEvent(MotionEvent.obtain(time, time + 500, MotionEvent.ACTION_UP, 20, y, 0));
	}

	/** The device loses its network. */
	static void goOffline() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	/** The number of rows of a table of the local store. */
	static int stored(Uri uri) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
		// Every row is counted, because the query has no selection.
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/** The rows of a list below its refresh header. */
	static int count(ListView rows) {
		// Counts through the adapter, minus the refresh header views.
		return rows.getAdapter().getCount() - rows.getHeaderViewsCount();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The list of the dialog shown last, once it shows. */
	static ListView dialogList() {
		// Waits for the dialog to be showing as well as created, so its list exists.
		App.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	/** Presses a button of the dialog shown last, once it shows, and lets the screen take the click. */
	static void pressDialogButton(int which) {
		App.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// A wait whose condition is always true; it returns at once and stands as the step that
		// lets the screen take the click.
		App.waitFor(() -> true);
	}
}
