/*
 * Tests writing logs on a customer, a contact and an opportunity, through the log editor and
 * through each detail's own quick controls, with the Logs helpers. Every save is checked on the
 * detail's log list and in the record the back end holds, read through ServerData by the log's
 * remote id; the first test also finds the log in the timeline. Lists fill asynchronously, so each
 * check first waits for the expected row count. The back end's short keys, as the checks use them:
 * ci, ui, ei and oi link a log to its customer, user, contact and opportunity, while c, tc, l and
 * ps hold its content, type code, location and photo.
 */
package com.nordenia.nsuperseller.log;

import static com.nordenia.nsuperseller.log.Logs.count;
import static com.nordenia.nsuperseller.log.Logs.log;
import static com.nordenia.nsuperseller.log.Logs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.CompanyMainActivity;
import com.nordenia.nsuperseller.activity.EmployeMainActivity;
import com.nordenia.nsuperseller.activity.LogEditActivity;
import com.nordenia.nsuperseller.activity.MainActivity;
import com.nordenia.nsuperseller.activity.OpportunityMainActivity;
import com.nordenia.nsuperseller.activity.TimeLineActivity;
import com.nordenia.nsuperseller.to.LogTO;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.ServerData;

@RunWith(RobolectricTestRunner.class)
public class LogEditTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void aLogWithTypeCheckInAndPhotosIsSavedOnTheCustomerAndInTheTimeline() throws Exception {
		MainActivity main = App.login("lilei", "li123");
		CompanyMainActivity company = Logs.customer(main, "Acme");
		// The customer's remote id, read from the intent that opened its detail, to match against
		// the saved log.
		long ci = company.getIntent().getLongExtra("extra_company_remote_id", 0);
		ListView logs = company.findViewById(R.id.list_logs);
		// The customer already has one log before this test writes any.
		App.waitFor(() -> count(logs) == 1);

		// the detail's type chooser: a call opens the editor titled so; its own chooser makes it a meeting
		LogEditActivity edit = Logs.newLog(company, 1);
		// Type 1 from the detail's chooser opens the editor under that type's title.
		assertEquals("电话", text(edit, R.id.tv_title));
		edit.findViewById(R.id.tv_title).performClick();
		// Choosing 4 in the editor's own chooser makes it a meeting, and the title follows.
		Logs.choose(4);
		assertEquals("会议", text(edit, R.id.tv_title));

		// the text is required
		edit.findViewById(R.id.ibtn_op_one).performClick();
		assertEquals(edit.getString(R.string.content_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		// check in: not before a fix; at the fix, its address shows
		edit.findViewById(R.id.tv_area).performClick();
		assertEquals(edit.getString(R.string.error_get_location), ShadowToast.getTextOfLatestToast());
		Logs.fix(edit, 31.230416, 121.473701);
		edit.findViewById(R.id.tv_area).performClick();
		String place = text(edit, R.id.tv_area);
		// The place shown is the fix's latitude and longitude joined by a comma and a space.
		assertEquals("31.230416, 121.473701", place);
		// Once a place is set, its clear button appears.
		assertEquals(View.VISIBLE, edit.findViewById(R.id.ibtn_clear).getVisibility());

		// Two photos come in through the camera button, so the second photo slot shows.
		Logs.pickPhotos(edit, R.id.ibtn_camera, 2);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.niv_photo_two).getVisibility());
		((EditText) edit.findViewById(R.id.edit_content)).setText("quarterly review");
		edit.findViewById(R.id.ibtn_op_one).performClick();
		App.waitFor(edit::isFinishing);

		// on the customer's log list
		App.back(edit, company);
		App.waitFor(() -> count(logs) == 2);
		// Index 1 holds the log just written in each list this test checks.
		LogTO log = log(logs, 1);
		assertEquals("quarterly review", log.getContent());
		assertEquals(4, log.getTypeCode());
		assertEquals(place, log.getLocation());
		assertEquals(2, log.getPhotosUrl().size());
		View listed = logs.getAdapter().getView(1, null, logs);
		// The row puts a phrase for the type before the text.
		assertEquals("开了会议 quarterly review", ((TextView) listed.findViewById(R.id.tv_desc)).getText() + " "
				+ ((TextView) listed.findViewById(R.id.tv_content)).getText());
		assertEquals(place, ((TextView) listed.findViewById(R.id.tv_location)).getText().toString());
		assertEquals(View.VISIBLE, listed.findViewById(R.id.niv_photo_two).getVisibility());
		JSONObject saved = ServerData.get("logs", log.getVoRemoteId());
		// The saved log links the customer and the user with remote id 2.
		assertEquals(ci + " 2", saved.getLong("ci") + " " + saved.getLong("ui"));
		// the photos are in the picture storage
		for (String photo : log.getPhotosUrl()) {
			// Each photo path is fetched under the picture folder URL; a 200 answer shows it was
			// uploaded.
			HttpURLConnection conn = (HttpURLConnection) new URL(Global.getYunPicFolderUrl() + photo).openConnection();
			assertEquals(200, conn.getResponseCode());
			conn.disconnect();
		}

		// and first in the timeline
		App.back(company, main);
		// The timeline opens from the main screen's fourth button.
		main.findViewById(R.id.btn_four).performClick();
		TimeLineActivity timeline = App.next(main);
		ListView rows = timeline.findViewById(R.id.list_content);
		App.waitFor(() -> count(rows) == 2);
		// The new log is matched in the timeline by its remote id.
		assertEquals(log.getVoRemoteId(), log(rows, 1).getVoRemoteId());
	}

	@Test
	public void aLogWrittenOrAPhotoPostedOnAContactIsOnItsList() throws Exception {
		MainActivity main = App.login("lilei", "li123");
		CompanyMainActivity company = Logs.customer(main, "Acme");
		// The customer's id is read before going to the contact, since the contact's log is saved
		// under both.
		long ci = company.getIntent().getLongExtra("extra_company_remote_id", 0);
		App.back(company, main);
		EmployeMainActivity employe = Logs.contact(main, "Anna");
		long ei = employe.getIntent().getLongExtra("extra_employe_remote_id", 0);

		LogEditActivity edit = Logs.newLog(employe, 2);
		// Type 2 opens the editor under that type's own title.
		assertEquals("短信", text(edit, R.id.tv_title));
		((EditText) edit.findViewById(R.id.edit_content)).setText("sent the price list");
		edit.findViewById(R.id.ibtn_op_one).performClick();
		App.waitFor(edit::isFinishing);

		App.back(edit, employe);
		ListView logs = employe.findViewById(R.id.list_logs);
		App.waitFor(() -> count(logs) == 1);
		LogTO log = log(logs, 1);
		assertEquals("sent the price list 2", log.getContent() + " " + log.getTypeCode());
		JSONObject saved = ServerData.get("logs", log.getVoRemoteId());
		// A contact's log carries the customer id under ci as well as the contact's id under ei.
		assertEquals(ci + " " + ei, saved.getLong("ci") + " " + saved.getLong("ei"));

		// the detail's own picture button: a log of the picked photo
		App.focus(employe, employe.findViewById(R.id.edit_content));
		Logs.pickPhotos(employe, R.id.ibtn_img, 1);
		App.waitFor(() -> count(logs) == 2);
		// A log made from a posted photo takes the image-record string as its content.
		assertEquals(employe.getString(R.string.image_record), log(logs, 1).getContent());
		assertEquals(1, log(logs, 1).getPhotosUrl().size());
		// The back end holds the one photo path under ps, equal to the listed one.
		assertEquals(log(logs, 1).getPhotosUrl().get(0), ServerData.get("logs", log(logs, 1).getVoRemoteId()).getString("ps"));
	}

	@Test
	public void aLogWrittenOrACheckInPostedOnAnOpportunityIsOnItsList() throws Exception {
		MainActivity main = App.login("lilei", "li123");
		CompanyMainActivity company = Logs.customer(main, "Acme");
		long ci = company.getIntent().getLongExtra("extra_company_remote_id", 0);
		App.back(company, main);
		OpportunityMainActivity opportunity = Logs.opportunity(main, "Pumps");
		long oi = opportunity.getIntent().getLongExtra("extra_opportunity_remote_id", 0);
		ListView logs = opportunity.findViewById(R.id.list_logs);
		// The opportunity already has one log.
		App.waitFor(() -> count(logs) == 1);

		LogEditActivity edit = Logs.newLog(opportunity, 5);
		// Type 5 gives the editor that type's title.
		assertEquals("活动", text(edit, R.id.tv_title));
		((EditText) edit.findViewById(R.id.edit_content)).setText("trade fair booth");
		edit.findViewById(R.id.ibtn_op_one).performClick();
		App.waitFor(edit::isFinishing);
		App.back(edit, opportunity);
		App.waitFor(() -> count(logs) == 2);
		LogTO log = log(logs, 1);
		assertEquals("trade fair booth 5", log.getContent() + " " + log.getTypeCode());
		JSONObject saved = ServerData.get("logs", log.getVoRemoteId());
		// An opportunity's log carries the customer id as well as the opportunity's.
		assertEquals(ci + " " + oi, saved.getLong("ci") + " " + saved.getLong("oi"));

		// the detail chooser's check-in: saved at once with the fix's address
		App.focus(opportunity, opportunity.findViewById(R.id.edit_content));
		Logs.fix(opportunity, 31.230416, 121.473701);
		// The tag button opens the detail's type chooser; choosing 7 posts the check-in with no
		// editor in between.
		opportunity.findViewById(R.id.ibtn_tag).performClick();
		Logs.choose(7);
		App.waitFor(() -> count(logs) == 3);
		assertEquals("31.230416, 121.473701", log(logs, 1).getLocation());
		// The back end stores the same coordinates under l.
		assertEquals("31.230416, 121.473701", ServerData.get("logs", log(logs, 1).getVoRemoteId()).getString("l"));
	}

	@Test
	public void theTurnedEditorStillChangesTheTypeAndAClearedPlaceIsSavedCleared() throws Exception {
		MainActivity main = App.login("lilei", "li123");
		CompanyMainActivity company = Logs.customer(main, "Acme");
		ListView logs = company.findViewById(R.id.list_logs);
		App.waitFor(() -> count(logs) == 1);
		LogEditActivity edit = Logs.newLog(company, 1);
		Logs.fix(edit, 31.230416, 121.473701);
		edit.findViewById(R.id.tv_area).performClick();
		((EditText) edit.findViewById(R.id.edit_content)).setText("asked about prices");
		edit.findViewById(R.id.ibtn_op_one).performClick();
		App.waitFor(edit::isFinishing);
		App.back(edit, company);
		App.waitFor(() -> count(logs) == 2);
		// The new log's remote id, kept to read its record back after the edit.
		long li = log(logs, 1).getVoRemoteId();
		assertEquals("31.230416, 121.473701", ServerData.get("logs", li).getString("l"));

		// its author opens it and turns the phone; then makes it a meeting and clears its place
		logs.performItemClick(null, 1, 0);
		LogEditActivity turned = App.recreate(App.next(company));
		Logs.fix(turned, 31.230416, 121.473701);
		// On an opened log the first press of this button switches to editing; a later press
		// saves.
		turned.findViewById(R.id.ibtn_op_one).performClick();
		turned.findViewById(R.id.tv_title).performClick();
		Logs.choose(4);
		assertEquals("会议", text(turned, R.id.tv_title));
		// The stored place is still set after the turn, so its clear button shows.
		assertEquals(View.VISIBLE, turned.findViewById(R.id.ibtn_clear).getVisibility());
		turned.findViewById(R.id.ibtn_clear).performClick();
		// Clearing puts the check-in prompt back in place of the address.
		assertEquals(turned.getString(R.string.check_in), text(turned, R.id.tv_area));
		turned.findViewById(R.id.ibtn_op_one).performClick();
		App.waitFor(turned::isFinishing);
		JSONObject saved = ServerData.get("logs", li);
		// The trailing space after the type code is an empty l, so the cleared place is saved
		// empty.
		assertEquals("asked about prices 4 ", saved.getString("c") + " " + saved.getInt("tc") + " " + saved.getString("l"));
	}
}
