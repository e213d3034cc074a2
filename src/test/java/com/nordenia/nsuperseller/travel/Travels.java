/*
 * Test helpers that drive the travel screens the way a user does. openList logs in through App and
 * opens the list from the main screen; add and save go to the edit screen and back; chooseScope
 * and pickDate answer the dialogs that shownDialog waits for. The list's rows are read through its
 * adapter, always offset by the header count, because position 0 is the pull-to-refresh header.
 * postAs skips the screens and writes travels through TravelBiz with another user's token. Dates
 * come from day, which gives local midnight moved by whole days.
 */
package com.nordenia.nsuperseller.travel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.MainActivity;
import com.nordenia.nsuperseller.activity.TravelEditActivity;
import com.nordenia.nsuperseller.activity.TravelListActivity;
import com.nordenia.nsuperseller.biz.TravelBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.to.TravelTO;
import com.nordenia.nsuperseller.vo.TravelVO;
import com.nordenia.nsuperseller.view.WheelView;

import java.time.Duration;
import java.util.GregorianCalendar;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Drives the travel screens for the tests of this package. */
final class Travels {

	private Travels() {
	}

	/** From the app's start: the user logs in and opens the travels from the main screen's second grid page. */
	static TravelListActivity openList(String username, String password) {
		return openList(App.login(username, password));
	}

	/** From the main screen: its second grid page, the travel item. */
	static TravelListActivity openList(MainActivity main) {
		App.flingLeft(main);
		main.findViewById(R.id.btn_one).performClick();
		return App.next(main);
	}

	/** From the main screen: the customer list's add button, a customer named so, and back to the main screen. */
	static void createCustomer(MainActivity main, String name) {
		main.findViewById(R.id.btn_two).performClick();
		Activity list = App.next(main);
		list.findViewById(R.id.ibtn_op).performClick();
		Activity edit = App.next(list);
		((EditText) edit.findViewById(R.id.edit_name)).setText(name);
		edit.findViewById(R.id.ibtn_op_one).performClick();
		// Saving the customer opens the company screen, which shows the name once the save has
		// answered; that screen is closed before going back.
		Activity company = App.next(edit);
		App.waitFor(() -> name.equals(text(company, R.id.tv_name)));
		company.finish();
		App.back(list, main);
	}

	/**
	 * A colleague enters travels from her own phone (the app's calls with her token): one a day,
	 * starting yesterday and going back, to the destinations given.
	 */
	static void postAs(String username, String password, String... destinations) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The token comes from UserBiz's login with the test company code and is passed to each
		// submit.
		String token = UserBiz.getInstanceUserBiz(app).login(username, password, App.COMPANY_CODE).token;
		for (int i = 0; i < destinations.length; i++) {
			TravelVO travel = new TravelVO();
			travel.destination = destinations[i];
			// Seconds since the epoch: index 0 starts yesterday and index 2 three days back, so 20
			// destinations span yesterday to 20 days ago.
			travel.startTime = day(-1 - i).getTimeInMillis() / 1000;
			// The test stops here unless the server answers code 1.
			assertEquals(1, TravelBiz.getInstanceTravelBiz(app).submitTravel(token, travel).code);
		}
	}

	/** The list's add button: a new travel's screen. */
	static TravelEditActivity add(TravelListActivity list) {
		list.findViewById(R.id.ibtn_op_one).performClick();
		return App.next(list);
	}

	/** Fills the destination and saves; waits for the saved travel's detail (read-only again). */
	static void save(TravelEditActivity edit, String destination) {
		((EditText) edit.findViewById(R.id.edit_destination)).setText(destination);
		edit.findViewById(R.id.ibtn_op_one).performClick();
		App.waitFor(() -> !edit.findViewById(R.id.edit_destination).isFocusable());
	}

	/** Taps a date field (tv_start_date, tv_end_date) and picks the day on the wheels of its dialog. */
	static void pickDate(Activity edit, int field, GregorianCalendar day) {
		edit.findViewById(field).performClick();
		AlertDialog dialog = (AlertDialog) shownDialog();
		// The root view holds all three wheels, so the month and day wheels are found from the
		// year's.
		View wheels = dialog.findViewById(R.id.year).getRootView();
		WheelView year = wheels.findViewById(R.id.year);
		// The year wheel moves from its current item by the difference in years, so it relies on
		// that item being this year: day(1) on 31 December moves it by +1. The next two lines map
		// the 0-based MONTH and the 1-based DAY_OF_MONTH onto 0-based wheel items, so 1 March is
		// month item 2 and day item 0.
		year.setCurrentItem(year.getCurrentItem() + day.get(GregorianCalendar.YEAR) - new GregorianCalendar().get(GregorianCalendar.YEAR));
		((WheelView) wheels.findViewById(R.id.month)).setCurrentItem(day.get(GregorianCalendar.MONTH));
		((WheelView) wheels.findViewById(R.id.day)).setCurrentItem(day.get(GregorianCalendar.DAY_OF_MONTH) - 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until the dialog has closed, so the date is applied before the caller goes on.
		App.waitFor(() -> !dialog.isShowing());
	}

	/** Today's midnight, moved by days. */
	static GregorianCalendar day(int days) {
		GregorianCalendar today = new GregorianCalendar();
		// The three-field constructor gives local midnight, and add carries over months and years,
		// so day(-1) on 1 March gives the last day of February.
		GregorianCalendar day = new GregorianCalendar(today.get(GregorianCalendar.YEAR), today.get(GregorianCalendar.MONTH),
				today.get(GregorianCalendar.DAY_OF_MONTH));
		day.add(GregorianCalendar.DAY_OF_MONTH, days);
		return day;
	}

	/** The title's scope chooser: item 0 my travels, 1 the subordinates'. */
	static void chooseScope(Activity list, int which) {
		list.findViewById(R.id.tv_title).performClick();
		((AlertDialog) shownDialog()).getListView().performItemClick(null, which, which);
	}

	/** The dialog shown last, once it shows. */
	static Dialog shownDialog() {
		// getLatestDialog can be null, or an earlier dialog that has already closed; waiting for
		// one that is showing avoids both.
		App.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** The list's rows (position 0 is the pull-to-refresh header). */
	static ListView rows(Activity list) {
		return (ListView) list.findViewById(R.id.list_content);
	}

	/**
	 * Pulls the list down by 220 px from below its rows (a row would take the touch) and lets it
	 * go, as a person pulls to refresh.
	 */
	static void pull(Activity list) {
		ListView rows = rows(list);
		// The pull starts 100 px above the list's bottom and ends 220 px lower; the down, move and
		// up events are 100 ms apart on the uptime clock.
		float from = rows.getHeight() - 100;
		long time = SystemClock.uptimeMillis();
		rows.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, from, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 100, from + 220, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, 100, from + 220, 0));
	}

	/** The number of travels that the list shows. */
	static int count(Activity list) {
		// For example, 17 adapter items with one header are 16 travels; a list without an adapter
		// yet throws here.
		return rows(list).getAdapter().getCount() - rows(list).getHeaderViewsCount();
	}

	/** The travel at the adapter's index. */
	static TravelTO travel(Activity list, int index) {
		return (TravelTO) rows(list).getAdapter().getItem(index + rows(list).getHeaderViewsCount());
	}

	/** The row of the travel at the adapter's index, as the list shows it. */
	static View row(Activity list, int index) {
		ListView rows = rows(list);
		// A null convertView makes the adapter build a fresh row rather than reuse one.
		return rows.getAdapter().getView(index + rows.getHeaderViewsCount(), null, rows);
	}

	/** A location fix from the device's provider. */
	static void fix(Context ctx, double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// The fix carries both the wall-clock time and the elapsed-realtime stamp of now.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Lets pending work on the app's side run once before returning.
		App.waitFor(() -> true);
	}

	/**
	 * Time goes by as the user moves on: the device's clock, and the wall clock by over a second
	 * (check-ins are stamped in seconds, which the track tells them apart by).
	 */
	static void moveOn() throws InterruptedException {
		// Runs what the main looper has due within 30 minutes; the sleep then pushes the wall
		// clock past the next whole second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
		Thread.sleep(1100);
	}

	static String text(Activity activity, int id) {
		// Searches the whole window, starting from its decor view.
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(View view, int id) {
		// Throws if the id is not found (null) or if its view is not a TextView.
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
