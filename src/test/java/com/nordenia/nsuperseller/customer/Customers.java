/*
 * Helpers for the customer tests. They drive the real screens by clicking view ids and return the
 * activity each step opens, so tests can chain them: openList, then create, then their own checks
 * on the detail. Server state is planted through ServerData, and loss of network is simulated
 * through the ConnectivityManager shadow. The local store is read directly through the content
 * resolver. The helpers that wait on dialogs poll with App.waitFor, so they block until the UI
 * catches up.
 */
package com.nordenia.nsuperseller.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.CompanyEditActivity;
import com.nordenia.nsuperseller.activity.CompanyListActivity;
import com.nordenia.nsuperseller.activity.CompanyMainActivity;
import com.nordenia.nsuperseller.activity.MainActivity;
import com.nordenia.nsuperseller.dao.NSuperSellerProvider;
import com.nordenia.nsuperseller.to.TitleTO;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.ServerData;

/** Drives the customer screens for the tests of this package. */
final class Customers {

	/**
	 * Not instantiable; every member is a static helper.
	 */
	private Customers() {
	}

	/** From the app's start, logs the user in and opens the customer list from the main screen's grid. */
	static CompanyListActivity openList(String username, String password) {
		MainActivity main = App.login(username, password);
		// btn_two is the grid button expected to open the customer list; App.next returns the
		// activity that the click started.
		main.findViewById(R.id.btn_two).performClick();
		return App.next(main);
	}

	/** Creates a customer with the list's add button: its detail screen, once shown. */
	static CompanyMainActivity create(CompanyListActivity list, String name, String phone) {
		// ibtn_op on the list opens the editor, and ibtn_op_one in the editor saves.
		list.findViewById(R.id.ibtn_op).performClick();
		CompanyEditActivity edit = App.next(list);
		((EditText) edit.findViewById(R.id.edit_name)).setText(name);
		((EditText) edit.findViewById(R.id.edit_phone)).setText(phone);
		edit.findViewById(R.id.ibtn_op_one).performClick();
		CompanyMainActivity company = App.next(edit);
		// Waits until the detail shows the typed name, so callers get a screen whose customer has
		// already loaded.
		App.waitFor(() -> name.equals(text(company, R.id.tv_name)));
		return company;
	}

	/** Puts a customer of the user ui on the server, as another user's device would. */
	static long onServer(long ui, String name, String phone) throws Exception {
		// The lower-cased name goes into "py"; the caller gets back the "ci" value read from the
		// object that ServerData.put returns.
		return ServerData.put("companies", "ci", new JSONObject().put("ui", ui).put("n", name).put("py", name.toLowerCase())
				.put("t", phone).put("id", 0)).getLong("ci");
	}

	/** The rows of a list below its refresh header. */
	static int count(ListView rows) {
		// Header views are subtracted, so an adapter that holds only the header reads 0.
		return rows.getAdapter().getCount() - rows.getHeaderViewsCount();
	}

	/** The title of the row at a list position (1 the first row below the header). */
	static String title(ListView rows, int position) {
		// Position 0 is the header, which has no TitleTO behind it; callers pass 1 or more.
		return ((TitleTO) rows.getAdapter().getItem(position)).getTitleName();
	}

	static String text(Activity activity, int id) {
		// The view at id must be a TextView; its text is copied into a String.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The list of the dialog shown last, once it shows. */
	static ListView dialogList() {
		// Checks both that a dialog exists and that it is showing, because the latest dialog may
		// be one that was already dismissed.
		App.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	/** Presses a button of the dialog shown last, once it shows. */
	static void pressDialogButton(int which) {
		App.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
	}

	/** The device loses its network. */
	static void goOffline() {
		// A null active network info is how the shadow reports "no connection" to the app's
		// connectivity checks.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	/** The number of rows of a table of the local store. */
	static int stored(Uri uri) {
		// The query has no projection or filter, so it counts every row; the cursor is closed
		// before the count is returned.
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/** The customer's name in the local store; null when it has none. */
	static String storedName(long ci) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(NSuperSellerProvider.COMPANY_CONTENT_URI,
				new String[] { "COL_NAME" }, "COL_REMOTE_ID=?", new String[] { String.valueOf(ci) }, null);
		// moveToFirst is false when no row has this remote id, which gives null; if several rows
		// match, only the first name is returned.
		String name = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return name;
	}
}
