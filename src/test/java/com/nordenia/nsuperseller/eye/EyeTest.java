/*
 * Tests the camera device screens: the device list, its about screen and the video screen. Before
 * each test the recording Sdk subclass is installed through Global.setJni, so every device call
 * the app makes passes through it. Helpers open the list from the main screen, wait for the list
 * to reach a given count, and leave the video screen by driving it through pause and destroy.
 * Assertions read the fields Sdk recorded, waiting on them first where the app makes its calls
 * asynchronously.
 */
package com.nordenia.nsuperseller.eye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.EyeAboutActivity;
import com.nordenia.nsuperseller.activity.EyeListActivity;
import com.nordenia.nsuperseller.activity.EyeSeeActivity;
import com.nordenia.nsuperseller.activity.MainActivity;
import com.nordenia.nsuperseller.to.EyeTO;
import com.syrovan.api.HMDefines;
import com.syrovan.api.HMJniInterface;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class EyeTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	/**
	 * The device SDK (the native stand-in) as the app calls it, recording the account it connected
	 * last and the video it opened and closed; it refuses the account refused and can't find the
	 * device lost.
	 */
	static class Sdk extends HMJniInterface {
		/**
		 * Left null, they send every call to the parent; set, a connect as refused or a lookup of
		 * lost returns 0.
		 */
		String refused, lost;
		/**
		 * Volatile because the app's calls write these and the test's waits read them.
		 */
		volatile String user;
		volatile boolean asked, connectedOnMain;
		/**
		 * video holds the handle startVideo returned and stopped the handle last passed to
		 * stopVideo; each stays 0 until its call is made.
		 */
		volatile int video, stopped;
		volatile HMDefines.OpenVideoRes res;

		@Override
		public int connectServer(HMDefines.LoginServerInfo info) {
			user = info.user;
			// Notes whether the connection is made on the main looper's thread.
			connectedOnMain = Looper.myLooper() == Looper.getMainLooper();
			return info.user.equals(refused) ? 0 : super.connectServer(info);
		}

		@Override
		public int findDeviceBySn(int handle, String sn) {
			return sn.equals(lost) ? 0 : super.findDeviceBySn(handle, sn);
		}

		@Override
		public HMDefines.ChannelCapacity[] getChannelCapacity(int handle) {
			HMDefines.ChannelCapacity[] result = super.getChannelCapacity(handle);
			// Set after the parent call returns, so a wait on asked ends only once the capacity
			// query is done.
			asked = true;
			return result;
		}

		@Override
		public int startVideo(int handle, HMDefines.OpenVideoParam param, HMDefines.OpenVideoRes res) {
			// Keeps the result object the app passed in, so tests can read its channel.
			this.res = res;
			// Assigns and returns in one step, so video is the very handle the app got back.
			return video = super.startVideo(handle, param, res);
		}

		@Override
		public int stopVideo(int handle) {
			stopped = handle;
			return super.stopVideo(handle);
		}
	}

	private final Sdk sdk = new Sdk();

	@Before
	public void setUp() {
		// Installed before each test, so the app's device calls go through this recorder.
		Global.setJni(sdk);
	}

	/** Opens the device list from the main screen's second grid page. */
	static EyeListActivity openList(String username, String password) {
		MainActivity main = App.login(username, password);
		// The device list button is on the second page of the main grid, reached by a fling left.
		App.flingLeft(main);
		main.findViewById(R.id.btn_two).performClick();
		return App.next(main);
	}

	static ListView listOf(EyeListActivity list, int count) {
		ListView listView = (ListView) list.findViewById(R.id.list_eye);
		// The list fills asynchronously, so callers wait here for the exact count they expect.
		App.waitFor(() -> listView.getAdapter().getCount() == count);
		return listView;
	}

	/** Shows the back button by a tap on the video, presses it, and the screen pauses and ends as it finishes. */
	static void leave(EyeSeeActivity see) {
		View back = see.findViewById(R.id.ibtn_back);
		((ViewGroup) back.getParent()).getChildAt(0).performClick();
		// The tap on the video, the back button's first sibling, brings the back button into view.
		assertEquals(View.VISIBLE, back.getVisibility());
		back.performClick();
		assertTrue(see.isFinishing());
		// Pause and destroy are driven by hand after the finish so the screen's teardown runs.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(see);
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(see);
	}

	@Test
	public void theCompanysDevicesAreListedByNameAndAboutHidesTheDemo() {
		EyeListActivity list = openList("hanmeimei", "han123");
		ListView listView = listOf(list, 2);

		// The company's two devices are listed in this order by name.
		assertEquals("前台", ((EyeTO) listView.getAdapter().getItem(0)).name);
		assertEquals("仓库", ((EyeTO) listView.getAdapter().getItem(1)).name);

		list.findViewById(R.id.btn_op).performClick();
		EyeAboutActivity about = App.next(list);
		// A company with devices is not offered the demo.
		assertEquals(View.GONE, about.findViewById(R.id.tv_see_demo).getVisibility());
	}

	@Test
	public void aTurnedListStillOpensTheAboutWhichKeepsItsTitle() {
		// The list is recreated, as on a turn, before it has loaded.
		EyeListActivity list = App.recreate(openList("hanmeimei", "han123"));
		listOf(list, 2);
		list.findViewById(R.id.btn_op).performClick();
		EyeAboutActivity about = App.recreate(App.next(list));
		assertEquals(about.getString(R.string.about), ((TextView) about.findViewById(R.id.tv_title)).getText().toString());
	}

	@Test
	public void aDevicesVideoOpensOnItsChannelAndClosesOnLeaving() {
		EyeListActivity list = openList("lilei", "li123");
		ListView listView = listOf(list, 2);
		// Position 1 opens the second device.
		listView.performItemClick(null, 1, 1);
		EyeSeeActivity see = App.next(list);
		App.waitFor(() -> sdk.video != 0);
		// The video is opened on channel 0.
		assertEquals(0, sdk.res.channel);

		// left for a moment (paused) and back: the video goes on
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(see);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(see);
		// A pause alone leaves the video running: nothing was stopped.
		assertEquals(0, sdk.stopped);

		leave(see);
		// Leaving stops exactly the handle that startVideo returned.
		assertEquals(sdk.video, sdk.stopped);
		// A fresh interface gets no OK for stopping that handle again, so the handle is no longer
		// open.
		assertNotEquals(HMDefines.HMEC_OK, new HMJniInterface().stopVideo(sdk.video));
	}

	@Test
	public void withoutDevicesAboutShowsTheDemoDeviceOfTheDecodedDemoAccount() {
		// The SDK refuses this account, so the company's own connection fails and no devices are
		// listed.
		sdk.refused = "nordenia";
		EyeListActivity list = openList("wangqiang", "wang123");
		// The container's first child is the tips view, which is hidden once loading has ended.
		View tips = ((ViewGroup) list.findViewById(R.id.frame_content_container)).getChildAt(0);
		App.waitFor(() -> tips.getVisibility() == View.GONE);
		assertEquals(0, ((ListView) list.findViewById(R.id.list_eye)).getAdapter().getCount());

		list.findViewById(R.id.btn_op).performClick();
		EyeAboutActivity about = App.next(list);
		about.findViewById(R.id.tv_see_demo).performClick();
		App.next(about);
		// The demo device is connected under the demo account, and not on the main thread.
		assertEquals("demo", sdk.user);
		assertFalse(sdk.connectedOnMain);
		App.waitFor(() -> sdk.video != 0);
		assertEquals(0, sdk.res.channel);
	}

	@Test
	public void anOutdatedTokenLogsInAgainAndADeviceTheSdkCantFindShowsNoVideo() {
		// This serial is reported as not found.
		sdk.lost = "HM0002";
		MainActivity main = App.login("zhangwei", "zhang123");
		// Replaces the session token with one the back end does not know, so the next request must
		// log in again.
		Global.setToken("0123456789abcdef0123456789abcdef");
		App.flingLeft(main);
		main.findViewById(R.id.btn_two).performClick();
		EyeListActivity list = App.next(main);
		ListView listView = listOf(list, 2);
		// Loading the list replaced the outdated token with a new one from the repeated login.
		assertNotEquals("0123456789abcdef0123456789abcdef", Global.getToken());

		listView.performItemClick(null, 1, 1);
		EyeSeeActivity see = App.next(list);
		// The screen gets as far as asking for channel capacity after the failed lookup, yet no
		// video starts.
		App.waitFor(() -> sdk.asked);
		leave(see);
		// With no video started, leaving stops nothing.
		assertEquals(0, sdk.video);
		assertEquals(0, sdk.stopped);
	}
}
