package com.nordenia.nsuperseller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.nordenia.nsuperseller.activity.MainActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Map;
import java.util.Scanner;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the app under Robolectric as a person would: starts it from its launcher intent, opens
 * each next screen from the intent that the current one started (resolved through the manifest, as
 * the system does), and waits for the app's background work while the main looper runs.
 */
public final class App {

	public static final String COMPANY_CODE = "8001";

	/** The controller of each screen that open made, for recreate. */
	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new WeakHashMap<>();

	private App() {
	}

	/** Opens the activity that the manifest gives for the intent. */
	public static <T extends Activity> T open(Intent intent) {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		assertNotNull("no activity for " + intent, info);
		try {
			Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
			@SuppressWarnings("unchecked")
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, new Intent(intent)).setup();
			T activity = (T) controller.get();
			controllers.put(activity, controller);
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Recreates a screen that open made, as the system does when the phone is turned: the state it
	 * saves goes to a new instance of it, which this answers.
	 */
	public static <T extends Activity> T recreate(T activity) {
		ActivityController<? extends Activity> controller = controllers.remove(activity);
		@SuppressWarnings("unchecked")
		T recreated = (T) controller.recreate().get();
		controllers.put(recreated, controller);
		shadowOf(Looper.getMainLooper()).idle();
		return recreated;
	}

	/** Waits for the screen to start another one, and opens that. */
	public static <T extends Activity> T next(Activity from) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return open(shadowOf(from).getNextStartedActivity());
	}

	/**
	 * Waits for the screen to start another one for a result, and opens that from a copy of the
	 * intent (opening sets the copy's component, the caller's request stays as it was sent).
	 */
	public static <T extends Activity> T nextForResult(Activity from) {
		waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
		return open(new Intent(shadowOf(from).getNextStartedActivityForResult().intent));
	}

	/**
	 * Waits for the screen to start one that the manifest makes singleTask and that already runs
	 * below it: as the system does, that one gets the intent (onNewIntent) and comes back.
	 */
	public static void nextToExisting(Activity from, Activity existing) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
		assertEquals(existing.getClass().getName(), info.name);
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
		Instrumentation instrumentation = new Instrumentation();
		instrumentation.callActivityOnPause(existing);
		instrumentation.callActivityOnNewIntent(existing, intent);
		instrumentation.callActivityOnResume(existing);
	}

	/** Hands the result of a screen opened by nextForResult, once finished, back to its caller. */
	public static void result(Activity caller, Activity finished) {
		assertTrue("not finished", finished.isFinishing());
		Intent request = new Intent(finished.getIntent()).setComponent(null);
		shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** Runs the main looper (its clock too) and the app's threads until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.nanoTime() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Leaves a screen (it finishes) for the earlier one below it, which the system resumes. */
	public static void back(Activity from, Activity to) {
		from.finish();
		Instrumentation instrumentation = new Instrumentation();
		instrumentation.callActivityOnPause(to);
		instrumentation.callActivityOnResume(to);
	}

	/** Hands the result that a screen set when it finished to the screen that started it for one. */
	public static void returnResult(Activity from, Activity to) {
		Intent request = new Intent(from.getIntent()).setComponent(null);
		shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** Taps a field: it takes the focus, which the host then reports as the activity's current focus. */
	public static void focus(Activity activity, View field) {
		field.requestFocus();
		shadowOf(activity).setCurrentFocus(field);
	}

	/** Flings the screen to the left, as a person turns to its next page. */
	public static void flingLeft(Activity activity) {
		long time = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 400, 300, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 300, 300, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_MOVE, 200, 300, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 150, 300, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pulls the list down by 220 px and lets it go, as a person pulls to refresh. */
	public static void pull(View list) {
		long time = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 100, 230, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, 100, 230, 0));
	}

	/** Starts the app from its launcher intent and enters, once the update check has answered: the login screen. */
	public static <T extends Activity> T start() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.nordenia.nsuperseller");
		Activity soup = open(launcher);
		shadowOf(Looper.getMainLooper()).idle();
		soup.findViewById(R.id.tv_tips).performClick();
		return next(soup);
	}

	/** Fills the login form and presses the login button. */
	public static void submitLogin(Activity login, String username, String password, String code) {
		((EditText) login.findViewById(R.id.edit_username)).setText(username);
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		((EditText) login.findViewById(R.id.edit_company_code)).setText(code);
		login.findViewById(R.id.btn_login).performClick();
	}

	/** From the app's start, logs a seeded user in: the main screen. */
	public static MainActivity login(String username, String password) {
		Activity login = start();
		submitLogin(login, username, password, COMPANY_CODE);
		return next(login);
	}

	/**
	 * A call of another device (another phone of the same or another user) to the back end, as the
	 * app makes it: a form POST through the proxy. keysAndValues: key, value, key, value ...
	 */
	public static JSONObject call(String url, String... keysAndValues) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < keysAndValues.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(body.toString().getBytes("UTF-8"));
			os.close();
			InputStream is = conn.getInputStream();
			return new JSONObject(new Scanner(is, "UTF-8").useDelimiter("\\A").next());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Another device logs the user in: the token it gets; the app's token of that user is outdated now. */
	public static String loginElsewhere(String username, String password) {
		return call("http://crm.example/API/Login", "username", username, "psw", password, "code", COMPANY_CODE, "client", "1")
				.optString("token");
	}

	/**
	 * The picture storage (a host of its own) can't be reached from here on, while the back end still
	 * answers: its calls bypass the proxy, and the name doesn't resolve. BackEndRule undoes it.
	 */
	public static void cutOffPictureStorage() {
		System.setProperty("http.nonProxyHosts", "pics.example");
	}
}
