/*
 * Tests the daily report editor: a report saved with a place and photos, edited from its detail
 * screen, keeping a stored photo whose local file is gone, and saving after the editor is
 * recreated as on a turn. The Daily helpers open the list, supply a location fix, pick photos and
 * save. Each saved report is then checked three ways: on the reloaded list, in the back end's
 * record read through ServerData, and in the picture storage over HTTP.
 */
package com.nordenia.nsuperseller.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.DailyDetailActivity;
import com.nordenia.nsuperseller.activity.DailyEditActivity;
import com.nordenia.nsuperseller.activity.DailyListActivity;
import com.nordenia.nsuperseller.fragment.NineImageFragment;
import com.nordenia.nsuperseller.to.DailyTO;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.ServerData;

@RunWith(RobolectricTestRunner.class)
public class DailyEditTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void aReportWithPlaceAndPhotosIsSavedListedAndEditedByItsAuthor() throws Exception {
		DailyListActivity list = Daily.list("lilei", "li123");
		list.findViewById(R.id.ibtn_op_one).performClick();
		DailyEditActivity edit = App.next(list);
		// Saving empty text is refused with a toast, and the editor stays open.
		Daily.typeAndSave(edit, "");
		assertEquals(edit.getString(R.string.content_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		// A fix at these coordinates is given first, so the tap on the area label can replace the
		// check-in prompt with a place.
		Daily.fix(edit, 31.230416, 121.473701);
		TextView area = (TextView) edit.findViewById(R.id.tv_area);
		area.performClick();
		// The place is kept to compare against the listed row now and after the edit.
		String place = area.getText().toString();
		assertNotEquals(edit.getString(R.string.check_in), place);
		Daily.pickPhotos(edit, 2);
		Daily.typeAndSave(edit, "拜访华东三家客户");
		App.waitFor(edit::isFinishing);

		Daily.returnTo(list);
		Daily.loaded(list);
		// A single report, the one just saved, is listed.
		assertEquals(1, Daily.count(list));
		View row = Daily.row(list, 0);
		assertEquals("拜访华东三家客户", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
		assertEquals(place, ((TextView) row.findViewById(R.id.tv_location)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.niv_photo_two).getVisibility());
		// The adapter's item at position 1 is read as the report, while Daily.row reaches its view
		// as row 0.
		DailyTO report = (DailyTO) Daily.rows(list).getAdapter().getItem(1);
		// The second thumbnail's URL is the picture folder URL followed by the stored relative
		// path; a 200 answer shows the upload reached the storage.
		HttpURLConnection photo = (HttpURLConnection) new URL(Global.getYunPicFolderUrl() + report.getThumbPhotosUrl().get(1)).openConnection();
		assertEquals(200, photo.getResponseCode());
		photo.disconnect();

		// the author edits the report from its detail's popup, indoors: no new fix, the place stays
		Daily.clickRow(list, 0);
		DailyDetailActivity detail = App.next(list);
		Daily.popup(detail, R.id.btn_edit);
		edit = App.next(detail);
		// The editor opens filled with the report's stored text.
		assertEquals("拜访华东三家客户", ((EditText) edit.findViewById(R.id.edit_content)).getText().toString());
		Daily.typeAndSave(edit, "拜访华东四家客户");
		App.waitFor(edit::isFinishing);
		Daily.returnTo(detail);
		assertEquals("拜访华东四家客户", ((TextView) detail.findViewById(R.id.tv_content)).getText().toString());
		Daily.returnTo(list);
		Daily.loaded(list);
		assertEquals("拜访华东四家客户", ((TextView) Daily.row(list, 0).findViewById(R.id.tv_content)).getText().toString());
		// The edited report never got a new fix, so its original place must survive the save.
		assertEquals(place, ((TextView) Daily.row(list, 0).findViewById(R.id.tv_location)).getText().toString());
	}

	@Test
	public void aPhotoPickedWhileEditingJoinsTheStoredOneWhichStillShowsFromTheStorageAndIsKeptAsItWas() throws Exception {
		DailyListActivity list = Daily.list("lilei", "li123");
		Daily.write(list, "带照片的日报", 1, false);
		DailyTO report = (DailyTO) Daily.rows(list).getAdapter().getItem(1);
		// The first photo entry is a local file path, which is why the next line can delete it.
		String stored = report.getPhotosUrl().get(0);
		// the phone's cache is cleared: the stored photo is only in the storage now
		new File(stored).delete();
		Daily.clickRow(list, 0);
		DailyDetailActivity detail = App.next(list);
		Daily.popup(detail, R.id.btn_edit);
		DailyEditActivity edit = App.next(detail);
		Daily.pickPhotos(edit, 1);

		// The nine-image fragment's list is what the editor shows: the stored photo first, then
		// the new pick.
		ArrayList<String> shown = ((NineImageFragment) edit.getFragmentManager().findFragmentById(R.id.frame_nine_image_container)).getImages();
		assertEquals(2, shown.size());
		// With the local file gone, the stored photo is shown from its thumbnail URL in the
		// picture storage.
		assertEquals(Global.getYunPicFolderUrl() + report.getThumbPhotosUrl().get(0), shown.get(0));

		Daily.typeAndSave(edit, "带两张照片的日报");
		App.waitFor(edit::isFinishing);
		// The back end keeps the photo paths as one comma-joined string under "p".
		String[] saved = ServerData.get("dailies", report.getVoRemoteId()).getString("p").split(",");
		// The stored photo is saved as its original path, not as the storage URL it was shown
		// from.
		assertEquals(stored, saved[0]);
		// The new photo is saved as the same path the fragment showed.
		assertEquals(shown.get(1), saved[1]);
	}

	@Test
	public void theTurnedEditorStillPicksTheDayAndSaves() throws Exception {
		DailyListActivity list = Daily.list("lilei", "li123");
		list.findViewById(R.id.ibtn_op_one).performClick();
		// The editor is recreated, as on a turn, before anything is done in it.
		DailyEditActivity edit = App.recreate(App.next(list));
		edit.findViewById(R.id.tv_title).performClick();
		// The day picker shows asynchronously, so the test waits until a dialog is up before
		// pressing its positive button.
		App.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Daily.typeAndSave(edit, "转屏后写的日报");
		App.waitFor(edit::isFinishing);
		Daily.returnTo(list);
		Daily.loaded(list);
		// The report saved after the turn is the only one listed.
		assertEquals(1, Daily.count(list));
		assertEquals("转屏后写的日报", ((TextView) Daily.row(list, 0).findViewById(R.id.tv_content)).getText().toString());
	}
}
