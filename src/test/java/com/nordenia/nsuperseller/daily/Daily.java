/*
 * Helpers for the daily report tests, which drive the list, editor and detail screens by view ids
 * through Robolectric shadows. After the list is opened or reloaded, loaded blocks until the
 * TipsBarFragment's view is gone, which the tests treat as the end of the download. returnTo
 * replays the pause and resume that coming back from another screen would cause, and that is what
 * makes the list reload. Callers address reports by adapter index with the pull-to-refresh header
 * at position 0, so row and clickRow add 1 and count subtracts 1. A colleague's reports go through
 * the app's own DailyBiz and UserBiz, and location fixes through the LocationManager shadow.
 */
package com.nordenia.nsuperseller.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.DailyEditActivity;
import com.nordenia.nsuperseller.activity.DailyListActivity;
import com.nordenia.nsuperseller.fragment.TipsBarFragment;
import com.nordenia.nsuperseller.biz.DailyBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.to.ImageMediaTO;
import com.nordenia.nsuperseller.utils.CalendarUtils;
import com.nordenia.nsuperseller.vo.DailyVO;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;

/** Drives the daily reports' screens for the tests of this package. */
final class Daily {

	private Daily() {
	}

	/** From the app's start: the user logs in and opens the daily reports from the main screen's grid. */
	static DailyListActivity list(String username, String password) {
		Activity main = App.login(username, password);
		// btn_five is the grid button expected to open the daily list; loaded waits for the list's
		// first download.
		main.findViewById(R.id.btn_five).performClick();
		DailyListActivity list = App.next(main);
		loaded(list);
		return list;
	}

	/**
	 * From the list: writes a report with the text and n photos (checked in at a fix, if checkIn),
	 * saves it and is back on the reloaded list.
	 */
	static void write(DailyListActivity list, String text, int photos, boolean checkIn) throws Exception {
		list.findViewById(R.id.ibtn_op_one).performClick();
		DailyEditActivity edit = App.next(list);
		// The fix is delivered before tv_area is tapped, so the check-in has a location to use.
		if (checkIn) {
			fix(edit, 31.230416, 121.473701);
			edit.findViewById(R.id.tv_area).performClick();
		}
		if (photos > 0) {
			pickPhotos(edit, photos);
		}
		// The editor must finish after the save; the list is then paused and resumed so it
		// reloads, and loaded waits for that reload.
		typeAndSave(edit, text);
		App.waitFor(edit::isFinishing);
		returnTo(list);
		loaded(list);
	}

	/** A colleague posts a report of today from her own phone (the app's calls with her token). */
	static void postAs(String username, String password, String text) throws Exception {
		DailyVO report = new DailyVO();
		report.content = text;
		GregorianCalendar today = new GregorianCalendar();
		CalendarUtils.zeroFromHour(today);
		// Midnight today in seconds: the calendar is zeroed from the hour down and its
		// milliseconds are divided by 1000, so 86,400,000 ms becomes 86,400.
		report.dailyTime = today.getTimeInMillis() / 1000;
		// submitDaily is called with the colleague's fresh token, not the app's own, and must
		// return code 1.
		assertEquals(1, DailyBiz.getInstance(RuntimeEnvironment.getApplication())
				.submitDaily(loginElsewhere(username, password), report).code);
	}

	/** The user logs in on another phone: a new token, which outdates the one this app holds. */
	static String loginElsewhere(String username, String password) throws Exception {
		// Uses the same App.COMPANY_CODE that the app logs in with; the returned token belongs
		// only to the user passed in.
		return UserBiz.getInstanceUserBiz(RuntimeEnvironment.getApplication()).login(username, password, App.COMPANY_CODE).token;
	}

	/** Waits until the list's download has ended (its tips bar hides). */
	static void loaded(Activity list) {
		App.waitFor(() -> {
			// The first TipsBarFragment found decides the wait; the wait goes on while no such
			// fragment exists, its view is null or the view is not GONE.
			for (Fragment f : list.getFragmentManager().getFragments()) {
				if (f instanceof TipsBarFragment) {
					return f.getView() != null && f.getView().getVisibility() == View.GONE;
				}
			}
			return false;
		});
	}

	/** The list's rows (position 0 is the pull-to-refresh header). */
	static ListView rows(Activity list) {
		return (ListView) list.findViewById(R.id.list_content);
	}

	/** The number of reports that the list shows. */
	static int count(Activity list) {
		// Subtracts exactly one header, unlike Customers.count, which reads getHeaderViewsCount.
		return rows(list).getAdapter().getCount() - 1;
	}

	/** Pulls the list down far enough and lets go: the list refreshes. */
	static void pull(Activity list) {
		ListView rows = rows(list);
		// Down at y 10, then a move to y 260 and an up there: a 250-pixel drag within 20 ms of
		// event time, meant to go past the header's refresh threshold.
		rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 260, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 260, 0));
	}

	/** The row of the report at the adapter's index, as the list shows it. */
	static View row(Activity list, int index) {
		ListView rows = rows(list);
		// Passing a null convert view makes the adapter build a fresh row on each call; it shows
		// the adapter's current data but is not the view attached to the ListView.
		return rows.getAdapter().getView(index + 1, null, rows);
	}

	/** Clicks the row of the report at the adapter's index. */
	static void clickRow(Activity list, int index) {
		ListView rows = rows(list);
		// The click receives the freshly built row, adapter position index + 1 and that position's
		// item id, as the ListView would pass them for that row.
		rows.performItemClick(row(list, index), index + 1, rows.getAdapter().getItemId(index + 1));
	}

	/** Opens the detail's more popup (its author's) and presses its button id. */
	static void popup(Activity detail, int id) {
		// ibtn_op_one opens the popup; the application shadow's latest popup window must be
		// showing before its button is pressed.
		detail.findViewById(R.id.ibtn_op_one).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(id).performClick();
	}

	/** The screen is left for another and comes back (paused, then resumed). */
	static void returnTo(Activity activity) {
		// Pause and then resume through the instrumentation, in that order, runs the activity's
		// onPause and onResume as leaving and returning would.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
	}

	/** Types the text in the screen's edit_content and presses the title bar's button. */
	static void typeAndSave(Activity screen, String text) {
		((EditText) screen.findViewById(R.id.edit_content)).setText(text);
		// btn_op saves; DailyEditTest shows that an empty text is refused with a toast and the
		// editor stays open.
		screen.findViewById(R.id.btn_op).performClick();
	}

	/** A location fix from the device's provider. */
	static void fix(Context ctx, double latitude, double longitude) {
		// The fix is stamped with the current time and comes from the GPS provider.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		App.waitFor(() -> true);
	}

	/** Presses the camera button and answers the multi picker with n small pictures written for it. */
	static void pickPhotos(DailyEditActivity edit, int n) throws Exception {
		edit.findViewById(R.id.ibtn_camera).performClick();
		// The camera button must start the multi-image picker for a result; the test answers that
		// request itself with RESULT_OK.
		ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals("com.nordenia.nsuperseller.PICKER.MULTI.IMAGE", picker.intent.getAction());
		ArrayList<ImageMediaTO> images = new ArrayList<ImageMediaTO>();
		for (int i = 0; i < n; i++) {
			// Each picture is a 40×30 PNG in the app's files directory, named pic0.png, pic1.png
			// and so on. Red is 40 * i, so the pictures differ: i = 2 gives rgb(80, 100, 200).
			File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pic" + i + ".png");
			Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.rgb(40 * i, 100, 200));
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			ImageMediaTO image = new ImageMediaTO();
			image.path = file.getAbsolutePath();
			images.add(image);
		}
		shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra("extra_image_uri_list", images));
	}
}
