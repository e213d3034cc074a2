/*
 * Helpers that drive the approval screens as a user would, by clicking views looked up by id, and
 * that answer the pickers those screens start for a result by handing Robolectric's ShadowActivity
 * the reply. list logs a user in and keeps that user's main screen in the static field main, which
 * switchTo relies on, so list must run before switchTo. applyAs and decideAs skip the screens and
 * call ApproveBiz with a fresh token, standing in for other users' phones. Many helpers wait with
 * App.waitFor because the screens load through background work. count, item, row and open shift
 * positions by one to skip the list's header row.
 */
package com.nordenia.nsuperseller.approve;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.ApproveEditActivity;
import com.nordenia.nsuperseller.activity.ApproveListActivity;
import com.nordenia.nsuperseller.activity.MainActivity;
import com.nordenia.nsuperseller.biz.ApproveBiz;
import com.nordenia.nsuperseller.biz.UserBiz;
import com.nordenia.nsuperseller.fragment.TipsBarFragment;
import com.nordenia.nsuperseller.to.ApproveTO;
import com.nordenia.nsuperseller.to.FileTO;
import com.nordenia.nsuperseller.to.ImageMediaTO;
import com.nordenia.nsuperseller.to.UserTO;
import com.nordenia.nsuperseller.vo.ApproveResultVO;
import com.nordenia.nsuperseller.vo.ApproveVO;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** Drives the approvals' screens for the tests of this package. */
final class Approve {

	private Approve() {
	}

	/** The main screen of the user logged in last. */
	private static MainActivity main;

	/** From the app's start: the user logs in and opens the approvals from the main screen's grid. */
	static ApproveListActivity list(String username, String password) {
		// Kept so that switchTo can log this user off later; each call replaces the screen stored
		// here.
		main = App.login(username, password);
		main.findViewById(R.id.btn_seven).performClick();
		ApproveListActivity list = App.next(main);
		loaded(list);
		return list;
	}

	/** The user logs off from the main screen's more menu; another logs in and opens the approvals. */
	static ApproveListActivity switchTo(String username, String password) {
		// Empties the queue of activities started by the main screen, so the check below sees only
		// the start that follows logging off. The body stays empty because each
		// getNextStartedActivity call removes one entry.
		while (shadowOf(main).getNextStartedActivity() != null) {
			// the screens started so far are behind
		}
		main.findViewById(R.id.ibtn_more).performClick();
		main.findViewById(R.id.linear_exit).performClick();
		// Logging off asks for confirmation in a dialog.
		confirm();
		// the app restarts from its launcher intent, as App.login starts it
		App.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		// The restart is recognised by the launcher category of the next started intent.
		assertEquals(Intent.CATEGORY_LAUNCHER, shadowOf(main).getNextStartedActivity().getCategories().iterator().next());
		return list(username, password);
	}

	/** A colleague applies from her own phone (the app's calls with her token): submitted to the approvers' ids. */
	static long applyAs(String username, String password, String title, String approverIds) throws Exception {
		// A fresh login through UserBiz gives this user a token without touching the screens.
		String token = UserBiz.getInstanceUserBiz(RuntimeEnvironment.getApplication()).login(username, password, App.COMPANY_CODE).token;
		ApproveBiz biz = ApproveBiz.getInstanceApproveBiz(RuntimeEnvironment.getApplication());
		ApproveVO vo = new ApproveVO();
		vo.title = title;
		vo.content = title;
		// submitApprove returns the new approval's id in objectId. Moving the approval to status 1
		// must then answer code 1.
		long id = biz.submitApprove(token, vo, approverIds).objectId;
		assertEquals(1, biz.changeApproveStatus(token, id, 1).code);
		return id;
	}

	/** A user decides on an approval from his own phone: 1 agreed, -1 refused. */
	static void decideAs(String username, String password, long approval, int result) throws Exception {
		String token = UserBiz.getInstanceUserBiz(RuntimeEnvironment.getApplication()).login(username, password, App.COMPANY_CODE).token;
		ApproveResultVO vo = new ApproveResultVO();
		vo.approveRemoteId = approval;
		vo.result = result;
		assertEquals(1, ApproveBiz.getInstanceApproveBiz(RuntimeEnvironment.getApplication()).submitApproveResult(token, vo).code);
	}

	/** From the list's add button: the edit screen of a new approval. */
	static ApproveEditActivity create(Activity list) {
		list.findViewById(R.id.ibtn_op_one).performClick();
		return App.next(list);
	}

	/** Types the title and the text of the approval. */
	static void type(Activity edit, String title, String text) {
		((EditText) edit.findViewById(R.id.edit_title)).setText(title);
		((EditText) edit.findViewById(R.id.edit_content)).setText(text);
	}

	/** Presses the add-approver button, picks the users by name in the chooser and confirms. */
	static void chooseApprovers(Activity edit, String... names) {
		chooseApprovers(edit, false, names);
	}

	/** As chooseApprovers; if turn, the chooser is turned (recreated) before the users are picked. */
	static void chooseApprovers(Activity edit, boolean turn, String... names) {
		edit.findViewById(R.id.ibtn_choose_approver).performClick();
		// The chooser's request is taken off the shadow's queue and then opened as a real activity
		// with a copy of its intent.
		ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals("com.nordenia.nsuperseller.APPROVER.CHOOSE", request.intent.getAction());
		Activity opened = App.open(new Intent(request.intent));
		// With turn, the activity returned by App.recreate is the one that receives the picks.
		Activity chooser = turn ? App.recreate(opened) : opened;
		GridView grid = (GridView) chooser.findViewById(R.id.grid_choose);
		// The grid fills asynchronously, and picking before it has rows would select nobody.
		App.waitFor(() -> grid.getAdapter().getCount() > 0);
		// Every position whose user has a matching name is clicked. A name shared by several users
		// therefore selects all of them, and a name not in the grid selects nothing without
		// failing.
		for (String name : names) {
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				if (name.equals(((UserTO) grid.getAdapter().getItem(i)).getName())) {
					grid.performItemClick(null, i, 0);
				}
			}
		}
		// Confirming must finish the chooser. Its result code and intent are then passed back to
		// the edit screen under the original request intent.
		chooser.findViewById(R.id.ibtn_op).performClick();
		assertEquals(true, chooser.isFinishing());
		shadowOf(edit).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	/** Presses the picture button and answers the multi picker with n small pictures written for it. */
	static void choosePhotos(Activity edit, int n) throws Exception {
		edit.findViewById(R.id.ibtn_choose_image).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals("com.nordenia.nsuperseller.PICKER.MULTI.IMAGE", picker.intent.getAction());
		ArrayList<ImageMediaTO> images = new ArrayList<ImageMediaTO>();
		for (int i = 0; i < n; i++) {
			// Each index gets its own file name and a different red value; the second picture, for
			// example, gets red 60. Every picture is 40 by 30 pixels, and ApproveDetailTest checks
			// that width on the downloaded photos.
			File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "approve" + i + ".png");
			Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.rgb(60 * i, 120, 200));
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			ImageMediaTO image = new ImageMediaTO();
			image.path = file.getAbsolutePath();
			images.add(image);
		}
		shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("extra_image_uri_list", images));
	}

	/** Presses the attachment button and answers the chooser with a small text file of that name and text. */
	static File chooseAttach(Activity edit, String name, String text) throws Exception {
		edit.findViewById(R.id.ibtn_choose_attach).performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals("com.nordenia.nsuperseller.PICKER.MULTI.FLIE", chooser.intent.getAction());
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		// The text is written as UTF-8, so the file's length and the bytes read back after a
		// download match exactly.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		FileTO to = new FileTO();
		to.name = file.getName();
		to.path = file.getAbsolutePath();
		// The size is the byte count followed by " B"; the 15-byte text used in ApproveDetailTest
		// gives "15 B".
		to.size = file.length() + " B";
		ArrayList<FileTO> files = new ArrayList<FileTO>();
		files.add(to);
		shadowOf(edit).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("extra_attach_choosed", files));
		return file;
	}

	/** Presses the title bar's first button (confirm while editing, edit or delete while viewing). */
	static void navOne(Activity edit) {
		edit.findViewById(R.id.ibtn_op_one).performClick();
	}

	/** Presses the bottom button (submit, back to draft or copy) and waits for its answer. */
	static void bottom(Activity edit) {
		edit.findViewById(R.id.btn_bottom_op).performClick();
	}

	/** The text of the bottom button. */
	static String bottomText(Activity edit) {
		return text(edit, R.id.btn_bottom_op);
	}

	/** The title of the screen's title bar. */
	static String title(Activity screen) {
		return text(screen, R.id.tv_title);
	}

	/** The view under root that shows the text (e.g. a button without an id), null if none. */
	static View find(View root, String text) {
		// The search is depth first and checks the root before its children, so the first match in
		// layout order is returned.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		// The loop condition also stops on views that are not groups, so a leaf without the text
		// returns null.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The id must belong to a TextView or a subclass such as EditText or Button; any other view
	 * throws ClassCastException.
	 */
	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Creates an approval from the list: title, text, the approvers; saved as a draft, and submitted if submit. */
	static ApproveEditActivity write(Activity list, String title, String text, boolean submit, String... approvers) {
		ApproveEditActivity edit = create(list);
		type(edit, title, text);
		chooseApprovers(edit, approvers);
		// Confirming saves the draft, and the bottom button switching to the submit text shows
		// that the save has finished.
		navOne(edit);
		App.waitFor(() -> edit.getString(R.string.submit_approve).equals(bottomText(edit)));
		if (submit) {
			bottom(edit);
			// After submitting, the bottom button offers to go back to draft, which is what this
			// wait looks for.
			App.waitFor(() -> edit.getString(R.string.back_draft).equals(bottomText(edit)));
		}
		return edit;
	}

	/** Leaves a screen for the list below it, which reloads. */
	static void backTo(Activity screen, Activity list) {
		// Finishing one screen does not resume the list here, so returnTo pauses and resumes it by
		// hand before the reload is awaited.
		screen.finish();
		returnTo(list);
		loaded(list);
	}

	/** Presses the confirm button of the dialog that shows. */
	static void confirm() {
		// The dialog can appear only after background work, so the test waits until it is showing
		// before clicking its positive button.
		App.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Waits until the list's download has ended (its tips bar hides). */
	static void loaded(Activity list) {
		// Only the first TipsBarFragment found counts. If there is no such fragment, or it has no
		// view yet, the wait goes on.
		App.waitFor(() -> {
			for (Fragment f : list.getFragmentManager().getFragments()) {
				if (f instanceof TipsBarFragment) {
					return f.getView() != null && f.getView().getVisibility() == View.GONE;
				}
			}
			return false;
		});
	}

	/** The list's rows (position 0 is the pull-to-refresh header). */
	static ListView rows(Activity list) {
		return (ListView) list.findViewById(R.id.list_content);
	}

	/** The number of approvals that the list shows. */
	static int count(Activity list) {
		// One is subtracted for the header row, so an empty list counts 0.
		return rows(list).getAdapter().getCount() - 1;
	}

	/** The approval at the adapter's index. */
	static ApproveTO item(Activity list, int index) {
		// Adapter position index + 1 skips the header; for example, item 0 is read from position
		// 1.
		return (ApproveTO) rows(list).getAdapter().getItem(index + 1);
	}

	/** The row of the approval at the adapter's index, as the list shows it. */
	static View row(Activity list, int index) {
		ListView rows = rows(list);
		// Builds a fresh row view from the adapter instead of reading a laid-out child, so it
		// works whether or not the row is on screen.
		return rows.getAdapter().getView(index + 1, null, rows);
	}

	/** The status or result text of a row. */
	static String rowResult(Activity list, int index) {
		return ((TextView) row(list, index).findViewById(R.id.tv_result)).getText().toString();
	}

	/** Clicks the row at the adapter's index: the approval's screen, loaded. */
	static ApproveEditActivity open(Activity list, int index) {
		ListView rows = rows(list);
		// The click is delivered at position index + 1 with that position's id, as a touch on the
		// row would deliver it.
		rows.performItemClick(row(list, index), index + 1, rows.getAdapter().getItemId(index + 1));
		ApproveEditActivity edit = App.next(list);
		// A non-empty title shows that the approval's data has loaded into the screen.
		App.waitFor(() -> text(edit, R.id.edit_title).length() > 0);
		return edit;
	}

	/** Pulls the list down far enough and lets go: the list refreshes. */
	static void pull(Activity list) {
		ListView rows = rows(list);
		// A press at y 10, a drag to y 260 and a release there together make a 250-pixel pull.
		rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 260, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 260, 0));
	}

	/** The screen is left for another and comes back (paused, then resumed). */
	static void returnTo(Activity activity) {
		// The activity's onPause and onResume run as they would if another screen had covered it
		// and then closed.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
	}
}
