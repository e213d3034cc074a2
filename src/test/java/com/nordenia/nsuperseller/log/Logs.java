package com.nordenia.nsuperseller.log;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.CompanyEditActivity;
import com.nordenia.nsuperseller.activity.CompanyListActivity;
import com.nordenia.nsuperseller.activity.CompanyMainActivity;
import com.nordenia.nsuperseller.activity.EmployeChooseCompanyActivity;
import com.nordenia.nsuperseller.activity.EmployeEditActivity;
import com.nordenia.nsuperseller.activity.EmployeListActivity;
import com.nordenia.nsuperseller.activity.EmployeMainActivity;
import com.nordenia.nsuperseller.activity.LogEditActivity;
import com.nordenia.nsuperseller.activity.MainActivity;
import com.nordenia.nsuperseller.activity.OpportunityChooseCompanyActivity;
import com.nordenia.nsuperseller.activity.OpportunityEditActivity;
import com.nordenia.nsuperseller.activity.OpportunityListActivity;
import com.nordenia.nsuperseller.activity.OpportunityMainActivity;
import com.nordenia.nsuperseller.to.ImageMediaTO;
import com.nordenia.nsuperseller.to.LogTO;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Drives the screens of the logs for the tests of this package. */
final class Logs {

	private Logs() {
	}

	/** From the main screen's grid, creates a customer (the customers' screens): its detail, once shown. */
	static CompanyMainActivity customer(MainActivity main, String name) {
		main.findViewById(R.id.btn_two).performClick();
		CompanyListActivity list = App.next(main);
		list.findViewById(R.id.ibtn_op).performClick();
		CompanyEditActivity edit = App.next(list);
		((EditText) edit.findViewById(R.id.edit_name)).setText(name);
		edit.findViewById(R.id.ibtn_op_one).performClick();
		CompanyMainActivity company = App.next(edit);
		App.waitFor(() -> name.equals(text(company, R.id.tv_name)));
		return company;
	}

	/**
	 * From the main screen's grid, creates a contact (the contacts' screens) of the customer that the
	 * chooser lists first: its detail, once shown.
	 */
	static EmployeMainActivity contact(MainActivity main, String name) {
		main.findViewById(R.id.btn_three).performClick();
		EmployeListActivity list = App.next(main);
		list.findViewById(R.id.ibtn_op).performClick();
		EmployeEditActivity edit = App.next(list);
		edit.findViewById(R.id.tv_company).performClick();
		EmployeChooseCompanyActivity choose = App.next(edit);
		((ListView) choose.findViewById(R.id.list_content)).performItemClick(null, 1, 0);
		App.nextToExisting(choose, edit);
		((EditText) edit.findViewById(R.id.edit_name)).setText(name);
		edit.findViewById(R.id.ibtn_op_one).performClick();
		EmployeMainActivity employe = App.next(edit);
		App.waitFor(() -> name.equals(text(employe, R.id.tv_name)));
		return employe;
	}

	/**
	 * From the main screen's grid, creates an opportunity (the opportunities' screens) of the customer that
	 * the chooser lists first, at the first status and today's date: its detail, once shown.
	 */
	static OpportunityMainActivity opportunity(MainActivity main, String name) {
		main.findViewById(R.id.btn_one).performClick();
		OpportunityListActivity list = App.next(main);
		list.findViewById(R.id.ibtn_op).performClick();
		OpportunityEditActivity edit = App.next(list);
		edit.findViewById(R.id.tv_company).performClick();
		OpportunityChooseCompanyActivity choose = App.next(edit);
		((ListView) choose.findViewById(R.id.list_content)).performItemClick(null, 1, 0);
		App.nextToExisting(choose, edit);
		((EditText) edit.findViewById(R.id.edit_name)).setText(name);
		((EditText) edit.findViewById(R.id.edit_money)).setText("12000");
		edit.findViewById(R.id.tv_status).performClick();
		choose(0);
		edit.findViewById(R.id.tv_balance_date).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		edit.findViewById(R.id.ibtn_op_one).performClick();
		OpportunityMainActivity opportunity = App.next(edit);
		App.waitFor(() -> name.equals(text(opportunity, R.id.tv_name)));
		return opportunity;
	}

	/** From a detail's type chooser: the editor of a new log of the type at which. */
	static LogEditActivity newLog(Activity detail, int which) {
		detail.findViewById(R.id.ibtn_tag).performClick();
		choose(which);
		return App.next(detail);
	}

	/** Picks the item of the list dialog shown last, once it shows. */
	static void choose(int which) {
		App.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		items.performItemClick(null, which, which);
	}

	/** Presses a button of the dialog shown last, once it shows, and lets the screen take the click. */
	static void press(int which) {
		App.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		App.waitFor(() -> true);
	}

	/** A location fix from the device's provider. */
	static void fix(Context ctx, double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		App.waitFor(() -> true);
	}

	/** Presses the button and answers the multi picker that it opens with n small pictures written for it. */
	static void pickPhotos(Activity screen, int button, int n) throws Exception {
		screen.findViewById(button).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("com.nordenia.nsuperseller.PICKER.MULTI.IMAGE", picker.intent.getAction());
		ArrayList<ImageMediaTO> images = new ArrayList<ImageMediaTO>();
		for (int i = 0; i < n; i++) {
			File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "log" + i + ".png");
			Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.rgb(60 * i, 120, 200));
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			ImageMediaTO image = new ImageMediaTO();
			image.path = file.getAbsolutePath();
			images.add(image);
		}
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("extra_image_uri_list", images));
	}

	/** The rows of a list below its refresh header. */
	static int count(ListView rows) {
		return rows.getAdapter().getCount() - rows.getHeaderViewsCount();
	}

	/** The log at a list position (1 the first row below the header). */
	static LogTO log(ListView rows, int position) {
		return (LogTO) rows.getAdapter().getItem(position);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
