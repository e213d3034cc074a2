/*
 * Covers the file detail screen reached from the data list. It checks the name, the size and the
 * download button, the progress dialog fragment tagged "PROGRESS_DIALOG" during a download, and
 * the ACTION_VIEW intent started when the download ends. The stored copy is compared byte for byte
 * with the stub back end's file. A second detail built from the same intent must then open the
 * stored file without downloading again. Two further tests cover a download that fails, and a
 * detail recreated before its download.
 */
package com.nordenia.nsuperseller.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import backend.ServerData;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.DataDetailActivity;
import com.nordenia.nsuperseller.activity.DataListActivity;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataDetailTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void aFileDownloadsWithProgressIsStoredAndOpens() throws Exception {
		DataListActivity list = DataListTest.openList(App.login("lilei", "li123"));
		DataListTest.click(list, "policies");
		App.waitFor(() -> DataListTest.names(list).contains("travel"));
		DataListTest.click(list, "travel");
		// An exact match, not contains, so the travel folder must hold only expenses.
		App.waitFor(() -> DataListTest.names(list).equals("expenses"));
		DataListTest.click(list, "expenses");
		DataDetailActivity detail = App.next(list);

		assertEquals("expenses.txt", text(detail, R.id.tv_data_name));
		// The stub file must be shown with size "1kb".
		assertEquals("1kb", text(detail, R.id.tv_data_size));
		assertEquals(detail.getString(R.string.download), text(detail, R.id.btn_data_down));

		detail.findViewById(R.id.btn_data_down).performClick();
		// The click commits the progress fragment; running pending transactions makes it findable
		// by tag at once.
		detail.getFragmentManager().executePendingTransactions();
		DialogFragment progress = (DialogFragment) detail.getFragmentManager().findFragmentByTag("PROGRESS_DIALOG");
		assertTrue(progress.getDialog().isShowing());
		// The download ends with an activity start, and by then the progress fragment must already
		// be removed.
		App.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		assertNull(detail.getFragmentManager().findFragmentByTag("PROGRESS_DIALOG"));

		Intent view = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		File stored = new File(view.getData().getPath());
		// The stored copy must sit at a path ending in data/<digits>/<digits>/expenses.txt, be the
		// uri handed to the viewer, and hold the same bytes as the stub's file.
		assertTrue(stored.getPath(), stored.getPath().matches(".*/data/\\d+/\\d+/expenses\\.txt"));
		assertEquals(Uri.fromFile(stored), view.getData());
		assertArrayEquals(Files.readAllBytes(new File("stubs/backend/files/policies/travel/expenses.txt").toPath()),
				Files.readAllBytes(stored.toPath()));
		assertEquals(detail.getString(R.string.open), text(detail, R.id.btn_data_down));

		// Once stored, the detail opens the file without downloading it again.
		DataDetailActivity again = App.open(new Intent(detail.getIntent()));
		assertEquals(detail.getString(R.string.open), text(again, R.id.btn_data_down));
		again.findViewById(R.id.btn_data_down).performClick();
		assertNull(again.getFragmentManager().findFragmentByTag("PROGRESS_DIALOG"));
		assertEquals(view.getData(), shadowOf(again).getNextStartedActivity().getData());
	}

	@Test
	public void aFileTheServerCantGiveIsNeitherKeptNorOpened() throws Exception {
		// A files record is put on the server before login, so the root list shows "minutes"; the
		// test expects its download to fail.
		ServerData.put("files", "i", new JSONObject().put("n", "minutes").put("e", "txt").put("t", 0).put("s", 2048)
				.put("at", System.currentTimeMillis() / 1000).put("ui", 1).put("_parent", 0));
		DataListActivity list = DataListTest.openList(App.login("lilei", "li123"));
		DataListTest.click(list, "minutes");
		DataDetailActivity detail = App.next(list);

		detail.findViewById(R.id.btn_data_down).performClick();
		detail.getFragmentManager().executePendingTransactions();
		// The wait is for the progress fragment to go rather than for an activity start, because
		// no viewer may be started here.
		App.waitFor(() -> detail.getFragmentManager().findFragmentByTag("PROGRESS_DIALOG") == null);
		assertNull(shadowOf(detail).getNextStartedActivity());
		assertEquals(detail.getString(R.string.download), text(detail, R.id.btn_data_down));
		// opened again, the detail still offers the download, not a stored file
		DataDetailActivity again = App.open(new Intent(detail.getIntent()));
		// A failed download must leave nothing recorded as stored, so a fresh detail still offers
		// the download.
		assertEquals(detail.getString(R.string.download), text(again, R.id.btn_data_down));
	}

	@Test
	public void aTurnedDetailStillDownloads() {
		DataListActivity list = DataListTest.openList(App.login("lilei", "li123"));
		DataListTest.click(list, "products");
		App.waitFor(() -> DataListTest.names(list).equals("prices"));
		DataListTest.click(list, "prices");
		// The detail is recreated before any click, so the download has to run from the new
		// instance.
		DataDetailActivity detail = App.recreate(App.next(list));

		assertEquals(detail.getString(R.string.data), ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
		detail.findViewById(R.id.btn_data_down).performClick();
		App.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		assertEquals("text/plain", shadowOf(detail).getNextStartedActivity().getType());
	}

	/**
	 * Reads a view's text as a String; the id must name a TextView, or the cast fails.
	 */
	static String text(DataDetailActivity detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}
}
