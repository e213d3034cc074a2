/*
 * Tests how the log screens behave when something goes wrong: no network, an outdated token, a log
 * deleted elsewhere, a picture storage that takes no uploads, and a photo whose local file is
 * gone. Faults are set up through Robolectric's connectivity shadow and the ServerData and App
 * hooks; the tests then check toasts, the back end's records and the lists. quickLog and
 * photoRefused post from a detail's own controls instead of the editor.
 */
package com.nordenia.nsuperseller.log;

import static com.nordenia.nsuperseller.log.Logs.count;
import static com.nordenia.nsuperseller.log.Logs.log;
import static com.nordenia.nsuperseller.log.Logs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.CompanyMainActivity;
import com.nordenia.nsuperseller.activity.EmployeMainActivity;
import com.nordenia.nsuperseller.activity.LogEditActivity;
import com.nordenia.nsuperseller.activity.MainActivity;
import com.nordenia.nsuperseller.activity.TimeLineActivity;
import com.nordenia.nsuperseller.to.LogTO;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.ServerData;

@RunWith(RobolectricTestRunner.class)
public class LogRulesTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void offlineALogOpensFromTheStoreButIsNotSavedAndTheTimelineStaysEmpty() throws Exception {
		MainActivity main = App.login("lilei", "li123");
		CompanyMainActivity company = Logs.customer(main, "Acme");
		ListView logs = company.findViewById(R.id.list_logs);
		// The seeded log and this one make two rows.
		quickLog(company, "met the buyer");
		App.waitFor(() -> count(logs) == 2);

		// With no active network info, the app finds no network.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		logs.performItemClick(null, 1, 0);
		LogEditActivity edit = App.next(company);
		EditText content = edit.findViewById(R.id.edit_content);
		assertEquals("met the buyer", content.getText().toString());
		// An opened log can't be typed in until the edit button is pressed.
		assertFalse(content.isFocusable());
		// A log posted from the detail's own editor gets the plain type's title.
		assertEquals("普通日志", text(edit, R.id.tv_title));
		// its author edits it, but there is no network to save it
		edit.findViewById(R.id.ibtn_op_one).performClick();
		content.setText("met the buyer twice");
		edit.findViewById(R.id.ibtn_op_one).performClick();
		// Saving offline is refused with a toast, and the editor stays open.
		assertEquals(edit.getString(R.string.not_found_net), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		// The back end still holds the old text.
		assertEquals("met the buyer", ServerData.get("logs", log(logs, 1).getVoRemoteId()).getString("c"));

		App.back(edit, company);
		App.back(company, main);
		main.findViewById(R.id.btn_four).performClick();
		TimeLineActivity timeline = App.next(main);
		App.waitFor(() -> true);
		// Offline the timeline loads no rows.
		assertEquals(0, count(timeline.findViewById(R.id.list_content)));
	}

	@Test
	public void anOutdatedTokenLogsInAgainAndTheLogIsSavedAndTheTimelineLoaded() throws Exception {
		MainActivity main = App.login("lilei", "li123");
		CompanyMainActivity company = Logs.customer(main, "Acme");
		ListView logs = company.findViewById(R.id.list_logs);
		App.waitFor(() -> count(logs) == 1);
		// Type 0 opens the editor on the plain type.
		LogEditActivity edit = Logs.newLog(company, 0);
		// lilei logs in on another device
		ServerData.outdateToken(2);
		// Kept to show that the save replaces it.
		String outdated = Global.getToken();
		((EditText) edit.findViewById(R.id.edit_content)).setText("sent the offer");
		edit.findViewById(R.id.ibtn_op_one).performClick();
		App.waitFor(edit::isFinishing);
		// The save went through after a new login, which brought a new token.
		assertNotEquals(outdated, Global.getToken());
		App.back(edit, company);
		App.waitFor(() -> count(logs) == 2);

		// Outdated again, so loading the timeline has to log in again too.
		ServerData.outdateToken(2);
		App.back(company, main);
		main.findViewById(R.id.btn_four).performClick();
		TimeLineActivity timeline = App.next(main);
		ListView rows = timeline.findViewById(R.id.list_content);
		App.waitFor(() -> count(rows) == 2);
		assertEquals("sent the offer", log(rows, 1).getContent());
	}

	@Test
	public void aLogDeletedMeanwhileIsRefusedWithTheServersMessage() throws Exception {
		MainActivity main = App.login("lilei", "li123");
		CompanyMainActivity company = Logs.customer(main, "Acme");
		ListView logs = company.findViewById(R.id.list_logs);
		quickLog(company, "wrong customer");
		App.waitFor(() -> count(logs) == 2);
		// deleted on another device
		ServerData.get("logs", log(logs, 1).getVoRemoteId()).put("id", 1);

		// A long press on row 1 asks to delete the log; the positive button confirms.
		logs.getOnItemLongClickListener().onItemLongClick(logs, null, 1, 0);
		Logs.press(DialogInterface.BUTTON_POSITIVE);
		// The refusal shows the server's own message.
		App.waitFor(() -> "日志不存在或已被删除".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aPhotoThatTheStorageDidntTakeMakesNoLogOnACustomerAContactOrAnOpportunity() throws Exception {
		MainActivity main = App.login("lilei", "li123");
		// From here on, uploads to the picture storage fail.
		App.cutOffPictureStorage();
		CompanyMainActivity company = Logs.customer(main, "Acme");
		photoRefused(company);
		App.back(company, main);
		EmployeMainActivity employe = Logs.contact(main, "Anna");
		photoRefused(employe);
		App.back(employe, main);
		photoRefused(Logs.opportunity(main, "Acme 2027"));
	}

	@Test
	public void aLogWithAPhotoEditedAfterTheCacheWasClearedKeepsItsPhoto() throws Exception {
		MainActivity main = App.login("lilei", "li123");
		CompanyMainActivity company = Logs.customer(main, "Acme");
		ListView logs = company.findViewById(R.id.list_logs);
		App.waitFor(() -> count(logs) == 1);
		LogEditActivity edit = Logs.newLog(company, 1);
		((EditText) edit.findViewById(R.id.edit_content)).setText("left the catalogue");
		Logs.pickPhotos(edit, R.id.ibtn_camera, 1);
		edit.findViewById(R.id.ibtn_op_one).performClick();
		App.waitFor(edit::isFinishing);
		App.back(edit, company);
		App.waitFor(() -> count(logs) == 2);
		LogTO log = log(logs, 1);
		// Removes the photo's local copy, leaving it only in the storage.
		new File(log.getPhotosUrl().get(0)).delete();

		logs.performItemClick(null, 1, 0);
		LogEditActivity again = App.next(company);
		// The first press switches to editing; the second saves.
		again.findViewById(R.id.ibtn_op_one).performClick();
		((EditText) again.findViewById(R.id.edit_content)).setText("left the new catalogue");
		again.findViewById(R.id.ibtn_op_one).performClick();
		App.waitFor(again::isFinishing);
		// The photo path saved before is kept unchanged.
		assertEquals(log.getPhotosUrl().get(0), ServerData.get("logs", log.getVoRemoteId()).getString("ps"));
	}

	/** Posts a picked photo from the detail's own picture button: refused, and the back end holds no new log. */
	private static void photoRefused(Activity detail) throws Exception {
		// The back end's log count before the post, to prove no log is added.
		int before = ServerData.count("logs");
		// Clears earlier toasts so an old error can't end the wait below.
		ShadowToast.reset();
		App.focus(detail, detail.findViewById(R.id.edit_content));
		Logs.pickPhotos(detail, R.id.ibtn_img, 1);
		shadowOf(detail).getNextStartedActivity(); // the picker, answered already
		App.waitFor(() -> detail.getString(R.string.error_save).equals(ShadowToast.getTextOfLatestToast()));
		// The refused upload left the back end with no new log.
		assertEquals(before, ServerData.count("logs"));
	}

	/** Posts a log from the detail's own editor. */
	private static void quickLog(CompanyMainActivity company, String text) {
		EditText content = company.findViewById(R.id.edit_content);
		// The detail's field is focused before typing into it.
		App.focus(company, content);
		content.setText(text);
		// The send button posts the text as a log.
		company.findViewById(R.id.ibtn_send).performClick();
	}
}
