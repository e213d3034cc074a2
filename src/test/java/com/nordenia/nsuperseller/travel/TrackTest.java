/*
 * Checks the track screen of a travel. It covers the empty message before any check-in and
 * check-ins made from the list and from the track's own button. Rows must appear in check-in
 * order, each check-in must be on the server, and each must have a map marker. Travels supplies
 * navigation, the device's fix and moveOn between check-ins. latitudes() reads marker latitudes
 * back from the map fragment.
 */
package com.nordenia.nsuperseller.travel;

import static com.nordenia.nsuperseller.travel.Travels.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.amap.api.maps2d.MapFragment;
import com.amap.api.maps2d.model.Marker;
import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.TrackActivity;
import com.nordenia.nsuperseller.activity.TravelEditActivity;
import com.nordenia.nsuperseller.activity.TravelListActivity;
import com.nordenia.nsuperseller.biz.LocationBiz;
import com.nordenia.nsuperseller.to.CheckInLogTO;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.ServerData;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	/** LocationBiz lives on between tests: the one an earlier test left listens to that test's device. */
	@Before
	public void freshLocation() {
		LocationBiz.getInstanceLocationBiz(RuntimeEnvironment.getApplication()).release();
	}

	@Test
	public void checkInsOnATravelShowOnItsTrackInOrder() throws Exception {
		TravelListActivity list = Travels.openList("lilei", "li123");
		TravelEditActivity edit = Travels.add(list);
		Travels.save(edit, "上海");

		// not checked in yet: the track says so
		edit.findViewById(R.id.btn_track).performClick();
		TrackActivity empty = App.next(edit);
		// The track fills in after the screen opens, so the empty text is waited for.
		App.waitFor(() -> empty.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
		assertEquals(empty.getString(R.string.not_track), text(empty, R.id.tv_empty));
		empty.finish();
		App.back(edit, list);
		// Back on the list, the test waits for the saved travel's row before checking in from it.
		App.waitFor(() -> Travels.count(list) == 1);

		// a check-in from the list, at the device's fix
		Travels.fix(list, 31.230416, 121.473701);
		Travels.row(list, 0).findViewById(R.id.ibtn_check_in).performClick();
		// Waits until the travel carries its first check-in log.
		App.waitFor(() -> Travels.count(list) == 1 && Travels.travel(list, 0).checkInLogs.size() == 1);
		long ti = Travels.travel(list, 0).remoteId;
		// The server keeps check-ins under key l, each with la and ln, compared to six decimal
		// places.
		JSONArray l = ServerData.get("travels", ti).getJSONArray("l");
		assertEquals(31.230416, l.getJSONObject(0).getDouble("la"), 1e-6);
		assertEquals(121.473701, l.getJSONObject(0).getDouble("ln"), 1e-6);
		// A check-in made now shows location text starting with the today label.
		assertTrue(text(Travels.row(list, 0), R.id.tv_location).startsWith(list.getString(R.string.today)));

		// its track; back on the list, the user moves on and checks in again
		Travels.row(list, 0).findViewById(R.id.tv_location).performClick();
		TrackActivity track = App.next(list);
		ListView first = track.findViewById(R.id.list_content);
		// Header views are not rows, so they are subtracted from the adapter count.
		App.waitFor(() -> first.getAdapter().getCount() - first.getHeaderViewsCount() == 1);
		App.back(track, list);
		App.waitFor(() -> Travels.count(list) == 1);
		// Each later check-in follows moveOn and a new fix, so each one gets its own position.
		Travels.moveOn();
		Travels.fix(list, 30.274085, 120.155070);
		Travels.row(list, 0).findViewById(R.id.ibtn_check_in).performClick();
		App.waitFor(() -> Travels.count(list) == 1 && Travels.travel(list, 0).checkInLogs.size() == 2);
		Travels.row(list, 0).findViewById(R.id.tv_location).performClick();
		track = App.next(list);

		// a third one from the track's own button
		Travels.moveOn();
		Travels.fix(track, 32.060255, 118.796877);
		track.findViewById(R.id.ibtn_op_one).performClick();
		// A final copy of track for the lambdas below.
		TrackActivity shown = track;
		ListView rows = track.findViewById(R.id.list_content);
		// The third check-in, from the track's button, must appear in the open track without
		// leaving it.
		App.waitFor(() -> rows.getAdapter().getCount() - rows.getHeaderViewsCount() == 3);
		assertEquals(View.GONE, track.findViewById(R.id.tv_empty).getVisibility());
		double[] lats = { 31.230416, 30.274085, 32.060255 };
		for (int i = 0; i < 3; i++) {
			// Rows follow check-in order: item i plus the header count holds the i-th latitude.
			CheckInLogTO log = (CheckInLogTO) rows.getAdapter().getItem(i + rows.getHeaderViewsCount());
			assertEquals(lats[i], log.lat, 1e-6);
		}
		assertEquals(3, ServerData.get("travels", ti).getJSONArray("l").length());
		// the map: a marker at each check-in
		App.waitFor(() -> latitudes(shown).size() == 3);
		// Compared as a set, since markers carry no order.
		assertEquals(Set.of(lats[0], lats[1], lats[2]), latitudes(shown));
	}

	@Test
	public void afterTheTrackTurnsItsButtonChecksInOnTheMap() throws Exception {
		TravelListActivity list = Travels.openList("lilei", "li123");
		TravelEditActivity edit = Travels.add(list);
		Travels.save(edit, "上海");
		edit.findViewById(R.id.btn_track).performClick();
		// The track is recreated, as on a rotation, before its button is used. The new instance
		// must still check in and draw a marker.
		TrackActivity track = App.recreate(App.<TrackActivity>next(edit));
		Travels.fix(track, 31.230416, 121.473701);
		track.findViewById(R.id.ibtn_op_one).performClick();
		ListView rows = track.findViewById(R.id.list_content);
		// Right after recreation the list may have no adapter yet, hence the null check.
		App.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() - rows.getHeaderViewsCount() == 1);
		App.waitFor(() -> latitudes(track).size() == 1);
		assertEquals(Set.of(31.230416), latitudes(track));
	}

	/** The latitudes of the markers on the track's map. */
	private static Set<Double> latitudes(TrackActivity track) {
		Set<Double> result = new HashSet<Double>();
		for (Fragment f : track.getFragmentManager().getFragments()) {
			// Only map fragments carry markers; any other fragment is skipped.
			if (f instanceof MapFragment) {
				for (Marker marker : ((MapFragment) f).getMap().getMapScreenMarkers()) {
					result.add(marker.getPosition().latitude);
				}
			}
		}
		return result;
	}
}
