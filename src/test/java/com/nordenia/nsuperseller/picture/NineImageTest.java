/*
 * Checks the photo frames on the approval and daily report edit screens. Picked photos must fill
 * the frames, and a tap must open the viewer at that photo. A stored daily report must load its
 * photos from the server's storage. approvalWithPictures is shared with other picture tests to
 * reach an approval edit screen with the n newest pictures picked. upload puts a file on the
 * storage and returns the path by which a report names it.
 */
package com.nordenia.nsuperseller.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.MainActivity;
import com.nordenia.nsuperseller.dao.NSuperSellerProvider;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NineImageTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void aNewApprovalShowsThePickedPicturesAndOpensOne() throws Exception {
		String a = Phone.picture("DCIM/Camera", "a.png", 300);
		String b = Phone.picture("DCIM/Camera", "b.png", 200);
		// Picks positions 1 and 2, a (300) and then b (200).
		Activity edit = approvalWithPictures(2);

		assertEquals(View.GONE, edit.findViewById(R.id.frame_three).getVisibility());
		assertTrue(Phone.shows(edit.findViewById(R.id.niv_photo_one)));
		assertTrue(Phone.shows(edit.findViewById(R.id.niv_photo_two)));
		edit.findViewById(R.id.niv_photo_two).performClick();
		Activity show = App.nextForResult(edit);
		// The viewer gets every path in picking order, plus the tapped photo's index, 1 for the
		// second frame.
		assertEquals(List.of(a, b), show.getIntent().getSerializableExtra("extra_photos_url"));
		assertEquals(1, show.getIntent().getIntExtra("extra_index", 0));
	}

	@Test
	public void aStoredDailyReportShowsItsPicturesFromTheStorage() throws Exception {
		App.login("wangqiang", "wang123");
		String n1 = upload("n1.png");
		String n2 = upload("n2.png");
		ContentValues daily = new ContentValues();
		daily.put("COL_REMOTE_ID", 70L);
		daily.put("COL_USER_REMOTE_ID", 1L);
		daily.put("COL_CONTENT", "拜访三家客户");
		// The report names its photos as the uploaded paths joined by a comma.
		daily.put("COL_PHOTOS", n1 + "," + n2);
		// The time column is in seconds, hence the millisecond clock divided by 1000.
		daily.put("COL_DAILY_TIME", System.currentTimeMillis() / 1000);
		RuntimeEnvironment.getApplication().getContentResolver().insert(NSuperSellerProvider.DAILY_CONTENT_URI, daily);

		// The edit screen is opened directly by its action, with the same remote id as the row
		// inserted above. Its photos can only come from that row and the storage.
		Activity edit = App.open(new Intent("com.nordenia.nsuperseller.DAILY.EDIT").putExtra("extra_daily_remote_id", 70L));
		ImageView two = edit.findViewById(R.id.niv_photo_two);
		// The storage picture arrives later, so the test waits until the frame shows one of
		// Phone's pictures.
		App.waitFor(() -> Phone.shows(two));
		assertEquals(View.GONE, edit.findViewById(R.id.frame_three).getVisibility());
		edit.findViewById(R.id.niv_photo_one).performClick();
		Activity show = App.nextForResult(edit);
		ImageView photo = show.findViewById(R.id.niv_photo);
		App.waitFor(() -> Phone.shows(photo));
	}

	/** From the app's start, a new approval with the newest n pictures of the media store picked. */
	static Activity approvalWithPictures(int n) {
		MainActivity main = App.login("lilei", "li123");
		main.findViewById(R.id.btn_seven).performClick();
		Activity list = App.next(main);
		list.findViewById(R.id.ibtn_op_one).performClick();
		Activity edit = App.next(list);
		edit.findViewById(R.id.ibtn_choose_image).performClick();
		Activity picker = App.nextForResult(edit);
		GridView grid = picker.findViewById(R.id.grid_image);
		// Starts at 1 because position 0 is the camera cell. The grid lists newest first, so n
		// ticks take the n newest pictures.
		for (int i = 1; i <= n; i++) {
			Phone.tap(grid, i);
		}
		picker.findViewById(R.id.btn_op).performClick();
		App.result(edit, picker);
		return edit;
	}

	/** Puts a picture into the storage, named by its path as the app uploads one: the name. */
	private static String upload(String name) throws Exception {
		// Written through Phone, so the storage holds the same 16-pixel PNG that Phone.shows
		// recognises.
		String path = Phone.picture("Pictures/upload", name, 0);
		// The target is the folder URL followed by the URL-encoded path, and the file's bytes go
		// up as the POST body.
		HttpURLConnection conn = (HttpURLConnection) new URL(Global.getYunPicFolderUrl() + URLEncoder.encode(path, "UTF-8")).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(Files.readAllBytes(Paths.get(path)));
		}
		// Anything but 200 fails here, before any report refers to the file.
		assertEquals(200, conn.getResponseCode());
		return path;
	}
}
