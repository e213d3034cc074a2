/*
 * Robolectric tests of the travel rules: what the edit screen refuses to save, how the list
 * behaves once the device loses its network, and how a check-in fails or gets past an outdated
 * token. All of them run against the back end that BackEndRule provides. Each test logs in through
 * the Travels helpers, and ServerData is read afterwards to see what actually reached the server.
 * goOffline clears the active network and passes the activity through pause and resume, so the
 * list's resume path runs offline. listOfMineAndTheSubordinates hands back a list in the
 * subordinates' scope with two travels loaded.
 */
package com.nordenia.nsuperseller.travel;

import static com.nordenia.nsuperseller.travel.Travels.count;
import static com.nordenia.nsuperseller.travel.Travels.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.TravelEditActivity;
import com.nordenia.nsuperseller.activity.TravelListActivity;
import com.nordenia.nsuperseller.biz.LocationBiz;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import backend.BackEnd;
import backend.ServerData;

@RunWith(RobolectricTestRunner.class)
public class TravelRulesTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	/** LocationBiz lives on between tests: the one an earlier test left listens to that test's device. */
	@Before
	public void freshLocation() {
		LocationBiz.getInstanceLocationBiz(RuntimeEnvironment.getApplication()).release();
	}

	@Test
	public void anEmptyDestinationOrAnEndBeforeTheStartIsNotSaved() throws Exception {
		TravelListActivity list = Travels.openList("lilei", "li123");
		TravelEditActivity edit = Travels.add(list);
		// Saving while the destination is still empty only toasts destination_empty.
		edit.findViewById(R.id.ibtn_op_one).performClick();
		assertEquals(edit.getString(R.string.destination_empty), ShadowToast.getTextOfLatestToast());

		((EditText) edit.findViewById(R.id.edit_destination)).setText("上海");
		// The end moves to yesterday, before the start, so the save is refused with
		// end_not_early_start.
		Travels.pickDate(edit, R.id.tv_end_date, Travels.day(-1));
		edit.findViewById(R.id.ibtn_op_one).performClick();
		assertEquals(edit.getString(R.string.end_not_early_start), ShadowToast.getTextOfLatestToast());
		// Lets pending work run once, so a save that had gone ahead would show in the title or on
		// the server.
		App.waitFor(() -> true);
		assertEquals(edit.getString(R.string.create_travel), text(edit, R.id.tv_title));
		assertEquals(0, ServerData.count("travels"));
	}

	@Test
	public void offlineTheListsComeFromTheStoreAndNothingIsSaved() throws Exception {
		TravelListActivity list = listOfMineAndTheSubordinates();
		Travels.chooseScope(list, 0);
		// The helper leaves the subordinates' scope chosen; going back to the own scope shows only
		// the own travel.
		App.waitFor(() -> count(list) == 1);

		goOffline(list);
		assertEquals(1, count(list));
		assertEquals("北京", Travels.travel(list, 0).destination);
		Travels.chooseScope(list, 1);
		// There is no wait before these checks: offline, the scope switch fills the list from the
		// store at once.
		assertEquals(2, count(list));
		assertEquals("杭州", Travels.travel(list, 0).destination);
		assertEquals("南京", Travels.travel(list, 1).destination);

		Travels.chooseScope(list, 0);
		TravelEditActivity edit = Travels.add(list);
		((EditText) edit.findViewById(R.id.edit_destination)).setText("上海");
		edit.findViewById(R.id.ibtn_op_one).performClick();
		assertEquals(edit.getString(R.string.not_found_net), ShadowToast.getTextOfLatestToast());
		// The server holds three travels: the two that postAs wrote and the own one saved online;
		// the offline one was never sent.
		assertEquals(3, ServerData.count("travels"));
	}

	@Test
	public void offlineTheSubordinatesScopeKeepsTheirTravelsOnReturnAndOnAPull() throws Exception {
		TravelListActivity list = listOfMineAndTheSubordinates();

		goOffline(list);
		// The resume while offline keeps the scope that was chosen, and its rows.
		assertEquals("下属的出差", text(list, R.id.tv_title));
		assertEquals(2, count(list));
		assertEquals("杭州", Travels.travel(list, 0).destination);
		Travels.pull(list);
		// An offline pull leaves the stored rows in place instead of clearing them.
		assertEquals(2, count(list));
		assertEquals("南京", Travels.travel(list, 1).destination);
	}

	@Test
	public void aCheckInFailsWithoutAFixOrWithoutTheServer() throws Exception {
		TravelListActivity list = Travels.openList("lilei", "li123");
		TravelEditActivity edit = Travels.add(list);
		Travels.save(edit, "上海");
		App.back(edit, list);
		App.waitFor(() -> count(list) == 1);
		// The server's id of the travel, used at the end to read its check-in log "l".
		long ti = Travels.travel(list, 0).remoteId;

		// No location fix has been simulated yet, so this check-in fails.
		Travels.row(list, 0).findViewById(R.id.ibtn_check_in).performClick();
		App.waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(list.getString(R.string.check_in_failed), ShadowToast.getTextOfLatestToast());

		Travels.fix(list, 31.230416, 121.473701);
		// With a fix but no server the second check-in fails as well; the count of toasts tells
		// the two failures apart.
		BackEnd.stop();
		Travels.row(list, 0).findViewById(R.id.ibtn_check_in).performClick();
		App.waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(list.getString(R.string.check_in_failed), ShadowToast.getTextOfLatestToast());
		// Neither attempt added an entry to the travel's log on the server.
		assertEquals(0, ServerData.get("travels", ti).getJSONArray("l").length());
	}

	@Test
	public void anOutdatedTokenLogsInAgainAndTheCheckInGoesOn() throws Exception {
		TravelListActivity list = Travels.openList("lilei", "li123");
		TravelEditActivity edit = Travels.add(list);
		Travels.save(edit, "上海");
		App.back(edit, list);
		App.waitFor(() -> count(list) == 1);
		long ti = Travels.travel(list, 0).remoteId;

		// lilei logs in on another device
		String outdated = Global.getToken();
		ServerData.outdateToken(2);
		Travels.fix(list, 31.230416, 121.473701);
		Travels.row(list, 0).findViewById(R.id.ibtn_check_in).performClick();
		// The check-in went on after the new login: the list reloads with one log entry on the
		// travel.
		App.waitFor(() -> count(list) == 1 && Travels.travel(list, 0).checkInLogs.size() == 1);
		assertEquals(1, ServerData.get("travels", ti).getJSONArray("l").length());
		assertNotEquals(outdated, Global.getToken());
		// The refreshed token is also the one the app keeps under prefer_token in its shared
		// preferences.
		assertEquals(Global.getToken(), list.getSharedPreferences("N_SUPEER_SELLER_SHARED", Context.MODE_PRIVATE)
				.getString("prefer_token", ""));
	}

	/**
	 * Hanmeimei's two travels (Lilei leads her) and one that Lilei writes, then the subordinates'
	 * scope, once both travels show: Lilei's list.
	 */
	private static TravelListActivity listOfMineAndTheSubordinates() throws Exception {
		Travels.postAs("hanmeimei", "han123", "杭州", "南京");
		TravelListActivity list = Travels.openList("lilei", "li123");
		TravelEditActivity edit = Travels.add(list);
		Travels.save(edit, "北京");
		App.back(edit, list);
		// Waits for the own travel before switching scope, so the switch starts from a loaded
		// list.
		App.waitFor(() -> count(list) == 1);
		Travels.chooseScope(list, 1);
		App.waitFor(() -> count(list) == 2);
		return list;
	}

	/** The network is gone when the list comes back to the front. */
	private static void goOffline(TravelListActivity list) {
		// A null active network is how ConnectivityManager reports that there is no connection.
		shadowOf((ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Pause and then resume, so the activity's resume path runs while offline.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(list);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(list);
	}
}
