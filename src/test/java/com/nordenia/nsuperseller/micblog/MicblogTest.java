/*
 * Tests the team posts' screens from login onwards and holds the static helpers that
 * MicblogRulesTest imports. The helpers chain: openList logs in and opens the list through list,
 * write and send open the editor, answer its picture picker with files made by picture and press
 * send, pull fakes a pull-to-refresh drag, and openFirst refreshes and opens the first post's
 * detail. Loads and uploads end asynchronously, so each step waits through App.waitFor on
 * conditions such as the tips bar hiding (loading) or a screen finishing. Rows are addressed past
 * the list's refresh header, which items subtracts and item skips.
 */
package com.nordenia.nsuperseller.micblog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.nsuperseller.App;
import com.nordenia.nsuperseller.BackEndRule;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.activity.MainActivity;
import com.nordenia.nsuperseller.fragment.TipsBarFragment;
import com.nordenia.nsuperseller.to.ImageMediaTO;
import com.nordenia.nsuperseller.to.MicblogTO;
import com.nordenia.nsuperseller.to.ReplyTO;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The team posts' jobs from the app's start: the list, writing a post with pictures, the detail
 * and a reply, against the back end's replacement.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MicblogTest {

	@Rule
	public BackEndRule backEnd = new BackEndRule();

	@Test
	public void theListPagesAsTheUserScrolls() {
		Activity list = openList();
		// Seventeen posts: the refresh then shows 16, newest first, and scrolling to the end must
		// fetch the 17th, the oldest, "post 1".
		for (int i = 1; i <= 17; i++) {
			write(list, "post " + i);
		}
		pull(list);
		ListView rows = rows(list);
		App.waitFor(() -> items(rows) == 16);
		assertEquals("post 17", item(rows, 0).getContent());

		// getCount includes the header, so getCount() - 1 is the very last row; selecting it
		// reaches the list's end and starts loading the next page.
		rows.setSelection(rows.getCount() - 1);
		App.waitFor(() -> items(rows) == 17);
		assertEquals("post 1", item(rows, 16).getContent());
	}

	@Test
	public void aPostWithPicturesIsUploadedAndListed() throws Exception {
		Activity list = openList();
		write(list, "new shop opened", picture("a.jpg"), picture("b.jpg"));
		pull(list);
		ListView rows = rows(list);
		App.waitFor(() -> items(rows) == 1);
		MicblogTO post = item(rows, 0);
		assertEquals("new shop opened", post.getContent());
		assertEquals("王强", post.getName());
		assertEquals(2, post.getPhotoCount());
		// getChildAt(header count) is the first post's row; its second photo view must end up
		// showing the second uploaded picture.
		ImageView photo = (ImageView) rows.getChildAt(rows.getHeaderViewsCount()).findViewById(R.id.niv_photo_two);
		App.waitFor(() -> showsPicture(photo));
	}

	@Test
	public void theDetailShowsThePostAndItsAuthorDeletesIt() throws Exception {
		Activity list = openList();
		write(list, "visited Acme today", picture("c.jpg"));
		Activity detail = openFirst(list);
		assertEquals("visited Acme today", text(detail, R.id.tv_content));
		assertEquals("王强", text(detail, R.id.tv_name));
		ImageView photo = (ImageView) detail.findViewById(R.id.niv_photo_one);
		App.waitFor(() -> showsPicture(photo));
		// No replies yet, so the reply count row stays hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.linear_comment_num).getVisibility());

		detail.findViewById(R.id.btn_del).performClick();
		confirm();
		App.waitFor(detail::isFinishing);
		// A refresh that ends with zero items shows the post is gone from the server, not only
		// that the detail closed.
		pull(list);
		App.waitFor(() -> !loading(list));
		assertEquals(0, items(rows(list)));
	}

	@Test
	public void aReplyIsShownInTheDetailAndItsAuthorDeletesIt() {
		Activity list = openList();
		write(list, "who has the price list?");
		Activity detail = openFirst(list);
		detail.findViewById(R.id.ibtn_reply).performClick();
		Activity reply = App.next(detail);
		((EditText) reply.findViewById(R.id.edit_content)).setText("in the shared files");
		reply.findViewById(R.id.btn_op).performClick();
		App.waitFor(reply::isFinishing);

		// The reply screen finished; pausing and resuming the detail makes it load its replies
		// again.
		back(detail);
		ListView replies = (ListView) detail.findViewById(R.id.list_comment);
		// Two entries because position 0 is the detail's header; the reply sits at position 1.
		App.waitFor(() -> replies.getCount() == 2);
		assertEquals("in the shared files", ((ReplyTO) replies.getItemAtPosition(1)).getContent());
		// The label is followed by the count, so one reply reads label + "1"; after the delete it
		// reads label + "0" and the row hides again.
		assertEquals(detail.getString(R.string.commnet_label) + 1, text(detail, R.id.tv_comment_num));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.linear_comment_num).getVisibility());

		// The listener is called directly with a null view; only position 1 matters to the delete
		// dialog it opens.
		replies.getOnItemLongClickListener().onItemLongClick(replies, null, 1, 0);
		confirm();
		App.waitFor(() -> replies.getCount() == 1);
		assertEquals(detail.getString(R.string.commnet_label) + 0, text(detail, R.id.tv_comment_num));
		assertEquals(View.GONE, detail.findViewById(R.id.linear_comment_num).getVisibility());
	}

	@Test
	public void turnedScreensStillPostReplyAndDeleteAndALongPressOnTheDetailsHeaderIsIgnored() {
		// Every screen here is recreated, as on a turn, before it is used, so what it needs must
		// survive the rebuild.
		Activity list = App.recreate(openList());
		list.findViewById(R.id.ibtn_op_one).performClick();
		Activity edit = App.recreate(App.next(list));
		((EditText) edit.findViewById(R.id.edit_content)).setText("written after turning");
		edit.findViewById(R.id.ibtn_op_one).performClick();
		App.waitFor(edit::isFinishing);

		Activity first = openFirst(list);
		assertEquals("written after turning", text(first, R.id.tv_content));
		first.findViewById(R.id.ibtn_reply).performClick();
		Activity reply = App.recreate(App.next(first));
		((EditText) reply.findViewById(R.id.edit_content)).setText("so was this reply");
		reply.findViewById(R.id.btn_op).performClick();
		App.waitFor(reply::isFinishing);

		back(first);
		Activity detail = App.recreate(first);
		// The rebuilt detail must have set its title again.
		assertEquals(detail.getString(R.string.micblog_detail), text(detail, R.id.tv_title));
		ListView replies = (ListView) detail.findViewById(R.id.list_comment);
		App.waitFor(() -> replies.getCount() == 2);
		// A long press on position 0, the header, must be ignored; the single confirm after the
		// press on position 1 deletes the reply and leaves one entry.
		replies.getOnItemLongClickListener().onItemLongClick(replies, null, 0, 0);
		replies.getOnItemLongClickListener().onItemLongClick(replies, null, 1, 0);
		confirm();
		App.waitFor(() -> replies.getCount() == 1);
	}

	/** Pulls the list to refresh and opens its first post. */
	static Activity openFirst(Activity list) {
		pull(list);
		ListView rows = rows(list);
		// Waits for at least one row and for loading to end, so the click lands on a loaded row;
		// position header count is the first post.
		App.waitFor(() -> items(rows) > 0 && !loading(list));
		rows.performItemClick(null, rows.getHeaderViewsCount(), 0);
		return App.next(list);
	}

	/** Presses the delete dialog's confirm button. */
	static void confirm() {
		// Only waits for some dialog to exist; the positive button of whichever dialog was shown
		// last takes the click.
		App.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** From the app's start, the post list. */
	static Activity openList() {
		return list(App.login("wangqiang", "wang123"));
	}

	/** The main screen's grid item: the post list, loaded. */
	static Activity list(MainActivity main) {
		// The grid's post entry; the list is returned only once its tips bar hides.
		main.findViewById(R.id.btn_nine).performClick();
		Activity list = App.next(main);
		App.waitFor(() -> !loading(list));
		return list;
	}

	/** Writes a post from the list's add button: the text and the pictures picked in the multi picker. */
	static void write(Activity list, String text, File... pictures) {
		Activity edit = send(list, text, pictures);
		// Blocks until the editor finishes, which callers take as the post being saved; where the
		// editor must stay open, send is used instead.
		App.waitFor(edit::isFinishing);
	}

	/** From the list: a new post's editor with the text and the pictures, its send pressed. */
	static Activity send(Activity list, String text, File... pictures) {
		list.findViewById(R.id.ibtn_op_one).performClick();
		Activity edit = App.next(list);
		// Without pictures the picker is never started, so no started activity is read.
		if (pictures.length > 0) {
			edit.findViewById(R.id.ibtn_camera).performClick();
			// The camera button starts the picker for a result; the test reads that intent and
			// answers it directly, so no picker screen runs.
			Intent picker = shadowOf(edit).getNextStartedActivityForResult().intent;
			assertEquals("com.nordenia.nsuperseller.PICKER.MULTI.IMAGE", picker.getAction());
			ArrayList<ImageMediaTO> picked = new ArrayList<ImageMediaTO>();
			for (File file : pictures) {
				ImageMediaTO to = new ImageMediaTO();
				to.path = file.getAbsolutePath();
				picked.add(to);
			}
			shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("extra_image_uri_list", picked));
			// The first preview must show a picture right after the result, proving the editor
			// took the list before the send.
			assertTrue(showsPicture((ImageView) edit.findViewById(R.id.niv_photo_one)));
		}
		((EditText) edit.findViewById(R.id.edit_content)).setText(text);
		edit.findViewById(R.id.ibtn_op_one).performClick();
		return edit;
	}

	/** Whether the view shows one of the pictures below (64 px wide), not a placeholder. */
	static boolean showsPicture(ImageView view) {
		// Anything other than a BitmapDrawable counts as not showing; the width is compared with
		// the 64 px that picture writes.
		Bitmap bitmap = view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
		return bitmap != null && bitmap.getWidth() == 64;
	}

	/** A small real JPEG in the app's files. */
	static File picture(String name) throws Exception {
		// 64 by 48, red, stored as JPEG at quality 90; the 64 px width is what showsPicture looks
		// for.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Pulls the list down past its refresh threshold and lets go. */
	static void pull(Activity list) {
		ListView rows = rows(list);
		long t = SystemClock.uptimeMillis();
		// Down at y 10, move to y 260 after 50 ms, up there after 100 ms: a 250 px drag, all three
		// events sharing the down time t.
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 260, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 260, 0));
	}

	static ListView rows(Activity list) {
		return (ListView) list.findViewById(R.id.list_content);
	}

	/** The list's items, without its refresh header. */
	static int items(ListView rows) {
		// Example: a header plus 16 posts gives getCount 17 and items 16.
		return rows.getCount() - rows.getHeaderViewsCount();
	}

	static MicblogTO item(ListView rows, int index) {
		// Index 0 is the first post, at adapter position header count.
		return (MicblogTO) rows.getItemAtPosition(rows.getHeaderViewsCount() + index);
	}

	/** Whether the screen's tips bar ("loading") shows. */
	static boolean loading(Activity activity) {
		// True only when a TipsBarFragment's view is visible; with no such fragment the result is
		// false.
		for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
			if (fragment instanceof TipsBarFragment && fragment.getView().getVisibility() == View.VISIBLE) {
				return true;
			}
		}
		return false;
	}

	/** Back to an activity from the one it started: it pauses and resumes. */
	static void back(Activity activity) {
		Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
		// Pause, then resume, in that order, replays coming back to the screen, so its resume work
		// runs.
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnResume(activity);
	}
}
