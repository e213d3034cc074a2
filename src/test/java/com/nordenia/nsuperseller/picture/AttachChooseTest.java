/*
 * Runs the file chooser that an approval's edit screen opens for attachments, on a device-like
 * folder tree that the test builds on the host under /storage. storage makes the tree before each
 * test and removeStorage deletes it afterwards. The tests walk the tree with open, read it back
 * with names and path, and hand the chooser's result to the edit screen with App.result. They
 * check what is listed, how the back button climbs and finally cancels, and that a chooser
 * recreated mid-walk still works.
 */
package com.nordenia.nsuperseller.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.MainActivity;
import com.nordenia.nsuperseller.to.FileTO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttachChooseTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	/**
	 * The chooser starts at the device's /storage; the host has none, so the test makes the
	 * device's layout there, the external storage a user's folder under /storage/emulated (its own,
	 * as runs may share the host), and removes what it made after.
	 */
	private static final File STORAGE = new File("/storage");
	private File sd;

	@Before
	public void storage() throws IOException {
		File emulated = new File(STORAGE, "emulated");
		emulated.mkdirs();
		// A fresh temporary folder for each run keeps runs that share the host apart; its
		// generated name is read back with sd.getName() when walking the tree.
		sd = Files.createTempDirectory(emulated.toPath(), "user").toFile();
		// Makes the app see this folder as the external storage.
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		// 2000 bytes, so the attached size reads 1.95 k (2000 / 1024); the other files hold a
		// token 10 bytes.
		file("Download/plan.docx", 2000);
		file("Download/photo.jpg", 10);
		// A name with a leading dot is hidden and is expected to be left out of the listing, as is
		// the .thumbnails folder below.
		file("Download/.draft.txt", 10);
		file("Documents/report.pdf", 10);
		new File(sd, ".thumbnails").mkdirs();
	}

	@After
	public void removeStorage() throws IOException {
		// Reverse order puts each path before its parent, so a folder's contents are gone before
		// the folder itself is deleted.
		try (Stream<Path> paths = Files.walk(sd.toPath())) {
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		// File.delete fails on a folder that is not empty, so these two calls leave /storage in
		// place while another run still has its folder there.
		new File(STORAGE, "emulated").delete();
		STORAGE.delete();
	}

	@Test
	public void anApprovalAttachesAFileTickedInAFolder() throws Exception {
		Activity edit = newApproval();
		edit.findViewById(R.id.ibtn_choose_attach).performClick();
		Activity chooser = App.nextForResult(edit);
		// The chooser starts at /storage, whatever the external storage is.
		assertEquals("/storage", path(chooser));
		open(chooser, "emulated");
		open(chooser, sd.getName());
		// The hidden .thumbnails folder is not listed.
		assertEquals(List.of("Documents", "Download"), names(chooser));
		open(chooser, "Download");
		// Only plan.docx shows: the hidden file is left out, and so is photo.jpg.
		assertEquals(List.of("plan.docx"), names(chooser));
		open(chooser, "plan.docx");
		chooser.findViewById(R.id.btn_op).performClick();

		// Confirming with a ticked file finishes the chooser with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		// Passes the chooser's result back to the edit screen, as the system would.
		App.result(edit, chooser);
		LinearLayout attached = edit.findViewById(R.id.linear_attach_container);
		assertEquals(1, attached.getChildCount());
		assertEquals("plan.docx", ((TextView) attached.getChildAt(0).findViewById(R.id.tv_attach_name)).getText().toString());
		// 2000 bytes are shown in kilobytes with two decimals.
		assertEquals("1.95 k", ((TextView) attached.getChildAt(0).findViewById(R.id.tv_attach_size)).getText().toString());
	}

	@Test
	public void attachedFilesAreLeftOutBackGoesUpAndNothingTickedReturnsNothing() throws Exception {
		Activity edit = newApproval();
		edit.findViewById(R.id.ibtn_choose_attach).performClick();
		Activity chooser = App.nextForResult(edit);
		open(chooser, "emulated");
		open(chooser, sd.getName());
		open(chooser, "Download");
		open(chooser, "plan.docx");
		chooser.findViewById(R.id.btn_op).performClick();
		App.result(edit, chooser);

		edit.findViewById(R.id.ibtn_choose_attach).performClick();
		chooser = App.nextForResult(edit);
		open(chooser, "emulated");
		open(chooser, sd.getName());
		open(chooser, "Download");
		// With plan.docx already attached, Download lists nothing.
		assertEquals(List.of(), names(chooser));
		chooser.findViewById(R.id.btn_back).performClick();
		// Each back goes up one folder, here from Download to the user's folder.
		assertEquals(sd.getPath(), path(chooser));
		chooser.findViewById(R.id.btn_back).performClick();
		chooser.findViewById(R.id.btn_back).performClick();
		// Two more backs reach /storage. One back beyond that, with nothing ticked, finishes the
		// chooser as cancelled.
		assertEquals("/storage", path(chooser));
		chooser.findViewById(R.id.btn_back).performClick();
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
		App.result(edit, chooser);
		// A cancelled choice leaves the one attachment made before.
		assertEquals(1, ((LinearLayout) edit.findViewById(R.id.linear_attach_container)).getChildCount());
	}

	@Test
	public void aTurnedChooserStillGoesUpAndConfirms() throws Exception {
		Activity edit = newApproval();
		edit.findViewById(R.id.ibtn_choose_attach).performClick();
		// The chooser is recreated before its first step, so its path and the way back up must
		// survive.
		Activity chooser = App.recreate(App.nextForResult(edit));
		open(chooser, "emulated");
		chooser.findViewById(R.id.btn_back).performClick();
		assertEquals("/storage", path(chooser));
		open(chooser, "emulated");
		open(chooser, sd.getName());
		open(chooser, "Documents");
		open(chooser, "report.pdf");
		chooser.findViewById(R.id.btn_op).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		App.result(edit, chooser);
		LinearLayout attached = edit.findViewById(R.id.linear_attach_container);
		assertEquals("report.pdf", ((TextView) attached.getChildAt(0).findViewById(R.id.tv_attach_name)).getText().toString());
	}

	/** From the app's start, a new approval's edit screen. */
	private static Activity newApproval() {
		MainActivity main = App.login("lilei", "li123");
		// The main screen's btn_seven leads to a list whose ibtn_op_one opens the new edit screen.
		main.findViewById(R.id.btn_seven).performClick();
		Activity list = App.next(main);
		list.findViewById(R.id.ibtn_op_one).performClick();
		return App.next(list);
	}

	private void file(String name, int size) throws IOException {
		File file = new File(sd, name);
		file.getParentFile().mkdirs();
		// An array of zeroes makes the file exactly size bytes long.
		Files.write(file.toPath(), new byte[size]);
	}

	private static String path(Activity chooser) {
		return ((TextView) chooser.findViewById(R.id.tv_path)).getText().toString();
	}

	/** The names listed, sorted (the chooser keeps the file system's order). */
	private static List<String> names(Activity chooser) {
		Adapter adapter = ((ListView) chooser.findViewById(R.id.list_choose)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((FileTO) adapter.getItem(i)).name);
		}
		// A null comparator sorts the names in natural String order.
		names.sort(null);
		return names;
	}

	/** Taps the row of that name: a folder opens, a file is ticked. */
	private static void open(Activity chooser, String name) {
		ListView list = chooser.findViewById(R.id.list_choose);
		for (int i = 0; i < list.getCount(); i++) {
			if (((FileTO) list.getItemAtPosition(i)).name.equals(name)) {
				// The shadow's click goes through the list's item listener, as a tap does.
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		// A missing name fails the test at once instead of tapping the wrong row.
		throw new AssertionError(name + " not listed");
	}
}
